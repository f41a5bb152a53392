/*
 * Covers the Mine tab and the screens it leads to: the profile header and member state read from
 * PrefsHelper preferences, rows gated on a stored nickname, and the redemption-code, settings,
 * feedback, kid-mode, local-songs, web-page and payment-result screens. Tests either start the
 * main activity and switch tabs with openMine, or set up one screen directly with Robolectric.
 * Preferences are always written before the code that reads them runs. started pops the next
 * queued intent, so each call consumes one started activity and returns null when nothing was
 * started.
 */
package com.bralerix.ringdownload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralerix.ringdownload.activity.HelpActivity;
import com.bralerix.ringdownload.activity.KidActivity;
import com.bralerix.ringdownload.activity.LocalSongActivity;
import com.bralerix.ringdownload.activity.MainActivity;
import com.bralerix.ringdownload.activity.OpinBackActivity;
import com.bralerix.ringdownload.activity.OrderActivity;
import com.bralerix.ringdownload.activity.SettingActivity;
import com.bralerix.ringdownload.activity.WebViewActivity;
import com.bralerix.ringdownload.alipay.AliPayResultActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.ringtone.list.MineFragment;
import res.DrawableIds;
import res.ViewIds;
import util.PrefsHelper;

public class ProfileTest extends AppTestBase {

    /**
     * The tab click only queues the fragment change; idle lets it run so mineFragment is attached
     * and filled before it is returned.
     */
    private MineFragment openMine(MainActivity main) {
        main.findViewById(ViewIds.tabMine).performClick();
        idle();
        return main.mineFragment;
    }

