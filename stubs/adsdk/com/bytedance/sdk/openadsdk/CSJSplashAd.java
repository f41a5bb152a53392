/*
 * Stand-in for the ad SDK (not served by any registry here). It holds only the members that the
 * app calls. It has no ads to give: every load reports its error callback, so the code goes on.
 */
package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;

public interface CSJSplashAd {
    void setSplashAdListener(SplashAdListener listener);

    int getInteractionType();

    void setDownloadListener(TTAppDownloadListener listener);

    void showSplashView(ViewGroup container);

    interface SplashAdListener {
        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }
}
