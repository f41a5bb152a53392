/*
 * Shows three choice buttons and forwards each tap to the matching DownloadOptionsListener method.
 * The dialog neither dismisses itself nor acts on the choice.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;

import res.LayoutIds;
import res.ViewIds;

/**
 * Offers what to do with a saved ring: set it as ringtone, save it to the folder, or only
 * download it.
 */
public class DownloadOptionsDialog extends Dialog {

    /**
     * Must be set through setListener before any button is tapped, since the buttons call it with
     * no null check.
     */
    private DownloadOptionsListener listener;

    /**
     * style is the theme resource passed on to Dialog.
     */
    public DownloadOptionsDialog(Context context, int style) {
        super(context, style);
        setContentView(LayoutIds.dialogDownloadOptions);
        findViewById(ViewIds.setRingtoneButton).setOnClickListener(v -> listener.onSetRingtone());
        findViewById(ViewIds.saveToFolderButton).setOnClickListener(v -> listener.onSaveToFolder());
        findViewById(ViewIds.downloadOnlyButton).setOnClickListener(v -> listener.onDownloadOnly());
    }

    public void setListener(DownloadOptionsListener listener) {
        this.listener = listener;
    }

    public interface DownloadOptionsListener {
        void onSetRingtone();

        void onSaveToFolder();

        void onDownloadOnly();
    }
}
