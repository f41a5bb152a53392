package com.lorradex.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.lorradex.annotation.ClassTag;
import com.lorradex.base.AppGlobals;

/**
 * Requests and abandons audio focus.
 */
@ClassTag(id = {0, 1, 67, 3})
public class AudioFocusHelper {

    public AudioAttributes attributes;
    public AudioFocusRequest focusRequest;
    public AudioManager.OnAudioFocusChangeListener listener;
    public AudioManager audioManager;
    public boolean supported = false;

    // Reads the setting once. When it is off, listener and audioManager stay null and both public
    // methods return at once.
    public AudioFocusHelper() {
        supported = AppGlobals.getSettings().isAudioFocusEnabled();
        if (supported) {
            // Focus changes are ignored.
            listener = focusChange -> {
            };
            audioManager = (AudioManager) AppGlobals.getContext().getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Request Audio Focus
     *
     * @return the value AudioManager.AUDIOFOCUS_REQUEST_GRANTED means this request is granted.
     */
    public int requestFocus() {
        if (!supported) {
            // -1 is not one of the AudioManager request results, so callers can tell "focus
            // disabled" apart from a refused request.
            return -1;
        }

        // Stays -1 when no AudioManager was obtained.
        int focusRequestResult = -1;

        // Current API level.
        int apiLevel = Build.VERSION.SDK_INT;

        // Set audio attributes.
        attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // If API level is greater or equals Android 8.0 (API level 26),
        // use requestAudioFocus and AudioFocusRequest to get Focus and listen. Otherwise use Deprecated env function.
        if (apiLevel >= Build.VERSION_CODES.O) {
            // Because delayed gain is accepted, the result may be AUDIOFOCUS_REQUEST_DELAYED
            // rather than granted. The built request is kept in focusRequest because abandonFocus
            // must pass back this same object.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setWillPauseWhenDucked(true)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(listener)
                    .setAudioAttributes(attributes)
                    .build();
            if (audioManager != null) {
                // Request audio focus
                focusRequestResult = audioManager.requestAudioFocus(focusRequest);
            }
        } else {
            // Request audio focus by API
            if (audioManager != null) {
                focusRequestResult = audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }
        return focusRequestResult;
    }

    /**
     * Abandon Audio Focus
     */
    public void abandonFocus() {
        if (!supported) {
            return;
        }

        // Current API level.
        int apiLevel = Build.VERSION.SDK_INT;

        // Abandons the request stored by the last requestFocus call; before any request there is
        // none, and nothing is done.
        if (apiLevel >= Build.VERSION_CODES.O) {
            if (audioManager != null && focusRequest != null) {
                // Abandon audio focus
                audioManager.abandonAudioFocusRequest(focusRequest);
            }
        } else {
            // Abandon audio focus by API
            if (audioManager != null) {
                // Below API 26, focus is released by matching the same listener instance that was
                // used in the request.
                audioManager.abandonAudioFocus(listener);
            }
        }
    }
}
