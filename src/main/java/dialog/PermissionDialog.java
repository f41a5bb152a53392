/*
 * Shows a permission explanation with confirm and cancel buttons. Confirm closes the dialog and
 * then calls the listener with it, while cancel only closes it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import res.LayoutIds;
import res.StyleIds;
import res.ViewIds;

/**
 * Tells why a permission is needed; confirm closes it and hands on to the listener.
 */
public class PermissionDialog extends Dialog {

    private final TextView tipText;

    public PermissionDialog(Context context, PermissionDialogListener listener) {
        super(context, StyleIds.dialog_style);
        setContentView(LayoutIds.dialogPermission);
        // Found once here, so setTipText works before or after show.
        tipText = findViewById(ViewIds.tipText);
        findViewById(ViewIds.confirmButton).setOnClickListener(v -> {
            dismiss();
            // The dialog handed over is already dismissed.
            listener.onConfirm(this);
        });
        findViewById(ViewIds.cancelButton).setOnClickListener(v -> dismiss());
    }

    public void setTipText(String text) {
        tipText.setText(text);
    }

    public interface PermissionDialogListener {
        void onConfirm(Dialog dialog);
    }
}
