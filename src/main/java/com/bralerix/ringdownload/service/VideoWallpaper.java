/*
 * Runs a live wallpaper that plays a video file, silently and on a loop, from the path saved under
 * "dynamic_key" in the "ring_data" preferences. Each VideoEngine owns one MediaPlayer. It builds a
 * new player when its surface is created or when it becomes visible, and releases the player when
 * it is hidden or destroyed. The path is read again on every such call, so a newly saved path
 * takes effect the next time a player is built. Before a player is released on hide, the current
 * position is saved, and the next player built by onVisibilityChanged seeks back to it.
 */
package com.bralerix.ringdownload.service;

import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import util.PrefsHelper;

import java.io.IOException;

public class VideoWallpaper extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        // Each call returns a new engine, so the home screen and a preview each get their own
        // player and their own saved position.
        return new VideoEngine();
    }

    public class VideoEngine extends Engine {

        // Each engine (the home screen's and a preview's can live at once) keeps its own player.
        public MediaPlayer mediaPlayer;
        /**
         * Holds milliseconds and is written only when the engine is hidden while playing, so it
         * keeps its old value otherwise. Only onVisibilityChanged reads it; a player built in
         * onSurfaceCreated starts from 0.
         */
        public int playbackPosition = 0;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy() {
            if (mediaPlayer != null) {
                try {
                    // Stop and release sit in separate try blocks, so release still runs when stop
                    // throws on a player in a bad state.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (Exception e) {
                    Log.e("devtag", "Error stopping MediaPlayer in onDestroy: " + e.getMessage());
                }
                try {
                    mediaPlayer.release();
                } catch (Exception e) {
                    Log.e("devtag", "Error releasing MediaPlayer in onDestroy: " + e.getMessage());
                }
                // Clearing the field makes the null checks in the other callbacks treat the player
                // as gone.
                mediaPlayer = null;
            }
            super.onDestroy();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            // A missing key yields "", which the empty check below turns into a logged early
            // return.
            String path = (String) PrefsHelper.get(getApplicationContext(), "ring_data", "dynamic_key", "");
            Log.e("devtag", "path = " + path);
            // isPlaying stays false while prepareAsync is pending, so a second call that arrives
            // before onPrepared discards that player and builds a new one.
            if(mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        return;
                    }
                    // A player still preparing or stopped is let go before a new one takes the surface
                    mediaPlayer.release();
                    mediaPlayer = null;
                } catch (Exception e) {
                    // MediaPlayer may be in an invalid state, release it
                    try {
                        mediaPlayer.release();
                    } catch (Exception releaseException) {
                        releaseException.printStackTrace();
                    }
                    mediaPlayer = null;
                }
            }
            // Check if surface is valid before creating MediaPlayer
            if (holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
                Log.e("devtag", "Surface is not valid in onSurfaceCreated");
                return;
            }
            
            // Check if path is not empty
            if (path == null || path.isEmpty()) {
                Log.e("devtag", "Video path is empty in onSurfaceCreated");
                return;
            }
            
            // The order of calls is: surface and data source first, then looping, volume and
            // listeners, then prepareAsync. That call returns at once, and start happens later in
            // onPrepared.
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setSurface(holder.getSurface());
                mediaPlayer.setDataSource(path);
                mediaPlayer.setLooping(true);
                // Both channels at 0 keep the wallpaper silent.
                mediaPlayer.setVolume(0f, 0f);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Log.e("devtag","onPrepared");
                        try {
                            mp.start();
                        } catch (IllegalStateException e) {
                            Log.e("devtag", "Error starting MediaPlayer in onSurfaceCreated: " + e.getMessage());
                        }
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Release the player on a playback error
                        Log.e("devtag", "MediaPlayer error in onSurfaceCreated: what=" + what + ", extra=" + extra);
                        try {
                            // The field still points at this released player, so the next
                            // isPlaying call on it throws. The catch in onSurfaceCreated or
                            // onVisibilityChanged then releases it again and clears the field.
                            mp.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A false return would make the player also call its completion listener.
                        return true; // Return true to indicate we handled the error
                    }
                });
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                Log.e("devtag", "IllegalStateException in onSurfaceCreated: " + e.getMessage());
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.release();
                    } catch (Exception releaseException) {
                        releaseException.printStackTrace();
                    }
                    mediaPlayer = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("devtag", "IOException in onSurfaceCreated: " + e.getMessage());
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.release();
                    } catch (Exception releaseException) {
                        releaseException.printStackTrace();
                    }
                    mediaPlayer = null;
                }
            } catch (Exception e) {
                Log.e("devtag", "Exception in onSurfaceCreated: " + e.getMessage());
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.release();
                    } catch (Exception releaseException) {
                        releaseException.printStackTrace();
                    }
                    mediaPlayer = null;
                }
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // The path is read even when hiding, but it is used only on the visible branch.
            String path = (String) PrefsHelper.get(getApplicationContext(), "ring_data", "dynamic_key", "");
            if (visible) {
                // Check if MediaPlayer is already playing to avoid double start
                if (mediaPlayer != null) {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            return;
                        }
                        // A player still preparing or stopped is let go before a new one takes the surface
                        mediaPlayer.release();
                        mediaPlayer = null;
                    } catch (Exception e) {
                        // MediaPlayer may be in an invalid state, release it
                        try {
                            mediaPlayer.release();
                        } catch (Exception releaseException) {
                            releaseException.printStackTrace();
                        }
                        mediaPlayer = null;
                    }
                }
                
                // The engine's own holder stands in for the one onSurfaceCreated receives as a
                // parameter.
                SurfaceHolder holder = getSurfaceHolder();
                // Check if surface is valid before creating MediaPlayer
                if (holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
                    Log.e("devtag", "Surface is not valid, cannot prepare MediaPlayer");
                    return;
                }
                
                // Check if path is not empty
                if (path == null || path.isEmpty()) {
                    Log.e("devtag", "Video path is empty");
                    return;
                }
                
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setSurface(holder.getSurface());
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setVolume(0f, 0f);
                    // Copied into a final local so the listener uses the position saved at build
                    // time. For example, if the engine was hidden at 12500 ms, the new player
                    // seeks to 12500 before starting; a value of 0 skips the seek.
                    final int startPosition = playbackPosition;
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            try {
                                // Resume from the saved position if there is one
                                if (startPosition > 0) {
                                    mp.seekTo(startPosition);
                                }
                                mp.start();
                            } catch (IllegalStateException e) {
                                // Handle IllegalStateException when starting MediaPlayer
                                Log.e("devtag", "Error starting MediaPlayer: " + e.getMessage());
                            }
                        }
                    });
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // Release the player on a playback error
                            Log.e("devtag", "MediaPlayer error: what=" + what + ", extra=" + extra);
                            try {
                                mp.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true; // Return true to indicate we handled the error
                        }
                    });
                    // onPrepared runs only after this asynchronous prepare completes, and onError
                    // runs instead if it fails.
                    mediaPlayer.prepareAsync();
                } catch (IllegalStateException e) {
                    Log.e("devtag", "IllegalStateException in onVisibilityChanged: " + e.getMessage());
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.release();
                        } catch (Exception releaseException) {
                            releaseException.printStackTrace();
                        }
                        mediaPlayer = null;
                    }
                } catch (IOException e) {
                    Log.e("devtag", "IOException in onVisibilityChanged: " + e.getMessage());
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.release();
                        } catch (Exception releaseException) {
                            releaseException.printStackTrace();
                        }
                        mediaPlayer = null;
                    }
                } catch (Exception e) {
                    Log.e("devtag", "Exception in onVisibilityChanged: " + e.getMessage());
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.release();
                        } catch (Exception releaseException) {
                            releaseException.printStackTrace();
                        }
                        mediaPlayer = null;
                    }
                }
            } else {
                // Only stop and release if MediaPlayer is not null to avoid exceptions
                try {
                    // The position is read only from a player that is playing, so a player hidden
                    // while still preparing keeps the earlier saved value. Releasing here frees
                    // the decoder and surface, and the next visible call rebuilds everything.
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            playbackPosition = mediaPlayer.getCurrentPosition();
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                } catch (Exception e) {
                    // MediaPlayer may already be released or in invalid state, just set to null
                    Log.e("devtag", "Error releasing MediaPlayer: " + e.getMessage());
                    // Clearing the field even on failure keeps the next visible call from reusing
                    // a broken player.
                    mediaPlayer = null;
                }
            }
        }

    }
}
