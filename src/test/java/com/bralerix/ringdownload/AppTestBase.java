/*
 * Base for the Robolectric app tests, which drive the main looper by hand. Before each test it
 * records the application, starts RingServer the first time only, clears the server's order log
 * and adds an external dir. idle drains queued main-thread work, waitFor polls until results from
 * background threads arrive, and tapRow forces a layout so RecyclerView rows exist before a click.
 */
package com.bralerix.ringdownload;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.ringdownload.activity.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.RingServer;

/**
 * Runs each test against the ring server stand-in (one for all tests, so that no client keeps a
 * connection to a stopped one), with every media source playable.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static so that it outlives each test object, because JUnit creates a new instance for every
     * test method.
     */
    protected static RingServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (server == null) {
            server = new RingServer();
            server.start();
        }
        // Cleared on each run because the server persists, so order counts reflect only this
        // test's queries.
        server.queriedOrders.clear();
        ShadowEnvironment.addExternalDir("sdcard");
        // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 rounds of 25 ms, about 5 s, before the assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    protected static void waitForToast(String start) throws InterruptedException {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(start));
    }

    protected static MainActivity startMain() {
        // setup drives create, start, resume and visible, and idle then runs what those steps
        // posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Lays out the list and taps the row (or a view of it) at the position. */
    protected static void tapRow(RecyclerView list, int position, int viewId) {
        // Robolectric does no real layout pass, so without this measure and layout no view holders
        // are bound. The 4000 px height leaves room for the rows the tests tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // A viewId of 0 taps the row itself; any other value taps the child view with that id.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        idle();
    }
}
