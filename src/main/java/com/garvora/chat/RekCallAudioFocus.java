/*
 * Holds transient audio focus and communication mode while a call is active and unmuted, and
 * releases them otherwise. apply decides through wanted and calls hold or release. Both share the
 * static manager, request, listener and saved mode, and apply's class lock runs them one at a
 * time. A non-null manager marks focus as held.
 */
package com.garvora.chat;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

final class RekCallAudioFocus {

    private static final String TAG = "RekCallFocus";

    private static AudioManager manager;
    private static AudioFocusRequest request;
    private static AudioManager.OnAudioFocusChangeListener listener;
    private static int modeBefore;

    private RekCallAudioFocus() {}

    static synchronized void apply(Context context, boolean muted, boolean active) {
        if (wanted(muted, active)) {
            hold(context);
        } else {
            release();
        }
    }

    private static void hold(Context context) {
        // When focus is already held, or there is no context, a repeated apply does not request
        // focus twice.
        if (manager != null || context == null) return;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            Log.w(TAG, "звука у площадки нет — фокус не берём");
            return;
        }
        int granted;
        AudioManager.OnAudioFocusChangeListener focusListener = change -> Log.i(TAG, "фокус: " + change);
        // API 26 and up use a focus request with voice-communication attributes; older versions
        // request focus by stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
            granted = am.requestAudioFocus(focusRequest);
            request = focusRequest;
        } else {
            granted = am.requestAudioFocus(focusListener,
                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        // On refusal nothing is kept and manager stays null, so the next apply with wanted true
        // tries again.
        if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w(TAG, "фокус не дали: " + granted);
            request = null;
            return;
        }
        manager = am;
        listener = focusListener;
        // The mode from before the call is saved so release can put it back.
        modeBefore = am.getMode();
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        Log.i(TAG, "фокус взят на время разговора");
    }

    private static void release() {
        AudioManager am = manager;
        if (am == null) return;
        am.setMode(modeBefore);
        // A stored request means the API 26 path took focus, so focus is abandoned the same way;
        // otherwise it is abandoned through the listener.
        if (request != null) {
            am.abandonAudioFocusRequest(request);
        } else {
            am.abandonAudioFocus(listener);
        }
        Log.i(TAG, "фокус отпущен");
        request = null;
        listener = null;
        manager = null;
        modeBefore = 0;
    }

    static boolean wanted(boolean muted, boolean active) {
        return active && !muted;
    }
}
