/*
 * Exercises the main screen's player bar under Robolectric. Each test picks a ring by tapping a
 * row of the recommend list through mainWithRing, clicks one bar button, then checks what follows:
 * a toast, a started intent, a file in the app's external ringDownLoad folder, a stored preference
 * or a broadcast. saved gives the path every file assertion checks. setOp changes an app op before
 * the activity starts so the permission branches can be reached. Results of downloads are awaited
 * with waitForToast or waitFor, not read right after the click.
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
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.bralerix.ringdownload.activity.MainActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.ads.splash.SplashAdManager;
import model.RingItem;
import res.ViewIds;
import util.PrefsHelper;

public class PlayerBarTest extends AppTestBase {

    /**
     * The position decides which ring later assertions expect; for example position 0 leads to the
     * file 清晨鸟鸣.mp3 in the first test.
     */
    private MainActivity mainWithRing(int position) {
        MainActivity main = startMain();
        tapRow(main.recommendFragment.ringRecyclerView, position, 0);
        return main;
    }

    /**
     * Builds the path the app is expected to write: external files dir, then ringDownLoad, then
     * the raw name plus .mp3, so 清晨鸟鸣 gives ringDownLoad/清晨鸟鸣.mp3.
     */
    private File saved(MainActivity main, String name) {
        return new File(main.getExternalFilesDir(null), "ringDownLoad/" + name + ".mp3");
    }

    /**
     * Sets the mode for this app's own uid and package in the AppOpsManager shadow; it must run
     * before startMain so the activity's permission check already sees MODE_ERRORED.
     */
    private void setOp(int op, int mode) {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(op, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void downloadSavesTheRingThenSaysItExists() throws Exception {
        MainActivity main = mainWithRing(0);
        main.downloadButton.performClick();
        waitForToast("下载成功");
        File file = saved(main, "清晨鸟鸣");
        // A byte-for-byte comparison with the reference file under stubs/server/files proves the
        // whole body was written, not merely that a file was created.
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File("stubs/server/files/清晨鸟鸣.mp3").toPath()),
                java.nio.file.Files.readAllBytes(file.toPath()));
        // Progress 100 shows the dialog was driven to the end of the transfer.
        assertEquals(100, main.progressDialog.getProgress());

        // A second click with the file already present must not download again; it only toasts the
        // existing path.
        main.downloadButton.performClick();
        assertEquals("文件已存在：" + file.getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRingTheServerLacksFailsToDownload() throws Exception {
        MainActivity main = mainWithRing(3);
        // Overwriting songName and songUrl after the tap points the download at a file the server
        // lacks, so the failure toast is expected and no partial file may be left behind.
        main.songName = "不存在的铃声";
        main.songUrl = "http://203.0.113.10:18040/wp-content/uploads/2026/06/不存在的铃声.mp3";
        main.downloadButton.performClick();
        waitForToast("下载失败");
        assertFalse(saved(main, "不存在的铃声").exists());
    }

    @Test
    public void withoutAllFilesAccessTheDownloadAsksForIt() {
        // With all-files access denied, the click must send the user to the system settings screen
        // instead of writing anything.
        setOp(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ERRORED);
        MainActivity main = mainWithRing(0);
        main.downloadButton.performClick();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(saved(main, "清晨鸟鸣").exists());
    }

    @Test
    public void downloadAndOpenViewsTheFile() throws Exception {
        // Registers the mp3 mapping so the type the app derives for the saved file can come out as
        // audio/mpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        MainActivity main = mainWithRing(1);
        main.callRingtoneButton.performClick();
        // The view intent is started only after the download, so it is polled with peek, which
        // leaves it queued, before being taken with getNextStartedActivity.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mpeg", view.getType());
        // The data URI carries the file name percent-encoded, so the check matches the encoded
        // suffix.
        assertTrue(view.getData().toString().endsWith("/ringDownLoad/%E5%A4%8F%E6%97%A5%E6%B5%B7%E6%B5%AA.mp3"));
        assertTrue(saved(main, "夏日海浪").exists());
    }

    @Test
    public void setAsRingtoneMakesItTheDefault() throws Exception {
        MainActivity main = mainWithRing(2);
        main.ringtoneButton.performClick();
        waitForToast("设置来电铃声成功！");
        // A non-null default ringtone URI shows the downloaded file was registered as the
        // ringtone.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
        assertTrue(saved(main, "欢快鼓点").exists());
    }

    @Test
    public void setAsRingtoneWithoutSettingsPermissionLeadsToThatScreen() {
        // Denying WRITE_SETTINGS makes the ringtone button show the tip dialog instead of
        // downloading.
        setOp(AppOpsManager.OP_WRITE_SETTINGS, AppOpsManager.MODE_ERRORED);
        MainActivity main = mainWithRing(2);
        main.ringtoneButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("设置铃声需要修改系统权限，请您授予该权限", ((TextView) dialog.findViewById(ViewIds.tipText)).getText().toString());
        dialog.findViewById(ViewIds.confirmButton).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(saved(main, "欢快鼓点").exists());
    }

    @Test
    public void favouriteStoresTheRingOnceAndTellsTheSavedTab() {
        MainActivity main = mainWithRing(0);
        // Clicking twice checks duplicate handling: the stored array must still hold exactly one
        // entry afterwards.
        main.collectButton.performClick();
        main.collectButton.performClick();
        // Favourites are stored as a Gson JSON array of RingItem in the save_data preferences file
        // under the save_data key.
        RingItem[] saved = new Gson().fromJson((String) PrefsHelper.get(main, "save_data", "save_data", ""), RingItem[].class);
        assertEquals(1, saved.length);
        assertEquals("清晨鸟鸣", saved[0].getName());
        assertEquals("http://203.0.113.10:18040/wp-content/uploads/2026/06/清晨鸟鸣.mp3", saved[0].getUrl());
        // The saveRequest broadcast is how the saved tab learns of the new favourite, as
        // SavedTabTest checks.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "saveRequest".equals(i.getAction())));
    }

    @Test
    public void afterTheTrialTheRewardAdsLoadErrorGoesOnToTheDownload() throws Exception {
        // The ad manager is initialised first so the dialog's button reaches the reward-ad path;
        // the ad's load error is then expected to carry on into a normal download.
        SplashAdManager.getInstance().initAds(app);
        MainActivity main = mainWithRing(0);
        main.downloadMode = 0;
        main.showVipDialog();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.vipDialogButton).performClick();
        waitForToast("下载成功");
        assertTrue(saved(main, "清晨鸟鸣").exists());
    }
}
