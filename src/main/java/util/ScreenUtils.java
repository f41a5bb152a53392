/*
 * Reads the display size from the context's resources, in pixels or in density-independent pixels.
 */
package util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Dividing pixels by density gives dp, so 1080 px at density 3.0 is 360 dp. Float division
        // keeps fractions: 1080 / 2.625 is about 411.4.
        return dm.widthPixels / dm.density;
    }

    public static float getScreenHeightDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels / dm.density;
    }
}
