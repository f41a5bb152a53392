/*
 * Opens the splash screen and hands its ad container to SplashAdManager, which decides what
 * happens next.
 */
package com.bralerix.ringdownload.activity;

import android.widget.FrameLayout;

import app.ads.splash.SplashAdManager;

import base.BaseActivity;

import res.LayoutIds;
import res.ViewIds;

/**
 * The launcher: the splash manager shows an ad when its date has passed, then opens the main
 * screen (or kid mode).
 */
public class SplashActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return LayoutIds.activitySplash;
    }

    @Override
    public void initViews() {
        FrameLayout container = findViewById(ViewIds.splashContainer);
        SplashAdManager splashAdManager = SplashAdManager.getInstance();
        // Ads are initialised with the application context before showSplash is asked to use the
        // container.
        splashAdManager.initAds(getApplicationContext());
        splashAdManager.showSplash(this, "2027-10-13", container, this);
    }
}
