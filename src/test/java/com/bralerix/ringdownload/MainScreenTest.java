/*
 * Drives MainActivity through its tabs, the recommend page's category filters, search and login
 * row, the chart page and the player bar, reading page fields directly. Expected names and counts
 * follow the app's ring arrays, so edits to those resources change these tests. Playback uses
 * ShadowMediaPlayer, which the base class makes playable.
 */
package com.bralerix.ringdownload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.ringdownload.activity.MainActivity;
import com.bralerix.ringdownload.activity.OrderActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.ringtone.list.RingListFragment2;
import model.RingItem;
import res.DrawableIds;
import res.ViewIds;
import util.PrefsHelper;

public class MainScreenTest extends AppTestBase {

    /**
     * The cast fails if an element of the list is not a RingItem.
     */
    private static List<String> names(List<?> rings) {
        List<String> names = new ArrayList<>();
        for (Object ring : rings) {
            names.add(((RingItem) ring).getName());
        }
        return names;
    }

    @Test
    public void eachTabShowsItsPageAndUnchecksTheOthers() {
        MainActivity main = startMain();
        // The recommend page is shown before any tab is clicked.
        assertSame(main.recommendFragment, main.currentFragment);
        assertTrue(main.recommendFragment.isVisible());
        // Tabs and pages pair by index, and the loop ends on the recommend tab, so the activity
        // finishes as it started.
        int[] tabs = {ViewIds.tabChart, ViewIds.tabCategory, ViewIds.tabSearch, ViewIds.tabMine, ViewIds.tabRecommend};
        Fragment[] pages = {main.chartFragment, main.categoryFragment, main.savedFragment, main.mineFragment, main.recommendFragment};
        for (int i = 0; i < tabs.length; i++) {
            // performClick on a RadioButton checks it, and idle lets the fragment transaction
            // commit before visibility is read.
            main.findViewById(tabs[i]).performClick();
            idle();
            for (int j = 0; j < tabs.length; j++) {
                // After each click exactly one page is visible and exactly one tab is checked.
                assertEquals(i == j, pages[j].isVisible());
                assertEquals(i == j, ((RadioButton) main.findViewById(tabs[j])).isChecked());
            }
        }
    }

    @Test
    public void categoriesAndShowAllReloadTheList() {
        MainActivity main = startMain();
        RingListFragment2 page = main.recommendFragment;
        assertEquals(List.of("清晨鸟鸣", "夏日海浪", "欢快鼓点", "星空夜曲"), names(page.ringList));
        // No idle follows the category clicks, so the list must reload synchronously.
        main.findViewById(ViewIds.category_layout_g).performClick();
        assertEquals(List.of("古风琵琶", "古风笛声"), names(page.ringList));
        assertEquals(2, page.ringRecyclerView.getAdapter().getItemCount());
        main.findViewById(ViewIds.category_layout_x).performClick();
        assertEquals(List.of("小清新", "小雨滴答"), names(page.ringList));
        // Show all brings back the four default rings, and each item's URL is built from its name.
        main.findViewById(ViewIds.show_all_button).performClick();
        assertEquals(4, page.ringList.size());
        assertEquals("http://203.0.113.10:18040/wp-content/uploads/2026/06/清晨鸟鸣.mp3", ((RingItem) page.ringList.get(0)).getUrl());
    }

    @Test
    public void searchByButtonAndByKeyboard() {
        MainActivity main = startMain();
        RingListFragment2 page = main.recommendFragment;
        EditText input = main.findViewById(ViewIds.search_input);
        // Input of only spaces counts as empty and keeps the search button hidden.
        input.setText("  ");
        assertEquals(View.GONE, main.findViewById(ViewIds.search_button).getVisibility());
        input.setText("古风");
        assertEquals(View.VISIBLE, main.findViewById(ViewIds.search_button).getVisibility());
        main.findViewById(ViewIds.search_button).performClick();
        assertEquals(2, page.ringList.size());
        assertTrue(names(page.ringList).containsAll(List.of("古风琵琶", "古风笛声")));

        input.setText("经典");
        // A hardware Enter key searches as well.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Compared after sorting, so only which rings match is checked, not their order.
        assertEquals(List.of("经典老歌", "经典铃音"), sorted(names(page.ringList)));

        // the soft keyboard's search key hands no key event
        input.setText("古风");
        // onEditorAction calls the editor-action listener directly with the search action.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("古风琵琶", "古风笛声"), sorted(names(page.ringList)));
    }

