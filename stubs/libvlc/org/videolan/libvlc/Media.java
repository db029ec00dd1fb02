/*
 * Stand-in for org.videolan.libvlc.Media (libVLC's native demuxers cannot load on a desktop JVM).
 * Only the members the app calls. The media's bytes are read from a file or an HTTP(S) URL and
 * parsed for real: a RIFF/WAVE file (one audio track, duration from the data size and byte rate)
 * or a described media, a JSON text {"vlc-media": 1, "durationMs": n, "tracks": [{"type":
 * "video|audio|subtitle", "codec", "width", "height", "language", "name"}]}. Anything else, or
 * bytes that cannot be read, fails the parse.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.interfaces.IMedia;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Holds a parse's result in package-visible fields that MediaPlayer reads, and to which it appends
 * slave tracks under this object's lock. Parsing reads the whole media into memory before looking
 * at it, where libVLC reads through its access modules as it goes.
 */
public class Media implements IMedia {
    /** ParsedChanged, as the app checks it. */
    static final int PARSED_CHANGED = 3;
    static final int PARSED_FAILED = 2;
    static final int PARSED_DONE = 4;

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
    private volatile EventListener listener;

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

    /** Reads and parses on its own thread; the parsed event comes from there. */
    public boolean parseAsync(int flags, int timeoutMs) {
        Thread parser = new Thread(() -> {
            int status;
            try {
                load(read(uri, null));
                status = PARSED_DONE;
            } catch (IOException | RuntimeException e) {
                status = PARSED_FAILED;
            }
            EventListener l = listener;
            if (l != null) l.onEvent(new Event(PARSED_CHANGED, status));
        }, "vlc-parse");
        parser.setDaemon(true);
        parser.start();
        return true;
    }

    /**
     * Has no effect here, since nothing is ever decoded.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /**
     * Options are only collected; the player reads just :start-time from them (see startMs),
     * whereas libVLC applies every option it knows.
     */
    public void addOption(String option) {
        options.add(option);
    }

    /** The ":start-time=seconds" option in ms, 0 without it. */
    long startMs() {
        for (String option : options) {
            if (option.startsWith(":start-time=")) {
                return (long) (Double.parseDouble(option.substring(12)) * 1000);
            }
        }
        return 0;
    }

    @Override public synchronized int getTrackCount() {
        return tracks.size();
    }

    @Override public synchronized Track getTrack(int index) {
        return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
    }

    @Override public synchronized long getDuration() {
        return durationMs;
    }

    @Override public void release() {
    }

    /** Whole bytes of a file or HTTP(S) URL; progress in percent when the size is known. */
    static byte[] read(Uri uri, IntConsumer progress) throws IOException {
        String scheme = uri.getScheme();
        InputStream in;
        long total;
        if (scheme == null || "file".equals(scheme)) {
            java.io.File file = new java.io.File(uri.getPath());
            in = new FileInputStream(file);
            total = file.length();
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            if (c.getResponseCode() / 100 != 2) {
                c.disconnect();
                throw new IOException("HTTP " + c.getResponseCode());
            }
            in = c.getInputStream();
            total = c.getContentLengthLong();
        } else {
            throw new IOException("no access module for " + scheme);
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = stream.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                if (progress != null && total > 0) progress.accept((int) (out.size() * 100 / total));
            }
            return out.toByteArray();
        }
    }

    /** Tracks and duration from the media's bytes; throws when the format is not known. */
    synchronized void load(byte[] bytes) throws IOException {
        List<Track> found = new ArrayList<>();
        long duration;
        if (bytes.length >= 12 && ascii(bytes, 0).equals("RIFF") && ascii(bytes, 8).equals("WAVE")) {
            duration = wave(bytes, found);
        } else {
            JSONObject described;
            try {
                described = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (org.json.JSONException e) {
                throw new IOException("unknown format");
            }
            if (described.optInt("vlc-media") != 1) throw new IOException("unknown format");
            duration = described.optLong("durationMs", -1);
            JSONArray list = described.optJSONArray("tracks");
            for (int i = 0; list != null && i < list.length(); i++) {
                found.add(described(list.optJSONObject(i), found.size()));
            }
        }
        tracks.clear();
        tracks.addAll(found);
        durationMs = duration;
    }

    private static String ascii(byte[] bytes, int at) {
        return new String(bytes, at, 4, StandardCharsets.US_ASCII);
    }

    /** RIFF chunks: fmt gives the codec and byte rate, data the length. */
    private static long wave(byte[] bytes, List<Track> found) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int format = -1;
        int bits = 0;
        long byteRate = 0;
        long data = -1;
        for (int at = 12; at + 8 <= bytes.length; ) {
            String id = ascii(bytes, at);
            long size = b.getInt(at + 4) & 0xffffffffL;
            if (id.equals("fmt ") && at + 24 <= bytes.length) {
                format = b.getShort(at + 8) & 0xffff;
                byteRate = b.getInt(at + 16) & 0xffffffffL;
                bits = b.getShort(at + 22) & 0xffff;
            } else if (id.equals("data")) {
                data = Math.min(size, bytes.length - at - 8);
                break;
            }
            at += 8 + size + (size & 1);
        }
        if (format < 0 || byteRate == 0 || data < 0) throw new IOException("broken WAVE");
        AudioTrack track = new AudioTrack();
        track.type = 0;
        track.id = 0;
        track.fourcc = fourcc(format == 3 ? "fl32" : format == 6 ? "alaw" : format == 7 ? "ulaw"
                : bits == 8 ? "u8  " : "s" + bits + "l");
        track.description = "Track 1";
        found.add(track);
        return data * 1000 / byteRate;
    }

    private static Track described(JSONObject t, int id) throws IOException {
        if (t == null) throw new IOException("broken track list");
        Track track;
        switch (t.optString("type")) {
            case "video":
                VideoTrack video = new VideoTrack();
                video.type = 1;
                video.width = t.optInt("width");
                video.height = t.optInt("height");
                track = video;
                break;
            case "audio":
                track = new AudioTrack();
                track.type = 0;
                break;
            case "subtitle":
                track = new SubtitleTrack();
                track.type = 2;
                break;
            default:
                throw new IOException("unknown track type " + t.optString("type"));
        }
        track.id = id;
        track.fourcc = fourcc((t.optString("codec", "undf") + "    ").substring(0, 4));
        track.language = t.optString("language", null);
        track.description = t.optString("name", "Track " + (id + 1));
        return track;
    }

    static int fourcc(String s) {
        return s.charAt(0) | s.charAt(1) << 8 | s.charAt(2) << 16 | s.charAt(3) << 24;
    }
}
