/*
 * Decides at start-up whether to show a splash ad, then moves on to the main or kid screen.
 * showSplash stores the activity, context and container on the shared singleton. It then either
 * loads an ad, once the promo end date has passed, or hides the container and posts a delayed
 * message to the main-thread handler. The ad path reports back through SplashLoadCallback and
 * SplashListener. Both paths end in navigateToMain, which cancels any pending delayed message.
 * AdSdkManager must be initialized through initAds before the ad path runs.
 */
package app.ads.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bralerix.ringdownload.activity.KidActivity;
import com.bralerix.ringdownload.activity.MainActivity;

import util.DateUtils;
import util.PrefsHelper;
import util.ScreenUtils;

import java.lang.ref.WeakReference;

/**
 * @desc : 穿山甲开屏广告管理类
 */
public class SplashAdManager {

    /**
     * Holds the single instance built when this holder class is first initialized; both
     * getInstance methods return it.
     */
    public abstract static class SingletonHolder {
        public static final SplashAdManager instance = new SplashAdManager();

        public static SplashAdManager getInstance () {
            return instance;
        }
    }


    /**
     * Created in showSplash from the initialized ad manager and used by loadSplashAd, so it stays
     * null until the ad path runs.
     */
    public TTAdNative adNative;
    public FrameLayout container;

    public boolean splashShown = false;
    public boolean finished = false;

    /**
     * Set by showSplash. navigateToMain falls back to it when no caller is given, and the load
     * callback reads it through getActivity.
     */
    public Activity activity;
    public Context context;

    public SplashAdManager() {
    }

    public static SplashAdManager getInstance () {
        return SplashAdManager.SingletonHolder.getInstance();
    }

    /**
     * These static accessors let SplashLoadCallback, SplashListener and the handler read the
     * stored activity and container.
     */
    public static Activity getActivity(SplashAdManager manager) {
        return manager.activity;
    }

    public static FrameLayout getContainer(SplashAdManager manager) {
        return manager.container;
    }

    /**
     * Clearing all handler messages also cancels the delayed navigation that showSplash posts.
     */
    public void removeSplash() {
        handler.removeCallbacksAndMessages(null);
        if (container != null) {
            container.removeAllViews();
        }

    }

    /**
     * Logs ad interaction events and, on any close, calls jumpToMain. The activity is held weakly,
     * so get() can return null once it has been collected.
     */
    public static class SplashListener implements CSJSplashAd.SplashAdListener {

        public WeakReference activityRef;

        public boolean finishOnClose;

        public SplashListener(Activity activity, boolean finishOnClose) {
            activityRef = new WeakReference<>(activity);
            this.finishOnClose = finishOnClose;
        }

        @Override
        public void onSplashAdClick(CSJSplashAd csjSplashAd) {
            Log.d("ADManager", "onAdClicked");
            showMessage((Context) activityRef.get(), "开屏广告点击");

        }

        @Override
        public void onSplashAdShow(CSJSplashAd csjSplashAd) {
            Log.d("ADManager", "onAdShow");
            showMessage((Context) activityRef.get(), "开屏广告展示");
        }

        @Override
        public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
            // closeType 1, 2 and 3 each log their own message and any other value logs none; every
            // close still leads to jumpToMain.
            if (closeType == 1) {
                showMessage((Context) activityRef.get(), "开屏广告点击跳过 ");
            } else if (closeType == 2) {
                showMessage((Context) activityRef.get(), "开屏广告点击倒计时结束");
            } else if (closeType == 3) {
                showMessage((Context) activityRef.get(), "点击跳转");
            }
            jumpToMain();
        }

        public final void jumpToMain() {
            // Does nothing when the activity is gone; otherwise it navigates with the container
            // stored on the singleton.
            if (activityRef.get() == null) {
                return;
            }
            SplashAdManager instance = SplashAdManager.getInstance();
            instance.navigateToMain(getContainer(instance), (Activity) activityRef.get());
        }

