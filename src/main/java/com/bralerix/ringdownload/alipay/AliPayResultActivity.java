/*
 * Shows the outcome of a payment passed in as the int extra "payBack" and records it in the
 * "ring_data" preferences. initData posts that value as the message code to resultHandler, which
 * runs later on the main thread, after initViews has found the icon and text views. A code of 0
 * stores pay_result false and shows the failure icon and text. A code of 1 stores pay_result true
 * and a vip_day timestamp and shows success. Any other code changes nothing, and the close button
 * finishes the activity.
 */
package com.bralerix.ringdownload.alipay;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import util.PrefsHelper;

import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

import base.BaseActivity;

public class AliPayResultActivity extends BaseActivity implements View.OnClickListener {

    public ImageView resultIcon, closeButton;
    public TextView resultText;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so handleMessage can update the views.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // Payment failed
                PrefsHelper.put(context, "ring_data", "pay_result", false);
                resultIcon.setImageResource(DrawableIds.failIcon);
                resultText.setText("\u652f\u4ed8\u5931\u8d25");
                Toast.makeText(AliPayResultActivity.this, "\u652f\u4ed8\u5931\u8d25", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                // Payment succeeded; the payment time is stored as the VIP start
                PrefsHelper.put(context, "ring_data", "pay_result", true);
                // vip_day is stored as the decimal string of epoch milliseconds, so any reader
                // must parse it back to a long.
                String payDay = System.currentTimeMillis() + "";
                PrefsHelper.put(context, "ring_data", "vip_day", payDay);
                resultIcon.setImageResource(DrawableIds.successIcon);
                resultText.setText("\u652f\u4ed8\u6210\u529f");
                Toast.makeText(AliPayResultActivity.this, "\u652f\u4ed8\u6210\u529f", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void initData() {
        Intent intent = getIntent();
        // A missing extra defaults to 0, so it is treated as a failed payment.
        int payBack = intent.getIntExtra("payBack", 0);
        // sendEmptyMessage queues the code instead of handling it here, so handleMessage runs on a
        // later pass of the main loop.
        resultHandler.sendEmptyMessage(payBack);
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.aliPayResult;
    }

    @Override
    public void initViews() {
        initTopBar(ViewIds.toolbar, Color.TRANSPARENT);
        resultIcon = findViewById(ViewIds.resultIcon);
        resultText = findViewById(ViewIds.resultText);
        closeButton = findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.closeButton) {
            finish();
        }
    }
}
