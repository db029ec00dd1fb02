/*
 * Stand-in for org.videolan.libvlc.MediaPlayer (libVLC's native player cannot load on a desktop
 * JVM). Only the members the app calls. play() reads the media's bytes (Buffering as they come),
 * parses them (see Media) and plays on a clock: the time advances in real time at the set rate,
 * TimeChanged every 250 ms, EndReached at the media's length; a media that cannot be read or
 * parsed gives EncounteredError. A picture (Vout) exists while a media with a video track plays
 * into attached views or a vout surface; into a surface it draws a frame each tick. Events come
 * on the main looper, as libVLC's do.
 */
package org.videolan.libvlc;

import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Produces no sound and decodes no video: a state machine and a clock on one vlc-player thread
 * only model libVLC's timing and event order. Each open, stop or new media bumps generation, so an
 * open or tick scheduled earlier finds a different number and drops its result. Volume and the
 * chosen audio and subtitle tracks are stored and reported, but they change no output.
 */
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

    static final long TICK_MS = 250;

    private enum State { IDLE, OPENING, PLAYING, PAUSED, STOPPED, ENDED, ERROR }

    final LibVLC libVlc;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Media media;
    private volatile EventListener listener;
    private volatile boolean released;
    private ScheduledExecutorService clock;
    private ScheduledFuture<?> ticks;
    private State state = State.IDLE;
    /** Generation of the current open; stop and a new open make older work stale. */
    private int generation;
    private boolean opened;
    private long baseMs;
    private long baseAt;
    private float rate = 1f;
    private boolean videoEnabled = true;
    private VLCVideoLayout layout;
    private Surface surface;
    private boolean surfaceAttached;
    private int vouts;
    private int audioId = -1;
    private int spuId = -1;
    private int volume = 100;

    public MediaPlayer(LibVLC libVlc) {
        this.libVlc = libVlc;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized void setMedia(Media media) {
        stopClock();
        this.media = media;
        opened = false;
        state = State.IDLE;
        updateVout();
    }

    public synchronized IMedia getMedia() {
        return media;
    }

    public synchronized void play() {
        if (media == null || released) return;
        if (state == State.PAUSED) {
            baseAt = now();
            state = State.PLAYING;
            post(Event.Playing, 0);
            return;
        }
        if (state == State.PLAYING || state == State.OPENING) return;
        stopClock();
        state = State.OPENING;
        int gen = generation;
        Media m = media;
        clock().execute(() -> open(m, gen));
    }

    private void open(Media m, int gen) {
        float[] buffered = { 0 };
        try {
            byte[] bytes = Media.read(m.uri, percent -> {
                buffered[0] = percent;
                post(Event.Buffering, percent);
            });
            if (buffered[0] < 100) post(Event.Buffering, 100);
            m.load(bytes);
        } catch (IOException | RuntimeException e) {
            synchronized (this) {
                if (gen != generation) return;
                state = State.ERROR;
            }
            post(Event.EncounteredError, 0);
            return;
        }
        synchronized (this) {
            if (gen != generation) return;
            opened = true;
            audioId = firstOf(0);
            spuId = -1;
            long length = m.getDuration();
            baseMs = length > 0 ? Math.min(m.startMs(), length) : m.startMs();
            baseAt = now();
            state = State.PLAYING;
            for (int i = 0; i < m.getTrackCount(); i++) post(Event.ESAdded, 0);
            post(Event.LengthChanged, 0);
            post(Event.Playing, 0);
            updateVout();
            ticks = clock.scheduleAtFixedRate(() -> tick(gen), TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void tick(int gen) {
        if (gen != generation || state != State.PLAYING) return;
        long length = getLength();
        if (length >= 0 && timeNow() >= length) {
            baseMs = length;
            state = State.ENDED;
            stopClock();
            updateVout();
            post(Event.EndReached, 0);
            return;
        }
        post(Event.TimeChanged, 0);
        drawFrame();
    }

    public synchronized void pause() {
        if (state != State.PLAYING) return;
        baseMs = timeNow();
        state = State.PAUSED;
        post(Event.Paused, 0);
    }

    public synchronized void stop() {
        stopClock();
        if (state == State.IDLE || state == State.STOPPED) return;
        state = State.STOPPED;
        baseMs = 0;
        updateVout();
        post(Event.Stopped, 0);
    }

    public synchronized void release() {
        stop();
        released = true;
        if (clock != null) clock.shutdownNow();
    }

    public synchronized boolean isPlaying() {
        return state == State.PLAYING;
    }

    public synchronized long getTime() {
        return timeNow();
    }

    public synchronized long getLength() {
        return opened ? media.getDuration() : -1;
    }

    public synchronized void setTime(long timeMs) {
        if (!opened || state == State.ENDED) return;
        long length = getLength();
        baseMs = Math.max(0, length >= 0 ? Math.min(timeMs, length) : timeMs);
        baseAt = now();
        post(Event.TimeChanged, 0);
    }

    public synchronized void setRate(float rate) {
        baseMs = timeNow();
        baseAt = now();
        this.rate = rate;
    }

    public synchronized void setVideoTrackEnabled(boolean enabled) {
        videoEnabled = enabled;
        updateVout();
    }

    public synchronized int getVideoTracksCount() {
        return ids(1).size();
    }

    public synchronized int getVideoTrack() {
        return videoEnabled ? firstOf(1) : -1;
    }

    public synchronized TrackDescription[] getAudioTracks() {
        return describe(0);
    }

    public synchronized int getAudioTrack() {
        return audioId;
    }

    public synchronized boolean setAudioTrack(int id) {
        if (id != -1 && !ids(0).contains(id)) return false;
        audioId = id;
        return true;
    }

    public synchronized TrackDescription[] getSpuTracks() {
        return describe(2);
    }

    public synchronized int getSpuTrack() {
        return spuId;
    }

    public synchronized boolean setSpuTrack(int id) {
        if (id != -1 && !ids(2).contains(id)) return false;
        spuId = id;
        return true;
    }

    /** type 0: a subtitle file with at least one cue; 1: a media with an audio track. */
    public boolean addSlave(int type, Uri uri, boolean select) {
        // Reads and checks the whole slave on the calling thread before answering, and accepts as
        // subtitles only text containing "-->", whereas libVLC hands the slave to its input thread
        // and reads many subtitle formats.
        Media m;
        synchronized (this) {
            if (!opened) return false;
            m = media;
        }
        IMedia.Track track;
        try {
            byte[] bytes = Media.read(uri, null);
            if (type == 0) {
                if (!new String(bytes, StandardCharsets.UTF_8).contains("-->")) return false;
                track = new IMedia.SubtitleTrack();
                track.type = 2;
                track.fourcc = Media.fourcc("subt");
            } else {
                Media slave = new Media(libVlc, uri);
                slave.load(bytes);
                track = null;
                for (int i = 0; i < slave.getTrackCount(); i++) {
                    if (slave.getTrack(i).type == 0) track = slave.getTrack(i);
                }
                if (track == null) return false;
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        track.description = uri.getLastPathSegment();
        synchronized (m) {
            track.id = m.tracks.size();
            m.tracks.add(track);
        }
        synchronized (this) {
            if (select && type == 0) spuId = track.id;
            if (select && type != 0) audioId = track.id;
        }
        post(Event.ESAdded, 0);
        return true;
    }

    /** 0 when taken; -1 outside 0-200 or without an audio output (nothing with sound open). */
    public synchronized int setVolume(int volume) {
        if (volume < 0 || volume > 200 || !opened || ids(0).isEmpty()) return -1;
        this.volume = volume;
        return 0;
    }

    /**
     * dm, subtitles and textureView are ignored, and nothing is drawn into the layout; it only
     * counts toward the Vout count, whereas libVLC renders the video into it.
     */
    public synchronized void attachViews(VLCVideoLayout layout, Object dm, boolean subtitles,
            boolean textureView) {
        this.layout = layout;
        updateVout();
    }

    public synchronized void detachViews() {
        layout = null;
        updateVout();
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    private final IVLCVout vout = new IVLCVout() {
        @Override public void setVideoSurface(Surface surface, SurfaceHolder holder) {
            synchronized (MediaPlayer.this) {
                MediaPlayer.this.surface = surface;
            }
        }

        @Override public void attachViews() {
            synchronized (MediaPlayer.this) {
                surfaceAttached = true;
                updateVout();
            }
        }

        @Override public void detachViews() {
            synchronized (MediaPlayer.this) {
                surfaceAttached = false;
                updateVout();
            }
        }

        // Ignored here: drawFrame fills whatever surface it is given, whatever size is set.
        @Override public void setWindowSize(int width, int height) {
        }
    };

    private long timeNow() {
        long t = state == State.PLAYING ? baseMs + (long) ((now() - baseAt) * rate) : baseMs;
        long length = getLength();
        return length >= 0 ? Math.min(t, length) : t;
    }

    private static long now() {
        return System.nanoTime() / 1_000_000;
    }

    private List<Integer> ids(int type) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; opened && i < media.getTrackCount(); i++) {
            IMedia.Track t = media.getTrack(i);
            if (t.type == type) ids.add(t.id);
        }
        return ids;
    }

    private int firstOf(int type) {
        List<Integer> ids = ids(type);
        return ids.isEmpty() ? -1 : ids.get(0);
    }

    /** libVLC lists "Disable" (-1) first; null when the media has no track of the type. */
    private TrackDescription[] describe(int type) {
        List<TrackDescription> list = new ArrayList<>();
        for (int i = 0; opened && i < media.getTrackCount(); i++) {
            IMedia.Track t = media.getTrack(i);
            if (t.type == type) list.add(new TrackDescription(t.id, t.description));
        }
        if (list.isEmpty()) return null;
        list.add(0, new TrackDescription(-1, "Disable"));
        return list.toArray(new TrackDescription[0]);
    }

    /** A picture exists while a video track plays (or pauses) into views or a surface. */
    private void updateVout() {
        boolean running = state == State.PLAYING || state == State.PAUSED;
        int wanted = running && videoEnabled && firstOf(1) >= 0
                && (layout != null || (surface != null && surfaceAttached)) ? 1 : 0;
        if (wanted == vouts) return;
        vouts = wanted;
        post(Event.Vout, 0);
        drawFrame();
    }

    /** Into a vout surface: a frame whose shade follows the time. */
    private void drawFrame() {
        // A solid colour takes the place of libVLC's decoded picture; for example, at 5000 ms of a
        // 10000 ms media, shade is 127, so the frame is rgb(127, 128, 128).
        if (vouts == 0 || surface == null || !surfaceAttached) return;
        long length = Math.max(1, getLength());
        int shade = (int) (255 * Math.min(timeNow(), length) / length);
        try {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.rgb(shade, 255 - shade, 128));
            surface.unlockCanvasAndPost(canvas);
        } catch (RuntimeException e) {
            // the surface is gone or refuses drawing: the frame is dropped
        }
    }

    private synchronized ScheduledExecutorService clock() {
        if (clock == null) {
            clock = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "vlc-player");
                t.setDaemon(true);
                return t;
            });
        }
        return clock;
    }

    private void stopClock() {
        generation++;
        if (ticks != null) ticks.cancel(false);
        ticks = null;
    }

    private void post(int type, float buffering) {
        int count = vouts;
        main.post(() -> {
            EventListener l = listener;
            if (l != null && !released) l.onEvent(new Event(type, buffering, count));
        });
    }
}
