/*
 * Host session part for media: what the lock screen shows of the app's media session and its
 * notice, and the device's media commands (play, pause, stop, next, previous, seek).
 */
package com.garvora.chat.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaHost {
    private MediaHost() {
    }

    /** The newest live session (null when none). */
    static HostMediaSession session() {
        return HostMediaSession.LIVE.isEmpty() ? null
                : HostMediaSession.LIVE.get(HostMediaSession.LIVE.size() - 1);
    }

    /** What the lock screen and the shade show: {active, title, artist, state, positionMs, actions, artwork, notice}. */
    public static JSONObject shown(HostSession host) throws JSONException {
        JSONObject out = new JSONObject();
        HostMediaSession s = session();
        out.put("active", s != null && s.active);
        if (s == null || !s.active) return out;
        if (s.metadata != null) {
            out.put("title", s.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
            out.putOpt("artist", s.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
            Bitmap art = s.metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            if (art != null) out.put("artwork", art.getWidth() + "x" + art.getHeight());
        }
        if (s.state != null) {
            out.put("state", s.state.getState() == PlaybackState.STATE_PLAYING ? "playing" : "paused");
            out.put("positionMs", s.state.getPosition());
            out.put("actions", s.state.getActions());
        }
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION) == null) continue;
            Service holder = host.running("com.garvora.chat.RekPlaybackService");
            boolean held = holder != null && !shadowOf(holder).isForegroundStopped()
                    && shadowOf(holder).getLastForegroundNotification() == n;
            out.put("notice", new JSONObject().put("title", n.extras.getString(Notification.EXTRA_TITLE))
                    .put("ongoing", (n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                    .put("heldByService", held));
        }
        return out;
    }

    /** A device command, delivered to the session's callback as the system does. */
    public static void command(String command, long ms) {
        HostMediaSession s = session();
        if (s == null || s.callback == null) throw new IllegalStateException("no media session to command");
        MediaSession.Callback c = s.callback;
        Runnable r;
        switch (command) {
            case "play": r = c::onPlay; break;
            case "pause": r = c::onPause; break;
            case "stop": r = c::onStop; break;
            case "next": r = c::onSkipToNext; break;
            case "previous": r = c::onSkipToPrevious; break;
            case "seek": r = () -> c.onSeekTo(ms); break;
            default: throw new IllegalArgumentException("unknown media command: " + command);
        }
        (s.handler != null ? s.handler : new Handler(Looper.getMainLooper())).post(r);
    }
}
