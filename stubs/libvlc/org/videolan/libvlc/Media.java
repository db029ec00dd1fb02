/* Stand-in for org.videolan.libvlc.Media: only the members the app calls. */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {
    public static class Event {
        public final int type;
        private final int parsedStatus;

        Event(int type, int parsedStatus) {
            this.type = type;
            this.parsedStatus = parsedStatus;
        }

        public int getParsedStatus() {
            return parsedStatus;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    final LibVLC libVlc;
    final Uri uri;
    final List<String> options = new ArrayList<>();
    final List<Track> tracks = new ArrayList<>();
    long durationMs = -1;
    private EventListener listener;

    public Media(LibVLC libVlc, Uri uri) {
        this.libVlc = libVlc;
        this.uri = uri;
    }

    public Media(LibVLC libVlc, String path) {
        this(libVlc, Uri.fromFile(new java.io.File(path)));
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public boolean parseAsync(int flags, int timeoutMs) {
        return false;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
        options.add(option);
    }

    @Override public int getTrackCount() {
        return tracks.size();
    }

    @Override public Track getTrack(int index) {
        return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
    }

    @Override public long getDuration() {
        return durationMs;
    }

    @Override public void release() {
    }
}
