/*
 * Shows three list pages in turn, each alone in a plain FragmentActivity. Each page's item count
 * must match its ring array, and a tapped row must report its index, the ring's name and a URL
 * built from that name. One shared list records every callback, so the taps' order matters.
 */
package com.bralerix.ringdownload;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import app.ringtone.list.OnlineRingtoneFragment;
import app.ringtone.list.RingCategoryFragment;
import app.ringtone.list.RingListFragment;

public class ListFragmentsTest extends AppTestBase {

    /**
     * %d fills the host number and %s the ring name: the first two pages expect 10 and the online
     * page 20.
     */
    private static final String URL = "http://203.0.113.%d:18040/wp-content/uploads/2026/06/%s.mp3";

    private static void show(Fragment page) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow runs the transaction at once, so the fragment's view and adapter exist before
        // the next assertion.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
    }

    @Test
    public void eachListsItsRingsAndHandsOnATappedRow() {
        List<String> picked = new ArrayList<>();

        RingListFragment list = new RingListFragment();
        list.setSelectListener((index, name, url) -> picked.add(index + " " + name + " " + url));
        show(list);
        assertEquals(4, list.adapter.getItemCount());
        // Position 3 is reported as index 4, because the listener gets a 1-based index.
        tapRow(list.recyclerView, 3, 0);

        RingCategoryFragment category = new RingCategoryFragment();
        category.setSelectListener((index, name, url) -> picked.add(index + " " + name + " " + url));
        show(category);
        assertEquals(28, category.adapter.getItemCount());
        tapRow(category.recyclerView, 4, 0);

        OnlineRingtoneFragment online = new OnlineRingtoneFragment();
        online.setListener((index, name, url) -> picked.add(index + " " + name + " " + url));
        show(online);
        assertEquals(28, online.adapter.getItemCount());
        // Taps the row's iv_more view rather than the row, and position 1 is reported as index 2.
        tapRow(online.recyclerView, 1, R.id.iv_more);

        // Entries appear in tap order.
        assertEquals(List.of("4 星空夜曲 " + String.format(URL, 10, "星空夜曲"),
                "5 古风琵琶 " + String.format(URL, 10, "古风琵琶"),
                "2 夏日海浪 " + String.format(URL, 20, "夏日海浪")), picked);
    }
}