    /**
     * Returns the class name of the next started activity and removes it from the queue; null
     * means the click started nothing.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void pageShowsTheUserAndMemberStateAndRefreshesOnBroadcast() {
        MainActivity main = startMain();
        MineFragment mine = openMine(main);
        assertEquals("未登录", mine.nicknameText.getText().toString());
        // getCreatedFromResId tells which resource the drawable came from, so the default avatar
        // is checked by resource id.
        assertEquals(DrawableIds.defaultAvatar, shadowOf(mine.avatarView.getDrawable()).getCreatedFromResId());
        assertEquals("开通会员", mine.memberStatusText.getText().toString());
        assertEquals(View.GONE, mine.vipIcon.getVisibility());
        assertEquals("默认铃声", mine.ringtoneTitle.getText().toString());

        // Storing a nickname and sending showUser must refresh the header without restarting the
        // fragment.
        PrefsHelper.put(app, "user_data", "nickname", "小明");
        app.sendBroadcast(new Intent("showUser"));
        idle();
        assertEquals("小明", mine.nicknameText.getText().toString());

        // pay_result true and save_data 1 in ring_data are read by the page as a yearly member;
        // onStart is called directly so the page reads them again.
        PrefsHelper.put(app, "ring_data", "pay_result", true);
        PrefsHelper.put(app, "ring_data", "save_data", 1);
        mine.onStart();
        assertEquals("我的会员", mine.memberStatusText.getText().toString());
        assertEquals("年会员", mine.memberTypeText.getText().toString());
        assertEquals(View.VISIBLE, mine.vipIcon.getVisibility());

        // a new view of the page listens once, not once more per view
        main.getSupportFragmentManager().beginTransaction().detach(mine).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(mine).commitNow();
        // Counts registrations of this exact receiver instance; after one detach and attach there
        // must still be exactly one.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver == mine.userReceiver).count());
    }

    @Test
    public void withoutNicknameTheRowsOpenTheLoginPopup() {
        MainActivity main = startMain();
        MineFragment mine = openMine(main);
        // Each of the three rows is tried in turn on the same popup: it must show, start no
        // activity, and close again once the login button is clicked.
        for (int row : new int[]{ViewIds.loginLayout, ViewIds.membershipLayout, ViewIds.settingsLayout}) {
            main.findViewById(row).performClick();
            assertTrue(mine.loginPopup.isShowing());
            assertNull(started(main));
            mine.loginPopup.getContentView().findViewById(ViewIds.wechatLoginButton).performClick();
            assertFalse(mine.loginPopup.isShowing());
            // No such client is installed under Robolectric, so the login button only reports that
            // it is missing.
            assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void withNicknameTheRowsOpenTheirScreens() {
        PrefsHelper.put(app, "user_data", "nickname", "小明");
        MainActivity main = startMain();
        openMine(main);
        // With a nickname set, the login row only toasts the logged-in account while the other two
        // rows start their screens.
        main.findViewById(ViewIds.loginLayout).performClick();
        assertEquals("已登录账号：小明", ShadowToast.getTextOfLatestToast());
        main.findViewById(ViewIds.membershipLayout).performClick();
        assertEquals(OrderActivity.class.getName(), started(main));
        main.findViewById(ViewIds.settingsLayout).performClick();
        assertEquals(SettingActivity.class.getName(), started(main));
    }

    @Test
    public void vipScreenRefusesAWrongCodeAndCloses() {
        OrderActivity order = Robolectric.setupActivity(OrderActivity.class);
        // An empty code and a wrong six-digit code both get the same refusal toast, and pay_result
        // must stay false afterwards.
        for (String code : new String[]{"", "123456"}) {
            order.codeInput.setText(code);
            order.confirmButton.performClick();
            assertEquals("兑换码无效，请重新输入", ShadowToast.getTextOfLatestToast());
        }
        assertFalse((Boolean) PrefsHelper.get(app, "ring_data", "pay_result", false));
        order.backButton.performClick();
        assertTrue(order.isFinishing());
    }

    @Test
    public void settingsOpenHelpFeedbackAndKidMode() {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        settings.findViewById(ViewIds.helpLayout).performClick();
        assertEquals(HelpActivity.class.getName(), started(settings));
        settings.findViewById(ViewIds.feedbackLayout).performClick();
        assertEquals(OpinBackActivity.class.getName(), started(settings));

        // The feedback screen is set up separately because started returns only the class name,
        // not a live activity.
        OpinBackActivity feedback = Robolectric.setupActivity(OpinBackActivity.class);
        feedback.submitButton.performClick();
        assertEquals("感谢您的宝贵意见", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());

        // Confirming a password stores it in pwd_data, turns pwd_open on and opens the kid screen;
        // StartTest relies on these same keys.
        settings.findViewById(ViewIds.kidModeLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.passwordInput)).setText("1234");
        dialog.findViewById(ViewIds.confirmButton).performClick();
        assertEquals("1234", PrefsHelper.get(app, "ring_data", "pwd_data", ""));
        assertTrue((Boolean) PrefsHelper.get(app, "ring_data", "pwd_open", false));
        assertEquals(KidActivity.class.getName(), started(settings));
    }

    @Test
    public void localSongsListsTheDownloadedFiles() throws Exception {
        // The folder is created and filled before the activity starts, so the list finds the file
        // when the screen is created.
        File dir = new File(app.getExternalFilesDir(null), "ringDownLoad");
        dir.mkdirs();
        // 2048 zero bytes show as 2.05 kB: divided by 1000, 2.048 rounds to 2.05.
        Files.write(new File(dir, "小星星.mp3").toPath(), new byte[2048]);
        LocalSongActivity local = Robolectric.setupActivity(LocalSongActivity.class);
        ListView list = local.findViewById(ViewIds.localSongList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Rows are numbered from 1, not 0.
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_num)).getText().toString());
        assertEquals("小星星.mp3", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("2.05 kB", ((TextView) row.findViewById(R.id.tv_size)).getText().toString());
    }

    @Test
    public void policyAndPrivacyOpenTheWebPage() {
        MainActivity main = startMain();
        openMine(main);
        main.findViewById(ViewIds.policyText).performClick();
        // The policy intent is kept and reused below to set up the web screen, so its extras drive
        // the title and URL checks.
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals("file:///android_asset/yh.html", policy.getStringExtra("url"));
        main.findViewById(ViewIds.privacyText).performClick();
        assertEquals("隐私协议", shadowOf(main).getNextStartedActivity().getStringExtra("title"));

        // Built from the policy intent, the page takes both its title and the URL it loads from
        // the extras.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, policy).setup().get();
        assertEquals("服务政策", web.titleView.getText().toString());
        assertEquals("file:///android_asset/yh.html", shadowOf(web.webView).getLastLoadedUrl());
        web.backButton.performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void payResultShowsFailureAndIsNotExported() throws Exception {
        AliPayResultActivity result = Robolectric.setupActivity(AliPayResultActivity.class);
        assertEquals("支付失败", result.resultText.getText().toString());
        assertEquals(DrawableIds.failIcon, shadowOf(result.resultIcon.getDrawable()).getCreatedFromResId());
        // The default of true makes the assertion fail if the key is missing, so false must
        // actually have been written.
        assertFalse((Boolean) PrefsHelper.get(app, "ring_data", "pay_result", true));
        // Reads the activity's manifest entry to confirm it is not exported.
        ActivityInfo info = app.getPackageManager().getActivityInfo(
                new android.content.ComponentName(app, AliPayResultActivity.class), PackageManager.GET_META_DATA);
        assertFalse(info.exported);
        result.closeButton.performClick();
        assertTrue(result.isFinishing());
    }
}
