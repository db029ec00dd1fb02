/* Stand-in for org.videolan.libvlc.MediaPlayer: only the members the app calls. */
package org.videolan.libvlc;

import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;

        public final int type;
        private final float buffering;
        private final int voutCount;

        Event(int type, float buffering, int voutCount) {
            this.type = type;
            this.buffering = buffering;
            this.voutCount = voutCount;
        }

        public float getBuffering() {
            return buffering;
        }

        public int getVoutCount() {
            return voutCount;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    final LibVLC libVlc;
    private Media media;
    private EventListener listener;

    public MediaPlayer(LibVLC libVlc) {
        this.libVlc = libVlc;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public IMedia getMedia() {
        return media;
    }

    public void play() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void release() {
    }

    public boolean isPlaying() {
        return false;
    }

    public long getTime() {
        return 0;
    }

    public long getLength() {
        return -1;
    }

    public void setTime(long timeMs) {
    }

    public void setRate(float rate) {
    }

    public void setVideoTrackEnabled(boolean enabled) {
    }

    public int getVideoTracksCount() {
        return 0;
    }

    public int getVideoTrack() {
        return -1;
    }

    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public int getAudioTrack() {
        return -1;
    }

    public boolean setAudioTrack(int id) {
        return false;
    }

    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public int getSpuTrack() {
        return -1;
    }

    public boolean setSpuTrack(int id) {
        return false;
    }

    public boolean addSlave(int type, Uri uri, boolean select) {
        return false;
    }

    public int setVolume(int volume) {
        return -1;
    }

    public void attachViews(VLCVideoLayout layout, Object dm, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    private final IVLCVout vout = new IVLCVout() {
        @Override public void setVideoSurface(Surface surface, SurfaceHolder holder) {
        }

        @Override public void attachViews() {
        }

        @Override public void detachViews() {
        }

        @Override public void setWindowSize(int width, int height) {
        }
    };
}