    @Test
    public void aSearchWithoutMatchEmptiesTheShownList() {
        MainActivity main = startMain();
        RingListFragment2 page = main.recommendFragment;
        RecyclerView list = page.ringRecyclerView;
        // Runs once for the button and once for Enter, restoring the full list before each.
        for (boolean byKeyboard : new boolean[]{false, true}) {
            main.findViewById(ViewIds.show_all_button).performClick();
            // Lets the RecyclerView lay out its rows after the reload.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(list.getChildCount() > 0);
            page.searchInput.setText("没有这个");
            if (byKeyboard) {
                page.searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            } else {
                main.findViewById(ViewIds.search_button).performClick();
            }
            // A search with no match must show this toast and also clear the shown rows, not only
            // the data.
            assertEquals("暂无该关键词", ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // a tap where the first row was
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 20, 20, 0));
            idle();
            // No rows remain, so the tap finds nothing to select and the player bar stays hidden.
            assertEquals(0, list.getChildCount());
            assertEquals(View.GONE, main.playerBar.getVisibility());
        }
    }

    @Test
    public void searchDropsDuplicatesAndKeepsAtMostAHundred() {
        MainActivity main = startMain();
        RingListFragment2 page = main.recommendFragment;
        // Replaces the name pool being searched; "雨声" appears twice and must be listed once.
        page.allRingNames = new String[]{"雨声", "雨声", "晴天"};
        page.searchInput.setText("雨");
        main.findViewById(ViewIds.search_button).performClick();
        assertEquals(List.of("雨声"), names(page.ringList));

        // 150 distinct names that all contain the query.
        String[] many = new String[150];
        for (int i = 0; i < many.length; i++) {
            many[i] = "雨" + i;
        }
        page.allRingNames = many;
        main.findViewById(ViewIds.search_button).performClick();
        // The button path keeps at most 100 of the matches.
        assertEquals(100, page.ringList.size());
        page.searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Enter on the same query keeps all 150, so only the button path applies the cap.
        assertEquals(150, page.ringList.size());
    }

    private static List<String> sorted(List<String> list) {
        // Sorts in place in natural order and returns the same list.
        list.sort(null);
        return list;
    }

    @Test
    public void orderRowOpensLoginPopupWithoutNicknameElseTheVipScreen() {
        MainActivity main = startMain();
        // With no stored nickname, the order row opens the login popup and stores loginType 1.
        main.findViewById(ViewIds.order_layout).performClick();
        assertTrue(main.recommendFragment.loginPopup.isShowing());
        assertEquals(1, PrefsHelper.get(main, "user_data", "loginType", 0));
        // No activity starts in that case.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Once a nickname is stored, the same row starts OrderActivity.
        PrefsHelper.put(main, "user_data", "nickname", "小明");
        main.findViewById(ViewIds.order_layout).performClick();
        assertEquals(OrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chartTabListsTheHotRings() {
        MainActivity main = startMain();
        main.findViewById(ViewIds.tabChart).performClick();
        idle();
        // After the chart tab, the page holds the three hot rings in array order.
        assertEquals(List.of("热门铃声一号", "热门铃声二号", "热门铃声三号"), names(main.chartFragment.ringList));
        assertEquals(3, main.chartFragment.recyclerView.getAdapter().getItemCount());
        // Tapping position 1 shows its name in the player title and 2 as the song id, the 1-based
        // position.
        tapRow(main.chartFragment.recyclerView, 1, 0);
        assertEquals("热门铃声二号", main.marqueeTitle.getText().toString());
        assertEquals("2", main.songIdView.getText().toString());
    }

    @Test
    public void tappingARingOpensThePlayerBarAndPlaysItsUrl() {
        MainActivity main = startMain();
        // Position 2 opens the bar on the third default ring, with song id 3.
        tapRow(main.recommendFragment.ringRecyclerView, 2, 0);
        assertEquals(View.VISIBLE, main.playerBar.getVisibility());
        assertEquals("欢快鼓点", main.marqueeTitle.getText().toString());
        assertEquals("3", main.songIdView.getText().toString());
        String url = "http://203.0.113.10:18040/wp-content/uploads/2026/06/欢快鼓点.mp3";
        ShadowMediaPlayer player = shadowOf(main.player);
        // The player gets the ring's URL as its data source and starts at once, and the play
        // button shows playingIcon.
        assertEquals(DataSource.toDataSource(url), player.getDataSource());
        assertTrue(main.player.isPlaying());
        assertEquals(DrawableIds.playingIcon, shadowOf(((ImageView) main.playButton).getDrawable()).getCreatedFromResId());

        // The play button toggles between pause and play, switching its drawable to pausedIcon and
        // back.
        main.playButton.performClick();
        assertFalse(main.player.isPlaying());
        assertEquals(DrawableIds.pausedIcon, shadowOf(main.playButton.getDrawable()).getCreatedFromResId());
        main.playButton.performClick();
        assertTrue(main.player.isPlaying());

        // the row's set icon selects the ring too
        tapRow(main.recommendFragment.ringRecyclerView, 0, R.id.iv_more);
        assertEquals("清晨鸟鸣", main.marqueeTitle.getText().toString());

        // Close hides the bar and stops playback.
        main.closeButton.performClick();
        assertEquals(View.GONE, main.playerBar.getVisibility());
        assertFalse(main.player.isPlaying());
    }
}
