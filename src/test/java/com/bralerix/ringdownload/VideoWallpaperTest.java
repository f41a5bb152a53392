/*
 * Robolectric tests that drive the video screen and the live-wallpaper service from end to end.
 * The gallery tab opens the video screen with the clip's URL in the videoPath extra. The screen
 * plays and caches that clip once its surface exists, and a long press hands the cached file to
 * the system live-wallpaper picker. The ring_data preference dynamic_key links the two halves: the
 * screen writes the cached path there and the wallpaper engine plays whatever path it holds, so
 * the wallpaper tests write it themselves. Surfaces are created by hand, through createSurface for
 * the screen and engineWithSurface for the engine, before any player is checked.
 */
package com.bralerix.ringdownload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.recyclerview.widget.GridLayoutManager;

import com.bralerix.ringdownload.activity.MainActivity;
import com.bralerix.ringdownload.activity.VideoActivity;
import com.bralerix.ringdownload.service.VideoWallpaper;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import app.ringtone.list.VideoGalleryFragment;
import res.ViewIds;
import util.PrefsHelper;

public class VideoWallpaperTest extends AppTestBase {

    /**
     * The clip that tapping the gallery must open; its last path segment names both the cached
     * copy under video/ and the served file whose size that copy must match.
     */
    private static final String VIDEO = "http://203.0.113.10:18040/wp-content/uploads/2025/01/s-_2_.mp4";

