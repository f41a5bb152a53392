/*
 * Receives the load and render results of one splash request. It either shows the ad in the
 * container or sends the user on through SplashAdManager.navigateToMain. A load success does
 * nothing here; the ad gets its listeners and is shown only on render success.
 */
package app.ads.splash;

import android.util.Log;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;

public class SplashLoadCallback implements TTAdNative.CSJSplashAdListener {

    public final SplashAdManager splashManager;
    public final CSJSplashAd.SplashAdListener listener;
    public final FrameLayout layout;

    public SplashLoadCallback(SplashAdManager splashManager, FrameLayout container, CSJSplashAd.SplashAdListener listener) {
        this.splashManager = splashManager;
        this.layout = container;
        this.listener = listener;
    }

    @Override
    public void onSplashLoadSuccess(CSJSplashAd ad) {
    }

    @Override
    public void onSplashLoadFail(CSJAdError error) {
        Log.e("splash_dev", "error = " + error.getMsg());
        // Both failure paths navigate with the manager's stored activity, so a failed ad leads
        // straight on to the next screen.
        splashManager.navigateToMain(this.layout, SplashAdManager.getActivity(splashManager));
    }

    @Override
    public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
        Log.e("splash_dev", "msg = " + error.getMsg());
        splashManager.navigateToMain(this.layout, SplashAdManager.getActivity(splashManager));
    }

    @Override
    public void onSplashRenderSuccess(CSJSplashAd ad) {
        if (null == ad) {
            return;
        }
        ad.setSplashAdListener(listener);
        //下载类广告设置下载状态回调
        if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            ad.setDownloadListener(new SplashAdManager.DownloadListener());
        }
        // Posting runs the showing step from the container's UI queue. By then the activity may be
        // gone or finishing, in which case nothing is shown.
        this.layout.post(() -> {
            if (SplashAdManager.getActivity(splashManager) == null || SplashAdManager.getActivity(splashManager).isFinishing())
                return;
            ad.showSplashView(this.layout);
            // The container is raised above its siblings, then laid out and redrawn again so that
            // the newly added splash view appears.
            this.layout.bringToFront();
            this.layout.requestLayout();
            this.layout.invalidate();
        });
    }

}
