/*
 * Initializes the TTAdSdk once per process and hands its ad manager to the splash code. initSdk
 * builds a config with createConfig, passes it to TTAdSdk.init, calls TTAdSdk.start and then sets
 * the static initialized flag. getAdManager refuses to run until that flag is set, so init or
 * initSdk must be called first.
 */
package app.ads.splash;

import android.content.Context;

import com.bytedance.sdk.openadsdk.LocationProvider;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;

import java.util.HashMap;
import java.util.Map;

public abstract class AdSdkManager {

    /**
     * Set to true right after start is called, not from the start callback. initSdk reads it to
     * skip repeat setup, and getAdManager treats it as a precondition.
     */
    public static boolean initialized;

    public static void initSdk(Context applicationContext) {
        if (!initialized) {
            TTAdSdk.init( applicationContext, createConfig(applicationContext) );
            // The success and fail callbacks have empty bodies, so the outcome of start does not
            // change initialized.
            TTAdSdk.start( new TTAdSdk.Callback() {
                @Override
                public void success() {

                }

                @Override
                public void fail( int code, String msg) {

                }
            } );
            initialized = true;
        }
    }

    public static TTAdManager getAdManager() {
        if (!initialized) {
            // Thrown for any call made before initSdk, for example when SplashAdManager.showSplash
            // takes the ad path without initAds having run.
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    /**
     * Delegates to initSdk and is the entry point that SplashAdManager.initAds calls.
     */
    public static void init(Context applicationContext) {
        initSdk(applicationContext);
    }

    /**
     * Every TTCustomController override below answers no. Location, phone state and Android ID use
     * return false, alist returns false, getTTLocation and getDevImei return null, and
     * userPrivacyConfig returns a one-entry map.
     */
    public static TTAdConfig createConfig(Context applicationContext) {
        return new TTAdConfig.Builder()
                .appId( "YOUR_APP_ID" )
                .appName( "免费铃声下载" )
                .titleBarTheme( 1 ) //落地页主题
                .allowShowNotify( true ) //是否允许sdk展示通知栏提示
                .debug( true ) //开启调试日志
                .directDownloadNetworkType( 4, 3, 5, 1 ) //允许直接下载的网络状态集合
                .supportMultiProcess( false ) //是否支持多进程，true支持
                .customController( new TTCustomController() {
                    @Override
                    public boolean isCanUseLocation() {
                        return false;
                    }

                    @Override
                    public LocationProvider getTTLocation() {
                        return null;
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        return false;
                    }

                    @Override
                    public String getDevImei() {
                        return null;
                    }

                    @Override
                    public boolean isCanUseAndroidId() {
                        return false;
                    }

                    @Override
                    public boolean alist() {
                        return false;
                    }

                    @Override
                    public Map userPrivacyConfig() {
                        Map usermap = new HashMap();
                        usermap.put("mcod", "0");
                        return usermap;
                    }
                } )
                .build();
    }

}
