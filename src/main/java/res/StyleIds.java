/*
 * Holds the two dialog style ids from R.style under the names the dialog code passes.
 */
package res;

import com.bralerix.ringdownload.R;

/**
 * The dialog styles, by the names the code uses.
 */
public final class StyleIds {
    public static final int loadingDialog = R.style.loadingDialog;
    public static final int dialog_style = R.style.dialog_style;
}
