/*
 * Tests the saved tab. Its list comes from a JSON array stored under save_data/save_data; json
 * builds that array in the shape the app writes, and tests seed it before startMain so the tab
 * loads it when opened. openSavedTab switches to the tab and lets the switch run. optionsFor taps
 * a row's more icon and returns the options dialog, whose three actions and permission tip are
 * checked in turn.
 */
package com.bralerix.ringdownload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.bralerix.ringdownload.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import app.ringtone.list.SavedRingtoneFragment;
import res.ViewIds;
import util.PrefsHelper;

public class SavedTabTest extends AppTestBase {

    /**
     * Prefix of every favourite's URL; the name and .mp3 are appended to it, matching the URL
     * PlayerBarTest expects for a favourited ring.
     */
    private static final String URL = "http://203.0.113.10:18040/wp-content/uploads/2026/06/";

    /**
     * Builds one object per name with fixed play and size values. A comma goes before every entry
     * after the first, detected by the builder holding more than the opening bracket, so two names
     * give [{…},{…}] and no names give [].
     */
    private static String json(String... names) {
        StringBuilder json = new StringBuilder("[");
        for (String name : names) {
            json.append(json.length() > 1 ? "," : "").append("{\"name\":\"").append(name).append("\",\"url\":\"")
                    .append(URL).append(name).append(".mp3\",\"play\":\"30万\",\"size\":\"50秒\"}");
        }
        return json.append("]").toString();
    }

    private SavedRingtoneFragment openSavedTab(MainActivity main) {
        // The saved tab is reached through the tabSearch button.
        main.findViewById(ViewIds.tabSearch).performClick();
        idle();
        return main.savedFragment;
    }

    @Test
    public void listsTheFavouritesAndReloadsOnBroadcast() {
        MainActivity main = startMain();
        SavedRingtoneFragment saved = openSavedTab(main);
        // With nothing stored, the empty view shows and the list is hidden.
        assertEquals(View.VISIBLE, saved.emptyView.getVisibility());
        assertEquals(View.GONE, saved.recyclerView.getVisibility());

        // Favouriting from the recommend list must reach this already open tab; idle lets the
        // broadcast be delivered before the list is checked.
        tapRow(main.recommendFragment.ringRecyclerView, 1, 0);
        main.collectButton.performClick();
        idle();
        assertEquals(1, saved.ringtones.size());
        assertEquals("夏日海浪", saved.ringtones.get(0).getName());
        assertEquals(View.GONE, saved.emptyView.getVisibility());
        assertEquals(1, saved.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void readsTheStoredFavouritesAgainOnResume() {
        PrefsHelper.put(app, "save_data", "save_data", json("清晨鸟鸣", "小星星"));
        MainActivity main = startMain();
        SavedRingtoneFragment saved = openSavedTab(main);
        assertEquals(2, saved.ringtones.size());
        assertEquals("小星星", saved.ringtones.get(1).getName());

        // Replacing the stored array and calling onResume must replace the list rather than append
        // to it: two entries become one.
        PrefsHelper.put(app, "save_data", "save_data", json("两只老虎"));
        saved.onResume();
        assertEquals(1, saved.ringtones.size());
        assertEquals("两只老虎", saved.ringtones.get(0).getName());
    }

    @Test
    public void tappingASavedRingPlaysItInThePlayerBar() {
        PrefsHelper.put(app, "save_data", "save_data", json("清晨鸟鸣", "小星星"));
        MainActivity main = startMain();
        SavedRingtoneFragment saved = openSavedTab(main);
        // Tapping the second row sends that ring to the player bar, and its 1-based index shows as
        // 2.
        tapRow(saved.recyclerView, 1, 0);
        assertEquals(View.VISIBLE, main.playerBar.getVisibility());
        assertEquals("小星星", main.marqueeTitle.getText().toString());
        assertEquals("2", main.songIdView.getText().toString());
        assertEquals(URL + "小星星.mp3", main.songUrl);
    }

    private Dialog optionsFor(MainActivity main, int position) {
        // Passes the more icon's id as the tap target within the row, where other tests pass 0 to
        // tap the row itself.
        tapRow(openSavedTab(main).recyclerView, position, R.id.iv_more);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void setIconOffersSetAsRingtone() throws Exception {
        PrefsHelper.put(app, "save_data", "save_data", json("欢快鼓点"));
        MainActivity main = startMain();
        optionsFor(main, 0).findViewById(ViewIds.setRingtoneButton).performClick();
        waitForToast("设置来电铃声成功！");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setIconOffersSaveToFolderWhichScansTheFile() throws Exception {
        PrefsHelper.put(app, "save_data", "save_data", json("清晨鸟鸣"));
        MainActivity main = startMain();
        // Save to folder downloads the file and hands its path to the media scanner; the scanner's
        // recorded path is what the test waits for.
        optionsFor(main, 0).findViewById(ViewIds.saveToFolderButton).performClick();
        File file = new File(main.getExternalFilesDir(null), "ringDownLoad/清晨鸟鸣.mp3");
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        assertTrue(file.exists());
    }

    @Test
    public void setIconOffersDownloadOnly() throws Exception {
        PrefsHelper.put(app, "save_data", "save_data", json("小星星"));
        MainActivity main = startMain();
        Dialog options = optionsFor(main, 0);
        options.findViewById(ViewIds.downloadOnlyButton).performClick();
        // The dialog closes at once, before the download has finished.
        assertFalse(options.isShowing());
        waitForToast("下载成功");
        assertTrue(new File(main.getExternalFilesDir(null), "ringDownLoad/小星星.mp3").exists());
    }

    @Test
    public void setIconWithoutSettingsPermissionLeadsToThatScreen() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS denied, the dialog the more icon opens is the permission tip rather
        // than the list of actions.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        PrefsHelper.put(app, "save_data", "save_data", json("小星星"));
        MainActivity main = startMain();
        Dialog dialog = optionsFor(main, 0);
        assertEquals("设置铃声需要修改系统权限，请您授予该权限", ((TextView) dialog.findViewById(ViewIds.tipText)).getText().toString());
        dialog.findViewById(ViewIds.confirmButton).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next.getAction());
    }
}
