/*
 * Shows a fixed loading layout in a dialog that back presses and outside taps cannot close, so
 * code must dismiss it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;

import res.LayoutIds;

/**
 * A spinner shown while something loads; it cannot be cancelled by the user.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int style) {
        super(context, style);
        setContentView(LayoutIds.dialogLoading);
        setCancelable(false);
    }
}
