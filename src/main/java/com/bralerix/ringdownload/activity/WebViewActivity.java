/*
 * Shows a web page inside the app: the launching intent supplies a title, a URL and an int type,
 * and those values set up and load a WebView. initViews finds the views and creates the loading
 * dialog, and initData then reads the extras and calls setupWebView, which needs webView and
 * placeholderView to be set already. The WebViewClient keeps http and https links in this view,
 * passes other schemes to other apps, and dismisses the loading dialog on finish, error or
 * certificate failure. The close button ends the activity.
 */
package com.bralerix.ringdownload.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import dialog.LoadingDialog;

import res.LayoutIds;
import res.StyleIds;
import res.ViewIds;

import base.BaseActivity;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {

    public WebView webView;
    public TextView placeholderView;
    public ImageView backButton;
    public TextView titleView;

    /**
     * Starts as an empty string, so with no intent setupWebView still calls loadUrl with "" rather
     * than with null.
     */
    public String url = "";
    public int type;

    public LoadingDialog loadingDialog;

    @Override
    public void initData() {
        // titleView is used here, so initViews must already have run, or setText fails on a null
        // view.
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title");
            titleView.setText(title);
            url = intent.getStringExtra("url");
            // A missing extra leaves type at 0.
            type = intent.getIntExtra("type", 0);
        }
        // Called last because setupWebView ends by loading url, which must hold the intent's value
        // by then.
        setupWebView();
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.webView;
    }

    @Override
    public void initViews() {
        initTopBar(ViewIds.toolbar, Color.TRANSPARENT);

        titleView = findViewById(ViewIds.titleView);
        placeholderView = findViewById(ViewIds.placeholderView);
        backButton = findViewById(ViewIds.closeButton);
        loadingDialog = new LoadingDialog(this, StyleIds.loadingDialog);
        backButton.setOnClickListener(WebViewActivity.this);
        webView = findViewById(ViewIds.webView);
    }

    public final void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // The geolocation data goes in an app-private directory named "geolocation", which getDir
        // creates if it is absent.
        webSettings.setGeolocationDatabasePath(getDir("geolocation", MODE_PRIVATE).getPath());
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loadingDialog != null) loadingDialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (loadingDialog != null) loadingDialog.dismiss();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel refuses the page, so no finish callback can be relied on to close the
                // dialog, and it is dismissed here instead.
                handler.cancel();
                if (loadingDialog != null) loadingDialog.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView that this method handled the URL, either by
                // loading it or by handing it off; returning false lets the WebView try to load it
                // itself.
                boolean ret = true;

                try {
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        view.loadUrl(url);
                    } else {
                        // Non-web schemes are handed to other apps
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // If no app handles the scheme, startActivity throws, and false hands the URL
                    // back to the WebView.
                    ret = false;
                }
                return ret;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        // Scripts in the page can reach a ControlBridge instance as window.control, but the class
        // declares no methods, so they have nothing to call.
        webView.addJavascriptInterface(new ControlBridge(), "control");
        webView.loadUrl(url);
        // The placeholder is hidden as soon as loading starts, not when the page finishes.
        placeholderView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.closeButton) {
            finish();
        }
    }

    // Object exposed to page scripts as "control"
    public class ControlBridge {

        /**
         * Has no fields or methods, so the object carries no state.
         */
        public ControlBridge() {

        }
    }

}
