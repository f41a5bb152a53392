/*
 * Shows a feedback screen where submit only thanks the user with a toast and closes, and back
 * simply closes.
 */
package com.bralerix.ringdownload.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import base.BaseActivity;

import res.LayoutIds;
import res.ViewIds;

public class OpinBackActivity extends BaseActivity implements View.OnClickListener {

    public ImageView backButton;
    public Button submitButton;

    @Override
    public int getLayoutId() {
        return LayoutIds.activityOpinBack;
    }

    @Override
    public void initViews() {
        initTopBar(ViewIds.topBar,Color.TRANSPARENT);
        // Both buttons share this activity as listener and are told apart by id in onClick.
        submitButton = findViewById(ViewIds.submitButton);
        submitButton.setOnClickListener(this);
        backButton = findViewById(ViewIds.backButton);
        backButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Nothing from the form is read or sent here; the toast thanks the user for the valuable
        // feedback before the screen finishes.
        if (viewId == ViewIds.submitButton) {
            Toast.makeText(context, "感谢您的宝贵意见", Toast.LENGTH_SHORT).show();
            finish();
        } else if (viewId == ViewIds.backButton) {
            finish();
        }
    }
}
