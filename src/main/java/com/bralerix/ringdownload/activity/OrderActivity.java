/*
 * Redeems a membership code. The submit button compares the typed text with one fixed string, and
 * on an exact match writes the paid state into the "ring_data" preferences. Any other input only
 * shows an error toast, and the back button closes the screen.
 */
package com.bralerix.ringdownload.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import base.BaseActivity;

import util.PrefsHelper;

import res.LayoutIds;
import res.ViewIds;

public class OrderActivity extends BaseActivity implements View.OnClickListener {

    public ImageView backButton;
    public Button confirmButton;
    public EditText codeInput;

    @Override
    public int getLayoutId() {
        return LayoutIds.activityGetVip;
    }

    @Override
    public void initViews() {
        initTopBar(ViewIds.topBar, Color.TRANSPARENT);
        confirmButton = findViewById(ViewIds.submitButton);
        confirmButton.setOnClickListener(this);
        backButton = findViewById(ViewIds.backButton);
        backButton.setOnClickListener(this);
        // Read only on submit, and its text is taken as typed, with no trimming.
        codeInput = findViewById(ViewIds.codeInput);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == ViewIds.submitButton){
            String code=codeInput.getText().toString();
            // 兑换码正确时保存永久会员状态
            if (code.equals("YOUR_VIP_CODE")){
                PrefsHelper.put(context, "ring_data",
                        "pay_result", Boolean.TRUE);
                PrefsHelper.put(context, "ring_data",
                        "save_data", 2);
                Toast.makeText(context, "您已成为永久会员，可到返回查看", Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(context, "兑换码无效，请重新输入", Toast.LENGTH_SHORT).show();
            }
        } else if (viewId == ViewIds.backButton) {
            finish();
        }
    }
}
