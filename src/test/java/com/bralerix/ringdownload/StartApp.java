/*
 * Runs the launch sequence end to end in one test and prints what it sees. The server starts
 * first, then the splash is set up and the looper advanced so the splash starts the main activity,
 * which is built from that very intent. The ring list is printed item by item, and the whole
 * window is drawn into a bitmap written as target/screen.png before the server is stopped.
 */
package com.bralerix.ringdownload;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.ringdownload.activity.MainActivity;
import com.bralerix.ringdownload.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import model.RingItem;
import res.ViewIds;
import standin.RingServer;

/**
 * The program's start under Robolectric (run it with the README's start command): the stand-in
 * server, the launcher's splash, then the main screen with its ring list; saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        RingServer server = new RingServer();
        // The value start() returns is printed as the server's port.
        System.out.println("stand-in server on 127.0.0.1:" + server.start());
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        System.out.println("open: " + splash.getClass().getSimpleName());
        // Three seconds covers the splash's delay, which StartTest places near two seconds, so an
        // intent is queued by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Building from the splash's own intent keeps whatever extras it passes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("open: " + main.getClass().getSimpleName() + ", page "
                + main.currentFragment.getClass().getSimpleName());
        RecyclerView list = main.findViewById(ViewIds.ring_recycler_view);
        // ringList holds untyped items, hence the cast to RingItem for each row.
        for (Object item : main.recommendFragment.ringList) {
            RingItem ring = (RingItem) item;
            System.out.println("  " + ring.getName() + "  " + ring.getPlay() + "  " + ring.getSize() + "  " + ring.getUrl());
        }
        System.out.println("rows in the list: " + list.getAdapter().getItemCount());
        View root = main.getWindow().getDecorView();
        // The NATIVE graphics mode lets the decor view draw real pixels into this ARGB bitmap at
        // its laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: target/screen.png");
        server.stop();
    }
}
