/*
 * Covers the splash screen, its ad path and the kid-mode screen. Splash tests advance the main
 * looper by set amounts to pin its timing and read the next started activity to see where it went.
 * Kid-mode tests drive a list row, the play button and the password dialog, checking the
 * MediaPlayer shadow's data source and state. The ring_data keys pwd_open and pwd_data are the
 * shared state deciding whether the splash leads to kid mode and whether a password unlocks it.
 */
package com.bralerix.ringdownload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.bralerix.ringdownload.activity.KidActivity;
import com.bralerix.ringdownload.activity.MainActivity;
import com.bralerix.ringdownload.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import app.ads.splash.SplashAdManager;
import res.DrawableIds;
import res.ViewIds;
import util.PrefsHelper;

public class StartTest extends AppTestBase {

    /**
     * Same as ProfileTest.started: pops the next started intent and returns its class name, or
     * null when none was started.
     */
    private static String started(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void splashOpensTheMainScreenAfterTwoSecondsWithoutAnAd() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(View.GONE, splash.findViewById(ViewIds.splashContainer).getVisibility());
        // Waiting 1900 ms and then 200 ms more brackets the navigation: nothing by 1.9 s, the main
        // screen by 2.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(started(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), started(splash));
        assertTrue(splash.isFinishing());
        // No ad was requested, so the loadSplashAd flag was never written.
        assertFalse(app.getSharedPreferences("type_data", 0).contains("loadSplashAd"));
    }

    @Test
    public void splashOpensKidModeWhileItIsOn() {
        // With pwd_open set, the splash goes to the kid screen instead of the main one.
        PrefsHelper.put(app, "ring_data", "pwd_open", true);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(KidActivity.class.getName(), started(splash));
    }

    @Test
    public void pastThePromotionTheAdLoadErrorNavigatesOn() {
        // a promotion that has already ended makes the splash ask the ad SDK stand-in for an ad
        SplashActivity second = Robolectric.setupActivity(SplashActivity.class);
        FrameLayout container = second.findViewById(ViewIds.splashContainer);
        // The splash activity itself is passed as the last argument, and it is the one that
        // navigates after the ad fails to load.
        SplashAdManager.getInstance().showSplash(second, "2020-01-01", container, second);
        assertEquals(View.VISIBLE, container.getVisibility());
        // loadSplashAd true records that an ad was asked for.
        assertTrue((Boolean) PrefsHelper.get(app, "type_data", "loadSplashAd", false));
        // idle lets the load error be delivered, which sends the splash on to the main screen.
        idle();
        assertEquals(MainActivity.class.getName(), started(second));
        assertTrue(second.isFinishing());
    }

    @Test
    public void kidModeListsPlaysAndPausesTheSongs() {
        KidActivity kid = Robolectric.setupActivity(KidActivity.class);
        // Three songs are listed; the second row is tapped below.
        assertEquals(3, kid.songAdapter.getItemCount());
        tapRow(kid.songList, 1, 0);
        assertEquals(View.VISIBLE, kid.playerPanel.getVisibility());
        assertEquals("两只老虎", kid.titleText.getText().toString());
        assertEquals("2", kid.indexText.getText().toString());
        // The player's data source must be the tapped song's URL.
        assertEquals(DataSource.toDataSource("http://203.0.113.10:18040/wp-content/uploads/2026/06/两只老虎.mp3"),
                shadowOf(kid.mediaPlayer).getDataSource());
        assertTrue(kid.mediaPlayer.isPlaying());
        kid.playButton.performClick();
        assertFalse(kid.mediaPlayer.isPlaying());
        // Pausing swaps the button image to the paused icon.
        assertEquals(DrawableIds.iconPaused, shadowOf(kid.playButton.getDrawable()).getCreatedFromResId());
        kid.playButton.performClick();
        assertTrue(kid.mediaPlayer.isPlaying());

        // Neither the back key press nor onBackPressed may close the kid screen.
        kid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        kid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        kid.onBackPressed();
        assertFalse(kid.isFinishing());
    }

    @Test
    public void aKidSongThatCannotLoadTakesTheLoadingAway() {
        String url = "http://203.0.113.10:18040/wp-content/uploads/2026/06/两只老虎.mp3";
        // Making this data source throw an IOException covers the failure path: the loading dialog
        // must still be dismissed.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreadable"));
        KidActivity kid = Robolectric.setupActivity(KidActivity.class);
        tapRow(kid.songList, 1, 0);
        assertFalse(kid.loadingDialog.isShowing());
    }

    /**
     * Opens the password dialog, types the given password and confirms it.
     */
    private static void enterPassword(KidActivity kid, String password) {
        kid.passwordButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.passwordInput)).setText(password);
        dialog.findViewById(ViewIds.confirmButton).performClick();
    }

    @Test
    public void kidModeUnlocksOnlyWithTheStoredPassword() {
        PrefsHelper.put(app, "ring_data", "pwd_data", "2468");
        PrefsHelper.put(app, "ring_data", "pwd_open", true);
        ActivityController<KidActivity> controller = Robolectric.buildActivity(KidActivity.class).setup();
        KidActivity kid = controller.get();
        // A wrong password toasts, starts nothing and leaves kid mode on.
        enterPassword(kid, "1111");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(started(kid));
        assertTrue((Boolean) PrefsHelper.get(app, "ring_data", "pwd_open", false));

        // A song is started before unlocking so the end of the test can check what happens to it.
        tapRow(kid.songList, 0, 0);
        assertTrue(kid.mediaPlayer.isPlaying());
        // The stored password turns pwd_open off and opens the main screen.
        enterPassword(kid, "2468");
        assertFalse((Boolean) PrefsHelper.get(app, "ring_data", "pwd_open", true));
        assertEquals(MainActivity.class.getName(), started(kid));
        // the kid screen closes and its song stops with it
        assertTrue(kid.isFinishing());
        // Driving the lifecycle through to destroy must release the player, which leaves its
        // shadow in the END state.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(kid.mediaPlayer).getState());
    }
}
