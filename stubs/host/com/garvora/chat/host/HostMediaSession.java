/*
 * Stands in for the system's media session service, which Robolectric leaves out: it keeps what
 * the app gives a MediaSession (active, metadata, playback state, callback) so the host can show
 * the lock-screen card and deliver the device's commands (headset, lock screen) to the callback.
 */
package com.garvora.chat.host;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MediaSession.class)
public class HostMediaSession extends ShadowMediaSession {
    /** Sessions not yet released, oldest first. */
    static final List<HostMediaSession> LIVE = new CopyOnWriteArrayList<>();

    boolean active;
    MediaMetadata metadata;
    PlaybackState state;
    MediaSession.Callback callback;
    Handler handler;

    @Override @Implementation
    protected void __constructor__(Context context, String tag) {
        super.__constructor__(context, tag);
        LIVE.add(this);
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    @Implementation
    protected void setActive(boolean active) {
        this.active = active;
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        this.state = state;
    }

    @Implementation
    protected void release() {
        active = false;
        LIVE.remove(this);
    }
}
