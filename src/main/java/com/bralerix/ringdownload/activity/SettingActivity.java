/*
 * Handles the settings list: back closes the screen, and help and feedback open their own screens.
 * The kid-mode row opens a PasswordDialog. Whatever the user confirms there is stored as the
 * kid-mode password together with an enabled flag in "ring_data", and only then is KidActivity
 * started.
 */
package com.bralerix.ringdownload.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.bralerix.ringdownload.widget.PasswordDialog;

import base.BaseActivity;

import res.LayoutIds;
import res.ViewIds;

import util.PrefsHelper;

/**
 * Settings: help, feedback, and kid mode, which is locked with a password until KidActivity's
 * password button is given it again.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public int getLayoutId() {
        return LayoutIds.activitySetting;
    }

    @Override
    public void initViews() {
        initTopBar(ViewIds.topBar, Color.TRANSPARENT);
        findViewById(ViewIds.backButton).setOnClickListener(this);
        findViewById(ViewIds.helpLayout).setOnClickListener(this);
        findViewById(ViewIds.feedbackLayout).setOnClickListener(this);
        // All four rows share this activity's onClick, which tells them apart by view id.
        findViewById(ViewIds.kidModeLayout).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == ViewIds.backButton) {
            finish();
        } else if (viewId == ViewIds.helpLayout) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (viewId == ViewIds.feedbackLayout) {
            startActivity(new Intent(this, OpinBackActivity.class));
        } else if (viewId == ViewIds.kidModeLayout) {
            new PasswordDialog(context, new PasswordDialog.ResultCallback() {
                @Override
                public void onResult(String input) {
                    // The input is stored exactly as typed, with no length or confirmation check,
                    // before the flag is set.
                    PrefsHelper.put(context, "ring_data", "pwd_data", input);
                    PrefsHelper.put(context, "ring_data", "pwd_open", true);
                    // SettingActivity.this is needed because this, inside the callback, is the
                    // anonymous ResultCallback.
                    startActivity(new Intent(SettingActivity.this, KidActivity.class));
                }
            }).show();
        }
    }
}
