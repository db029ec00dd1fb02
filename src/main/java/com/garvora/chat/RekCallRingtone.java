package com.garvora.chat;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Rings with the user's own sound, kept at a fixed path in the app's private files,
 * or with the system ringtone when there is none.
 */
final class RekCallRingtone {

    private static final String TAG = "RekRingtone";

    /** Where the chosen sound is stored, inside the app's private files. */
    static final String FILE = "ringtone.wav";

    private static MediaPlayer player;

    private RekCallRingtone() {}

    /**
     * The chosen sound, if it is actually usable.
     *
     * An empty or missing file counts as absent.
     */
    static File pick(File chosen) {
        if (chosen == null || !chosen.isFile() || chosen.length() == 0) return null;
        return chosen;
    }

    static File file(Context context) {
        return new File(context.getFilesDir(), FILE);
    }

    /** Begins looping. Always stops any earlier ringtone first. */
    static synchronized void start(Context context) {
        stop();
        File chosen = pick(file(context));
        Uri uri = chosen != null ? Uri.fromFile(chosen) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (uri == null) {
            Log.w(TAG, "звонить нечем: своей мелодии нет и системной тоже");
            return;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
            player = mediaPlayer;
            Log.i(TAG, chosen != null ? "звоним своей мелодией" : "звоним системным рингтоном");
        } catch (Exception e) {
            // A bad file must not take the call with it.
            Log.w(TAG, "мелодия не заиграла: " + e);
            mediaPlayer.release();
            player = null;
        }
    }

    static synchronized void stop() {
        final MediaPlayer mediaPlayer = player;
        if (mediaPlayer == null) return;
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException ignored) {
            // Never started. Still releasing is what matters.
        }
        mediaPlayer.release();
        player = null;
    }
}
