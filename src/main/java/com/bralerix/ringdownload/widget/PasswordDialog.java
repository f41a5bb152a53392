/*
 * Builds a password prompt with the dialog style. Its confirm button closes the dialog and passes
 * the typed text to the callback.
 */
package com.bralerix.ringdownload.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import res.LayoutIds;
import res.StyleIds;
import res.ViewIds;

/**
 * Asks for the kid-mode password and hands the input to the callback.
 */
public class PasswordDialog extends Dialog {

    public PasswordDialog(Context context, ResultCallback callback) {
        super(context, StyleIds.dialog_style);
        setContentView(LayoutIds.dialogPassword);
        EditText input = findViewById(ViewIds.passwordInput);
        findViewById(ViewIds.confirmButton).setOnClickListener(v -> {
            // dismiss comes first, so the callback runs with the dialog already closed. The text
            // is passed even when nothing was typed.
            dismiss();
            callback.onResult(input.getText().toString());
        });
    }

    public interface ResultCallback {
        void onResult(String input);
    }
}