    /**
     * setup() takes the screen through create, start, resume and visible, so it is already
     * showing, but its surface does not exist until createSurface runs.
     */
    private VideoActivity openVideo(String url) {
        Intent intent = new Intent(app, VideoActivity.class).putExtra("videoPath", url);
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    /**
     * Calls surfaceCreated on every callback registered with Robolectric's fake holder, passing
     * the screen's own holder; the tests check the player only after this.
     */
    private static void createSurface(VideoActivity video) {
        for (SurfaceHolder.Callback callback : shadowOf(video.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(video.surfaceHolder);
        }
        idle();
    }

    /**
     * Runs with Robolectric's native graphics mode, so thumbnails are decoded as real bitmaps for
     * the Fresco cache check below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryShowsTheTilesAndOpensTheVideo() throws Exception {
        MainActivity main = startMain();
        main.findViewById(ViewIds.tabCategory).performClick();
        idle();
        VideoGalleryFragment gallery = main.categoryFragment;
        assertEquals(75, gallery.recyclerView.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) gallery.recyclerView.getLayoutManager()).getSpanCount());
        Uri thumb = Uri.parse("http://203.0.113.10:18040/wp-content/uploads/2025/01/slt-_1_.jpg");
        // Waits until one thumbnail is in Fresco's decoded-bitmap cache, so the test proves that
        // tiles load their images and not only their layout.
        waitFor(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(thumb));

        tapRow(gallery.recyclerView, 1, 0);
        // Robolectric records the started intent without creating the video screen, so only the
        // target class and the extra are checked.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(VIDEO, next.getStringExtra("videoPath"));
    }

    @Test
    public void videoPlaysCachesAndClosesOnTap() throws Exception {
        VideoActivity video = openVideo(VIDEO);
        assertTrue(video.loadingDialog.isShowing());
        createSurface(video);
        // The shadow's data source equals the URL itself, so the first playback streams from the
        // server rather than waiting for the cached file.
        assertEquals(DataSource.toDataSource(VIDEO), shadowOf(video.mediaPlayer).getDataSource());
        assertTrue(video.mediaPlayer.isPlaying());
        assertFalse(video.loadingDialog.isShowing());
        // Caching runs alongside playback, so the file size is compared only after the
        // caching-finished toast.
        waitForToast("缓存完成");
        File cached = new File(video.getExternalFilesDir(null), "video/s-_2_.mp4");
        // Matching the served file's byte count catches a partial or truncated download.
        assertEquals(new File("stubs/server/files/s-_2_.mp4").length(), cached.length());

        video.surfaceView.performClick();
        // A tap on the surface view finishes the screen.
        assertTrue(video.isFinishing());
    }

    @Test
    public void videoPlaysAgainWhenTheScreenComesBack() {
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                new Intent(app, VideoActivity.class).putExtra("videoPath", VIDEO)).setup();
        VideoActivity video = controller.get();
        createSurface(video);
        assertTrue(video.mediaPlayer.isPlaying());
        MediaPlayer first = video.mediaPlayer;
        // With ASSERT, any call that the player's current state forbids throws, so touching the
        // released player after stop fails the test.
        shadowOf(first).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Stopping the screen must release its player into END, not merely pause it.
        controller.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        controller.restart().resume();
        createSurface(video);
        // The first player is in END and cannot play, so this passes only if coming back built a
        // new player on the new surface.
        assertTrue(video.mediaPlayer.isPlaying());
    }

    @Test
    public void longPressSetsTheCachedVideoAsLiveWallpaper() throws Exception {
        VideoActivity video = openVideo(VIDEO);
        waitForToast("缓存完成");
        video.surfaceView.performLongClick();
        // Advances the main looper by one second of fake time so that work posted by the long
        // press runs before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Intent chooser = shadowOf(video).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(video, VideoWallpaper.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // The cached file's path, not the URL, is stored where the wallpaper engine reads it.
        assertEquals(new File(video.getExternalFilesDir(null), "video/s-_2_.mp4").getPath(),
                PrefsHelper.get(app, "ring_data", "dynamic_key", ""));

        // the picker closed without setting it
        shadowOf(video).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A cancelled picker leaves the screen open and shows no success toast.
        assertFalse(video.isFinishing());
        assertNotEquals("设置壁纸成功", ShadowToast.getTextOfLatestToast());
        // Only RESULT_OK for the chooser shows the success toast and finishes the screen.
        shadowOf(video).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("设置壁纸成功", ShadowToast.getTextOfLatestToast());
        assertTrue(video.isFinishing());
    }

    @Test
    public void longPressBeforeTheCacheIsDoneAsksToWait() throws Exception {
        // A different clip, which is asked for with no wait, so its caching is not finished when
        // the long press comes.
        VideoActivity video = openVideo("http://203.0.113.10:18040/wp-content/uploads/2025/01/s-_76_.mp4");
        video.surfaceView.performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("请先等待缓存完成", ShadowToast.getTextOfLatestToast());
        // Without a finished cache no picker is started, only the waiting toast.
        assertNull(shadowOf(video).getNextStartedActivity());
    }

    @Test
    public void wallpaperPlaysTheStoredVideoMutedAndFollowsVisibility() {
        // The wallpaper takes a file path, not a URL; an absolute path to the served file lets the
        // engine play it without the video screen ever running.
        String path = new File("stubs/server/files/s-_1_.mp4").getAbsolutePath();
        PrefsHelper.put(app, "ring_data", "dynamic_key", path);
        VideoWallpaper.VideoEngine engine = engineWithSurface(Robolectric.setupService(VideoWallpaper.class));
        idle();
        ShadowMediaPlayer player = shadowOf(engine.mediaPlayer);
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertTrue(engine.mediaPlayer.isPlaying());
        assertTrue(engine.mediaPlayer.isLooping());
        // A left volume of 0 is how the muted playback is checked.
        assertEquals(0f, player.getLeftVolume(), 0f);

        // Hiding the engine releases its player and clears the field, so an invisible wallpaper
        // holds no player.
        engine.onVisibilityChanged(false);
        assertNull(engine.mediaPlayer);
        // Showing the engine again builds a new player, which is playing once the looper has
        // idled.
        engine.onVisibilityChanged(true);
        idle();
        assertTrue(engine.mediaPlayer.isPlaying());
    }

    private static VideoWallpaper.VideoEngine engineWithSurface(VideoWallpaper service) {
        // No wallpaper host runs here, so the test creates the engine directly and plays the host
        // by calling its callbacks.
        VideoWallpaper.VideoEngine engine = (VideoWallpaper.VideoEngine) service.onCreateEngine();
        // Moves a SurfaceTexture-backed surface into the holder's Surface before onSurfaceCreated,
        // so the engine is handed a valid surface.
        engine.getSurfaceHolder().getSurface().transferFrom(new Surface(new SurfaceTexture(0)));
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        return engine;
    }

    @Test
    public void eachWallpaperEngineKeepsOnePlayerOfItsOwn() {
        PrefsHelper.put(app, "ring_data", "dynamic_key", new File("stubs/server/files/s-_1_.mp4").getAbsolutePath());
        VideoWallpaper service = Robolectric.setupService(VideoWallpaper.class);
        // shown before its player is prepared: the preparing player is let go, not left on the surface
        VideoWallpaper.VideoEngine home = engineWithSurface(service);
        MediaPlayer preparing = home.mediaPlayer;
        home.onVisibilityChanged(true);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preparing).getState());
        idle();
        // The player that plays after idle is a replacement, because the one captured in preparing
        // is already in END.
        assertTrue(home.mediaPlayer.isPlaying());

        // a preview engine beside it: hiding the preview leaves the home screen's video playing
        VideoWallpaper.VideoEngine preview = engineWithSurface(service);
        idle();
        assertTrue(preview.mediaPlayer.isPlaying());
        preview.onVisibilityChanged(false);
        assertNull(preview.mediaPlayer);
        assertTrue(home.mediaPlayer.isPlaying());
    }
}
