/*
 * Tests the RekVideo plugin against media served by a local HttpServer. It covers playback under
 * the WebView with zoom, pause, seek and rate; track, slave and volume calls with their error
 * codes; unreadable media; posters; the media session; and an audio queue that advances through
 * the node service. Playback is asynchronous, so tests listen for plugin events and take them in
 * order with event, which keeps in mark how far into host.seen it has read. Media are real PCM WAV
 * from wav or a small JSON description from described.
 */
package com.garvora.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garvora.chat.host.HostSession;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class RekVideoTest {
    private final HostSession host = new HostSession(line -> { });
    /**
     * Path-to-body map read from the server's thread, hence concurrent.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private HttpServer server;
    /**
     * Index in host.seen just past the last event taken; event only looks from here on.
     */
    private int mark;

    @After public void finish() {
        host.finish();
        if (server != null) server.stop(0);
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return host.call("RekVideo", method, options);
    }

    private static JSONObject o(Object... pairs) throws Exception {
        JSONObject out = new JSONObject();
        // Arguments alternate name and value, e.g. o("scale", 2) gives {"scale":2}; an odd count
        // throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    private void listen(String... events) throws Exception {
        for (String e : events) host.listen("RekVideo", e);
    }

    /** The next event of that name after the last one taken (events are kept in order). */
    private JSONObject event(String name, long ms) {
        // Event messages carry callbackId on: plus the name; comparing their index with mark skips
        // ones already taken.
        JSONObject found = host.await(m -> ("on:" + name).equals(m.optString("callbackId"))
                && host.seen.indexOf(m) >= mark, ms);
        // A miss leaves mark unchanged, so a later call can still find events after it.
        if (found != null) mark = host.seen.indexOf(found) + 1;
        return found == null ? null : found.optJSONObject("data");
    }

    /** Bytes served at 127.0.0.1 under the path; 404 for anything else. */
    private String serve(String path, byte[] bytes) throws Exception {
        // Started once, on a free loopback port, and shared by every serve call in the test.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                byte[] body = served.get(ex.getRequestURI().getPath());
                // Length -1 sends a 404 with no body.
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    if (body != null) out.write(body);
                }
            });
            server.start();
        }
        // Null bytes only builds the URL, so the path answers 404; this stands for media that
        // cannot be fetched.
        if (bytes != null) served.put(path, bytes);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** 16-bit mono PCM at 8 kHz of the given length. */
    static byte[] wav(int ms) {
        // 8000 samples per second at 2 bytes each is 16 bytes per ms, so wav(300) holds 4800 data
        // bytes.
        int data = 16 * ms;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header: RIFF size 36 plus data, a 16-byte fmt block for PCM format 1, one
        // channel, 8000 Hz, byte rate 16000, block align 2, 16 bits, then the data size; the
        // samples stay zero.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        return b.array();
    }

    /** A described media (the libVLC stand-in's small format). */
    static byte[] described(int ms, String... tracks) {
        // e.g. described(1500, VIDEO) gives {"vlc-media":1,"durationMs":1500,"tracks":[...]} with
        // the video track inside.
        return ("{\"vlc-media\":1,\"durationMs\":" + ms + ",\"tracks\":[" + String.join(",", tracks)
                + "]}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 64 by 48 is the size the poster test expects back.
     */
    static final String VIDEO = "{\"type\":\"video\",\"codec\":\"avc1\",\"width\":64,\"height\":48}";

    @Test public void playsUnderTheWebViewAndFollowsTheControls() throws Exception {
        listen("frame", "position", "playing", "buffering", "ended");
        // Zoom fails before play because there is no picture yet.
        assertFalse("no picture to zoom", call("view", o("scale", 2, "x", 0, "y", 0, "pivotX", 0, "pivotY", 0))
                .getBoolean("success"));
        String url = serve("/clip", described(1500, VIDEO, "{\"type\":\"audio\",\"codec\":\"mp4a\"}"));
        assertTrue(call("play", o("url", url)).getJSONObject("data").getBoolean("shown"));
        assertEquals(100, event("buffering", 3000).getDouble("percent"), 0);
        JSONObject playing = event("playing", 3000);
        assertTrue(playing.getBoolean("playing"));
        assertEquals(1, playing.getInt("videoTracks"));
        assertTrue(playing.getBoolean("videoSelected"));
        assertNotNull(event("frame", 3000));
        assertEquals(1500, event("position", 3000).getLong("durationMs"));

        WebView web = host.activity().getBridge().getWebView();
        ViewGroup parent = (ViewGroup) web.getParent();
        // The holder sits just before the WebView in their parent, so it draws beneath; its first
        // child is the VLC layout.
        ViewGroup holder = (ViewGroup) parent.getChildAt(parent.indexOfChild(web) - 1);
        VLCVideoLayout layout = (VLCVideoLayout) holder.getChildAt(0);
        // The transparent WebView background lets the video beneath show through.
        assertEquals(Color.TRANSPARENT, shadowOf(web).getBackgroundColor());
        // scale alone is refused; x, y, pivotX and pivotY must come with it.
        assertFalse(call("view", o("scale", 2)).getBoolean("success"));
        assertTrue(call("view", o("scale", 2, "x", 0, "y", 0, "pivotX", 0, "pivotY", 0)).getBoolean("success"));
        host.idle(50);
        assertEquals(2f, layout.getScaleX(), 0);

        call("pause", null);
        assertFalse(event("playing", 2000).getBoolean("playing"));
        // Paused time must not move: two readings 300 ms apart must match.
        long at = call("where", null).getJSONObject("data").getLong("timeMs");
        host.idle(300);
        JSONObject where = call("where", null).getJSONObject("data");
        assertEquals(at, where.getLong("timeMs"));
        assertFalse(where.getBoolean("playing"));
        call("resume", null);
        assertTrue(event("playing", 2000).getBoolean("playing"));
        assertTrue(call("seek", o("timeMs", 200)).getBoolean("success"));
        host.idle(50);
        // Below 600 ms shows the seek took effect, allowing for a little playback after it.
        assertTrue(call("where", null).getJSONObject("data").getLong("timeMs") < 600);

        // leaving the app turns the picture off, returning turns it on (a new frame)
        host.activity.pause().stop();
        // No frame may arrive while the activity is stopped.
        assertNull(event("frame", 400));
        host.activity.restart().start().resume();
        assertNotNull(event("frame", 2000));

        // Rate 4 plays the 1500 ms clip well inside the 3-second wait for ended; rate 0 is
        // refused.
        assertTrue(call("rate", o("rate", 4)).getBoolean("success"));
        assertFalse(call("rate", o("rate", 0)).getBoolean("success"));
        assertNotNull(event("ended", 3000));
        assertTrue(call("stop", null).getBoolean("success"));
        host.idle(50);
        // After stop the holder is removed from the parent.
        assertEquals(-1, parent.indexOfChild(holder));
    }

    private String code(String method, JSONObject options) throws Exception {
        JSONObject reply = call(method, options);
        // Reduces a reply to ok or its error code, so each case reads as one string.
        return reply.getBoolean("success") ? "ok" : reply.getJSONObject("error").getString("code");
    }

    @Test public void switchesTracksSlavesAndVolumeWithTheirCodes() throws Exception {
        // Without playback, calls with valid options give no-playback, while missing or bad
        // options, such as a video slave, give bad-request.
        assertEquals("no-playback", code("tracks", null));
        assertEquals("bad-request", code("audioTrack", null));
        assertEquals("no-playback", code("audioTrack", o("id", 1)));
        assertEquals("no-playback", code("subtitleTrack", o("id", 1)));
        assertEquals("bad-request", code("addSlave", o("kind", "video", "url", "x")));
        assertEquals("no-playback", code("addSlave", o("kind", "audio", "url", "x")));
        assertEquals("bad-request", code("volume", null));
        assertEquals("no-playback", code("volume", o("percent", 50)));

        listen("playing");
        call("play", o("url", serve("/film", described(60000, VIDEO,
                "{\"type\":\"audio\",\"language\":\"en\",\"name\":\"English\"}",
                "{\"type\":\"audio\",\"language\":\"ru\",\"name\":\"Русский\"}",
                "{\"type\":\"subtitle\",\"language\":\"ru\"}"))));
        assertNotNull(event("playing", 3000));
        JSONObject tracks = call("tracks", null).getJSONObject("data");
        // The audio tracks come out with ids 1 and 2 and the first selected; the subtitle has id 3
        // and starts unselected.
        assertEquals("[{\"id\":1,\"name\":\"English\",\"language\":\"en\",\"selected\":true},"
                + "{\"id\":2,\"name\":\"Русский\",\"language\":\"ru\",\"selected\":false}]",
                tracks.getJSONArray("audio").toString());
        assertFalse(tracks.getJSONArray("subtitle").getJSONObject(0).getBoolean("selected"));
        assertEquals("ok", code("audioTrack", o("id", 2)));
        // Id 3 is the subtitle, so it is refused as an audio track; id 9 does not exist.
        assertEquals("track-refused", code("audioTrack", o("id", 3)));
        assertEquals("ok", code("subtitleTrack", o("id", 3)));
        assertEquals("track-refused", code("subtitleTrack", o("id", 9)));
        String srt = serve("/film.srt", "1\n00:00:01,000 --> 00:00:02,000\nПривет\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("ok", code("addSlave", o("kind", "subtitle", "url", srt, "select", true)));
        // A slave whose URL answers 404 is refused, as is a subtitle file added as audio.
        assertEquals("track-refused", code("addSlave", o("kind", "subtitle", "url", serve("/none.srt", null))));
        assertEquals("track-refused", code("addSlave", o("kind", "audio", "url", srt)));
        tracks = call("tracks", null).getJSONObject("data");
        assertTrue(tracks.getJSONArray("audio").getJSONObject(1).getBoolean("selected"));
        JSONArray subtitles = tracks.getJSONArray("subtitle");
        // The added slave takes its name from the URL's last path segment and is listed after the
        // described subtitle.
        assertEquals("film.srt", subtitles.getJSONObject(1).getString("name"));
        assertTrue(subtitles.getJSONObject(1).getBoolean("selected"));
        // 250 percent is accepted while the media has audio.
        assertEquals("ok", code("volume", o("percent", 250)));

        call("play", o("url", serve("/mute", described(60000, VIDEO))));
        assertNotNull(event("playing", 3000));
        // A media with no audio track refuses any volume.
        assertEquals("volume-refused", code("volume", o("percent", 100)));
    }

    @Test public void aMediaThatCannotBeReadRaisesErrorWithTheProbe() throws Exception {
        listen("error");
        call("play", o("url", serve("/noise", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13})));
        // bytes true means the probe read bytes that were not media; the 404 URL gives bytes
        // false.
        assertTrue(event("error", 3000).getBoolean("bytes"));
        call("playAudio", o("url", serve("/gone", null)));
        assertFalse(event("error", 3000).getBoolean("bytes"));
    }

    @Test public void posterIsAJpegAtTheVideoTracksSize() throws Exception {
        JSONObject shot = call("poster", o("url", serve("/clip", described(4000, VIDEO)))).getJSONObject("data");
        assertTrue(shot.optString("why"), shot.getBoolean("ok"));
        byte[] jpeg = Base64.decode(shot.getString("jpeg"), Base64.DEFAULT);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(64, frame.getWidth());
        assertEquals(48, frame.getHeight());
    }

    @Test public void posterRefusesWithItsReason() throws Exception {
        // A WAV has no video track, so no poster; a 404 gives a parse-failure reason.
        JSONObject audio = call("poster", o("url", serve("/song.wav", wav(500)))).getJSONObject("data");
        assertFalse(audio.getBoolean("ok"));
        assertTrue(audio.getString("why").startsWith("в записи нет дорожки кадра"));
        JSONObject broken = call("poster", o("url", serve("/gone", null))).getJSONObject("data");
        assertEquals("носитель не разобран: отказ разбора", broken.getString("why"));
    }

    @Test public void audioQueueWithoutTheServiceStalls() throws Exception {
        listen("ended", "advanced");
        call("playAudio", o("url", serve("/a.wav", wav(300))));
        // A playAudio with no queue ends with an empty event.
        assertEquals(0, event("ended", 3000).length());
        call("playAudio", o("url", serve("/b.wav", wav(300)), "queueChat", "c1", "queueFile", "f1"));
        JSONObject ended = event("ended", 3000);
        // With queue ids but no admitted service, the queue stalls with no_channel.
        assertEquals("stalled", ended.getString("queue"));
        assertEquals("no_channel", ended.getString("reason"));
    }

    @Test public void mediaSessionShowsHoldsAndCommands() throws Exception {
        listen("command");
        call("session", o("title", "Песня", "author", "Автор", "durationMs", 5000, "playing", true));
        host.idle(100);
        // MediaHost.shown reads back the session and its notice.
        JSONObject shown = com.garvora.chat.host.MediaHost.shown(host);
        assertTrue(shown.getBoolean("active"));
        assertEquals("Песня", shown.getString("title"));
        assertEquals("playing", shown.getString("state"));
        // While playing, the notice is ongoing and held by the service; pausing clears both below.
        assertTrue(shown.getJSONObject("notice").getBoolean("heldByService"));
        assertTrue(shown.getJSONObject("notice").getBoolean("ongoing"));

        String png = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAYAAAD0In+KAAAADklEQVR4nGP4z8DwHwQBEPgD/U6VwW8AAAAASUVORK5CYII=";
        // A data URL picture becomes the session artwork; its size is read back next.
        call("sessionArtwork", o("picture", "data:image/png;base64," + png));
        host.idle(100);
        assertEquals("1x1", com.garvora.chat.host.MediaHost.shown(host).getString("artwork"));
        // An icon replaces the picture, read back below as a 512 by 512 artwork.
        call("sessionArtwork", o("icon", "mic"));
        call("session", o("title", "Песня", "durationMs", 5000, "playing", false));
        host.idle(100);
        shown = com.garvora.chat.host.MediaHost.shown(host);
        assertEquals("512x512", shown.getString("artwork"));
        assertEquals("paused", shown.getString("state"));
        assertFalse(shown.getJSONObject("notice").getBoolean("heldByService"));
        assertFalse(shown.getJSONObject("notice").getBoolean("ongoing"));

        // Each media button sent as a host line returns as a command event with its name.
        for (String c : new String[] {"play", "pause", "stop", "next", "previous"}) {
            host.line("{\"host\":\"mediaCommand\",\"command\":\"" + c + "\"}");
            assertEquals(c, event("command", 1000).getString("command"));
        }
        host.line("{\"host\":\"mediaCommand\",\"command\":\"seek\",\"ms\":1500}");
        // seek carries its position as seekMs.
        assertEquals(1500, event("command", 1000).getLong("seekMs"));
        call("sessionClear", null);
        host.idle(100);
        assertFalse(com.garvora.chat.host.MediaHost.shown(host).getBoolean("active"));
    }

    @Test public void audioQueueAdvancesThroughTheNodeService() throws Exception {
        listen("ended", "advanced", "playing");
        // the page asks for the endpoint until the node is up
        long end = System.currentTimeMillis() + 30000;
        // The node is up once endpoint answers a url.
        while (!host.call("RekNode", "endpoint", null).getJSONObject("data").has("url")
                && System.currentTimeMillis() < end) {
            host.idle(200);
        }
        String key = host.call("RekNode", "serviceKey", null).getJSONObject("data").getString("key");
        host.node.control("/control/vouch", o("key", key), 5000);
        // The vouch then serviceVouched admit the service at the node.
        host.call("RekNode", "serviceVouched", null);
        // Host lines that wait at the node until admission lists a client, then until front has
        // been told.
        host.line("{\"host\":\"node\",\"path\":\"/control/admission\",\"until\":\"clients\",\"ms\":10000}");
        // the service's channel is up once it has told the node device.front
        host.line("{\"host\":\"node\",\"path\":\"/control/told\",\"until\":\"front\",\"ms\":10000}");
        host.node.control("/control/chat", o("id", "radio", "title", "Радио"), 5000);
        String wav = android.util.Base64.encodeToString(wav(300), android.util.Base64.NO_WRAP);
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            // Three copies of the same WAV named 0.wav to 2.wav; each answer gives the new file
            // id.
            ids[i] = host.node.control("/control/file", o("chat", "radio", "name", i + ".wav",
                    "mime", "audio/wav", "base64", wav), 5000).getString("file");
        }
        // The file after the first is the second, whose url is played with queueFile set to it.
        JSONObject first = host.node.queueNext("radio", ids[0], 5000);
        assertEquals(first.toString(), ids[1], first.optString("file"));

        call("playAudio", o("url", first.getString("url"), "queueChat", "radio", "queueFile", ids[1]));
        assertTrue(event("playing", 5000).getBoolean("playing"));
        // When the 300 ms clip ends, the service's queue moves on to the third file.
        JSONObject advanced = event("advanced", 5000);
        assertEquals(ids[2], advanced.getString("file"));
        assertEquals("2.wav", advanced.getString("name"));
        assertTrue(event("playing", 5000).getBoolean("playing"));
        // No file follows the third, so ended reports queue end.
        assertEquals("end", event("ended", 5000).getString("queue"));
    }
}
