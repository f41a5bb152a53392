/*
 * A full-width popup built from the share layout, whose WeChat login button calls the given
 * listener. Showing it with showAtLocation also dims the whole activity window to half opacity.
 */
package dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import res.LayoutIds;
import res.ViewIds;

/**
 * The login popup: its WeChat button goes to the given click listener. The window behind it is
 * dimmed while it shows.
 */
public class ShareDialog extends PopupWindow {

    private final Activity activity;

    public ShareDialog(Activity activity, View.OnClickListener listener) {
        super(LayoutInflater.from(activity).inflate(LayoutIds.popupShare, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.activity = activity;
        // A background drawable, even a transparent one, lets outside touches dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        getContentView().findViewById(ViewIds.wechatLoginButton).setOnClickListener(listener);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        setBackgroundAlpha(activity, 0.5f);
    }

    public void setBackgroundAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Changes the alpha of the activity's entire window, from 0 (invisible) to 1 (opaque), so
        // 0.5f halves it.
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }
}