        public final void showMessage(Context context, String msg) {
            // Logs only when a context is present and the message is not empty, so nothing is
            // logged after the activity has been collected.
            if (context != null && !TextUtils.isEmpty(msg)) {
                Log.e("splash_dev", "msg = " + msg);
            }
        }
    }

    /**
     * Bound to the main looper, so message 1 runs navigateToMain on the UI thread with the stored
     * container and activity.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                navigateToMain(getContainer(SplashAdManager.this), getActivity(SplashAdManager.this));
            }
        }
    };

    public void navigateToMain(FrameLayout container, Activity caller) {
        // Removes a still pending message 1, so the delayed fallback from showSplash cannot start
        // a second screen after an ad-driven navigation.
        handler.removeMessages(1);
        finished = true;
        Activity activity = caller == null ? this.activity : caller;
        if (activity == null) {
            return;
        }
        // The pwd_open flag in ring_data picks the target screen; FALSE is passed as the default
        // for when nothing is stored.
        boolean pwdOpen = (Boolean) PrefsHelper.get(context, "ring_data", "pwd_open", Boolean.FALSE);
        // In this branch KidActivity is started, but the caller is neither finished nor has its
        // container cleared.
        if (pwdOpen) {
            Intent loginIntent = new Intent(activity, KidActivity.class);
            activity.startActivity(loginIntent);
        } else {
            Intent mainIntent = new Intent(activity, MainActivity.class);
            activity.startActivity(mainIntent);
            // On the main-screen path the container is emptied and the splash activity is
            // finished, which drops it from the back stack.
            if (container != null) {
                container.removeAllViews();
            }
            activity.finish();
        }
    }

    /**
     * Logs download events for download-type ads. started makes the downloading message appear
     * only on the first onDownloadActive call of each listener.
     */
    public static class DownloadListener implements TTAppDownloadListener {

        public boolean started = false;

        @Override
        public void onIdle() {

        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!started) {
                Log.d("ADManager", "下载中...");
                started = true;
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d("ADManager", "下载暂停...");
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d("ADManager", "下载失败...");
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            Log.d("ADManager", "下载完成...");
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            Log.d("ADManager", "安装完成...");
        }
    }

    /**
     * Must run before showSplash takes the ad path, because that path calls
     * AdSdkManager.getAdManager.
     */
    public void initAds(Context application) {
        AdSdkManager.init(application);
    }

    /**
     * Needs the activity, context and adNative that showSplash sets. The slot requests a
     * full-screen ad sized from the screen, and results go to a SplashLoadCallback that holds this
     * manager, the container and a SplashListener.
     */
    public final void loadSplashAd(FrameLayout container) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        // The express size is in dp as width and height. The image size is in pixels, screen width
        // first and then screen height.
        float expressViewWidth = ScreenUtils.getScreenWidthDp(context);
        int imageWidth = ScreenUtils.getScreenWidth(context);
        int imageHeight = ScreenUtils.getScreenHeight(context);
        float expressViewHeight = ScreenUtils.getScreenHeightDp(activity);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_SPLASH_CODE_ID")
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                .setImageAcceptedSize(imageWidth, imageHeight)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();

        SplashListener adInteractionListener = new SplashListener(activity, false);

        adNative.loadSplashAd(adSlot, new SplashLoadCallback(this, container, adInteractionListener), 5000);
    }

    /**
     * Stores the activity, context and container before branching, because the handler,
     * navigateToMain and the callbacks read them from this object later.
     */
    public void showSplash(Context context, String promoEnd, FrameLayout container, Activity activity) {
        this.activity = activity;
        this.context = context;
        this.container = container;
        long now = System.currentTimeMillis();
        // the stored date is in seconds
        long endMillis = DateUtils.dateToSeconds("yyyy-MM-dd", promoEnd) * 1000L;
        // An ad is requested only once the current time is later than the instant promoEnd parses
        // to. Before that, the container is hidden and message 1 moves the user on after 2000 ms.
        if (now > endMillis) {
            PrefsHelper.put(context,
                    "type_data",
                    "loadSplashAd",
                    Boolean.TRUE);
            container.setVisibility(View.VISIBLE);
            adNative = AdSdkManager.getAdManager().createAdNative(context);
            loadSplashAd(container);
        } else {
            container.setVisibility(View.GONE);
            handler.sendEmptyMessageDelayed(1, 2000);
        }
    }

}
