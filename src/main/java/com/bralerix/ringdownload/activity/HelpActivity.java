/*
 * Shows a static help screen; its only behaviour is a back button that closes the activity, with
 * the top bar set to a transparent colour.
 */
package com.bralerix.ringdownload.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import base.BaseActivity;

import res.LayoutIds;
import res.ViewIds;

public class HelpActivity extends BaseActivity implements View.OnClickListener {

    public ImageView backButton;

    @Override
    public int getLayoutId() {
        return LayoutIds.activityHelp;
    }

    @Override
    public void initViews() {
        initTopBar(ViewIds.topBar, Color.TRANSPARENT);
        // Registers this activity as the listener, so the tap arrives in onClick below.
        backButton = findViewById(ViewIds.backButton);
        backButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == ViewIds.backButton) {
            finish();
        }
    }
}
