/*
 * Drives the "RekCalls" plugin and the call handling of RekNodeService under Robolectric:
 * capabilities and the microphone permission, the speaker, ringtone storage, settings-page
 * fallbacks, the unix media socket and calls signalled by the node. Host lines carrying a "host"
 * key stand in for the person or the system, such as permission answers, notice buttons, telecom
 * actions and peer signals. The call tests need admitted() to run first, so that the service is
 * vouched for and the chat "anna" exists, and they poll with until(), which idles the host between
 * checks. Playback and telecom state are read from CallsHost's static lastPlayer, playedBytes and
 * connections().
 */
package com.garvora.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.util.Base64;

import com.garvora.chat.android.UnixLocalServerSocket;
import com.garvora.chat.host.CallsHost;
import com.garvora.chat.host.HostSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final HostSession host = new HostSession(line -> { });

    @After public void finish() {
        host.finish();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return host.call("RekCalls", method, options);
    }

    /**
     * With no permission granted yet, capabilities reports telecom present, no fallback, no
     * microphone and SDK level 35.
     */
    @Test public void microphoneAskedOfThePersonAndCapabilitiesTold() throws Exception {
        JSONObject caps = call("capabilities", null).getJSONObject("data");
        assertTrue(caps.getBoolean("telecom"));
        assertEquals("", caps.getString("fallback"));
        assertFalse(caps.getBoolean("microphone"));
        assertEquals(35, caps.getInt("sdk"));

        // The false pass leaves the microphone ungranted and the true pass grants it, which is why
        // capabilities reports the microphone afterwards.
        for (boolean grant : new boolean[] {false, true}) {
            JSONObject ask = new JSONObject().put("pluginId", "RekCalls")
                    .put("methodName", "requestMicrophone").put("options", new JSONObject())
                    .put("waitMs", 0).put("callbackId", "ask." + grant);
            host.line(ask.toString());
            // With waitMs 0, no reply may come within 200 ms: the call waits on the permission
            // dialog until the "permission" host line answers it.
            assertEquals(null, host.awaitReply(ask.getString("callbackId"), 200));
            host.line(new JSONObject().put("host", "permission").put("grant", grant).toString());
            JSONObject reply = host.awaitReply(ask.getString("callbackId"), 2000);
            assertEquals(grant, reply.getJSONObject("data").getBoolean("granted"));
        }
        assertTrue(call("capabilities", null).getJSONObject("data").getBoolean("microphone"));
        // Already granted: answered without a dialog.
        assertTrue(call("requestMicrophone", null).getJSONObject("data").getBoolean("granted"));
    }

    @Test public void speakerTurnsOnAndOff() throws Exception {
        assertTrue(call("setSpeaker", new JSONObject().put("on", true))
                .getJSONObject("data").getBoolean("on"));
        assertFalse(call("setSpeaker", new JSONObject().put("on", false))
                .getJSONObject("data").getBoolean("on"));
    }

    @Test public void ringtoneStoredAndRemoved() throws Exception {
        byte[] sound = "RIFF....WAVEfmt ".getBytes(StandardCharsets.US_ASCII);
        assertTrue(call("setRingtone", new JSONObject()
                .put("data", Base64.encodeToString(sound, Base64.NO_WRAP))).getBoolean("success"));
        // The ringtone is kept as filesDir/ringtone.wav holding exactly the decoded bytes.
        File stored = new File(host.app.getFilesDir(), "ringtone.wav");
        assertEquals(sound.length, stored.length());
        // Data that is not Base64 is refused.
        assertFalse(call("setRingtone", new JSONObject().put("data", "*not base64*"))
                .getBoolean("success"));
        // Empty data succeeds and deletes the stored ringtone.
        assertTrue(call("setRingtone", new JSONObject().put("data", "")).getBoolean("success"));
        assertFalse(stored.exists());
    }

    @Test public void settingsPagesTriedInTurn() throws Exception {
        // With activity checking on, starting an intent that no activity resolves fails, so
        // openSettings must fall through to a page that exists; only the app-details screen for
        // "package" URIs is registered at first.
        shadowOf(host.app).checkActivities(true);
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        ComponentName details = new ComponentName("com.android.settings", "AppDetails");
        pm.addActivityIfNotPresent(details);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        pm.addIntentFilterForActivity(details, filter);
        ComponentName vivo = new ComponentName("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");

        // Without the vendor activity, "autostart" falls back to the app-details page.
        assertTrue(call("openSettings", new JSONObject().put("which", "autostart")).getBoolean("success"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                lastStarted().getAction());
        // Once the vendor's background-start screen exists, "autostart" opens it in preference.
        pm.addActivityIfNotPresent(vivo);
        assertTrue(call("openSettings", new JSONObject().put("which", "autostart")).getBoolean("success"));
        assertEquals(vivo, lastStarted().getComponent());
        // "overlay" also lands on the app-details page here.
        assertTrue(call("openSettings", new JSONObject().put("which", "overlay")).getBoolean("success"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                lastStarted().getAction());
    }

    /**
     * The newest intent the host saw started.
     */
    private Intent lastStarted() {
        return host.started.get(host.started.size() - 1);
    }

    /** The node's side of the media socket: frames are length, kind, body. */
    private static final class MediaPeer {
        final SocketChannel socket;
        final List<byte[]> audio = new ArrayList<>();

        /**
         * Connects to the unix socket at UnixLocalServerSocket.path("rek.media"), so the node
         * service must already be started.
         */
        MediaPeer() throws Exception {
            socket = SocketChannel.open(StandardProtocolFamily.UNIX);
            socket.connect(UnixDomainSocketAddress.of(UnixLocalServerSocket.path("rek.media")));
        }

        /**
         * The length field counts the kind byte plus the body: a 10-byte body gives a 15-byte
         * buffer whose length field is 11. The buffer is flipped before writing, and the write
         * loops because a channel may write only part of it.
         */
        void send(int kind, byte[] body) throws Exception {
            ByteBuffer frame = ByteBuffer.allocate(5 + body.length).putInt(1 + body.length)
                    .put((byte) kind).put(body);
            frame.flip();
            while (frame.hasRemaining()) socket.write(frame);
        }

        JSONObject ask(String json) throws Exception {
            send(1, json.getBytes(StandardCharsets.UTF_8));
            return control();
        }

        /**
         * Reads exactly n bytes, looping over short reads; end of stream throws.
         */
        ByteBuffer read(int n) throws Exception {
            ByteBuffer b = ByteBuffer.allocate(n);
            while (b.hasRemaining()) if (socket.read(b) < 0) throw new IllegalStateException("closed");
            return b.flip();
        }

        /** The next control frame; audio frames on the way are kept. */
        JSONObject control() throws Exception {
            while (true) {
                // The length includes the kind byte, so the payload is len - 1 bytes; kind 1 is a
                // JSON control reply, and any other kind is kept in order in audio.
                int len = read(4).getInt();
                ByteBuffer body = read(len);
                byte kind = body.get();
                byte[] rest = new byte[len - 1];
                body.get(rest);
                if (kind == 1) return new JSONObject(new String(rest, StandardCharsets.UTF_8));
                audio.add(rest);
            }
        }
    }

    @Test public void callAudioFlowsBothWaysOverTheMediaSocket() throws Exception {
        host.service(new Intent(host.app, RekNodeService.class)).startCommand(0, 1);
        MediaPeer node = new MediaPeer();
        // On connect, the service speaks first with "hello", listing its codecs with "pcmu" first.
        JSONObject hello = node.control();
        assertEquals("hello", hello.getString("op"));
        assertEquals("pcmu", hello.getJSONArray("codecs").getString(0));

        // Stream 1 opens for capture in pcmu and stream 2 for playback with the default codec; a
        // second capture open is "busy", opus is refused as "codec", an unknown op gets
        // "unknown-op", gain on an unopened stream gets "device", and gain 1.5 on stream 1
        // succeeds.
        assertEquals("ok", node.ask("{\"op\":\"capture.open\",\"stream\":1,\"codec\":\"pcmu\"}").getString("op"));
        assertEquals("ok", node.ask("{\"op\":\"playback.open\",\"stream\":2}").getString("op"));
        assertEquals("busy", node.ask("{\"op\":\"capture.open\",\"stream\":1}").getString("code"));
        assertEquals("codec", node.ask("{\"op\":\"playback.open\",\"stream\":3,\"codec\":\"opus\"}")
                .getString("code"));
        assertEquals("unknown-op", node.ask("{\"op\":\"dance\"}").getString("code"));
        assertEquals("device", node.ask("{\"op\":\"gain\",\"stream\":9,\"gain\":2}").getString("code"));
        assertEquals("ok", node.ask("{\"op\":\"gain\",\"stream\":1,\"gain\":1.5}").getString("op"));
        // Audio captured so far is dropped, so the index used below counts from here.
        node.audio.clear();
        JSONObject devices = node.ask("{\"op\":\"devices\"}");
        assertEquals(1, devices.getJSONArray("in").length());
        assertEquals(1, devices.getJSONArray("out").length());

        // Peer's voice: 160 μ-law samples of a tone (0x80 and 0x7f are the loudest).
        byte[] voice = new byte[160];
        for (int i = 0; i < voice.length; i++) voice[i] = (byte) (i % 2 == 0 ? 0x80 : 0x7f);
        // The audio body is a 4-byte stream id (2, the playback stream) followed by the 160
        // samples, sent as kind 2.
        ByteBuffer frame = ByteBuffer.allocate(4 + voice.length).putInt(2).put(voice);
        node.send(2, frame.array());
        long end = System.currentTimeMillis() + 3000;
        while (node.audio.size() < 5 && System.currentTimeMillis() < end) node.ask("{\"op\":\"stats\"}");
        JSONObject stats = node.ask("{\"op\":\"stats\"}").getJSONObject("stats");
        assertEquals(1, stats.getInt("played"));
        // 160 μ-law samples decode to 160 16-bit PCM samples, the 320 bytes counted by
        // playedBytes.
        assertEquals(320, CallsHost.playedBytes);
        assertTrue(stats.getInt("captured") >= 5);
        // The microphone's tone (level 0.5 × gain 1.5) comes back as μ-law.
        assertTrue(stats.getDouble("levelCapture") > 0.4);
        byte[] heard = node.audio.get(4);
        // A captured frame is the 4-byte stream id 1 plus 160 μ-law bytes, 164 in all.
        assertEquals(1, ByteBuffer.wrap(heard).getInt());
        assertEquals(164, heard.length);

        assertEquals("ok", node.ask("{\"op\":\"bye\"}").getString("op"));
        node.socket.close();
    }

    @Test public void serviceStoppedMidCallClosesTheMicrophone() throws Exception {
        List<AudioRecord> records = new CopyOnWriteArrayList<>();
        // Each AudioRecord created is recorded, and its source fills every read after 20 ms so
        // that capture keeps running; an interrupted read returns 0.
        ShadowAudioRecord.setSourceProvider(record -> {
            records.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override public int readInShortArray(short[] into, int offset, int size, boolean blocking) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    return size;
                }
            };
        });
        ServiceController<? extends Service> service = host.service(new Intent(host.app, RekNodeService.class));
        service.startCommand(0, 1);
        MediaPeer node = new MediaPeer();
        node.control();
        assertEquals("ok", node.ask("{\"op\":\"capture.open\",\"stream\":1}").getString("op"));
        // Waits until the service has actually created a recorder.
        assertTrue(until(() -> !records.isEmpty(), 2000));
        // Destroying the service mid-capture must release the recorder, leaving it uninitialized.
        service.destroy();
        assertEquals(AudioRecord.STATE_UNINITIALIZED, records.get(0).getState());
        node.socket.close();
    }

    private JSONObject node(String path, JSONObject body) throws Exception {
        // Sends a control request to the node at the given path with a 20 s timeout, using an
        // empty body when none is given.
        return host.node.control(path, body == null ? new JSONObject() : body, 20_000);
    }

    /**
     * Checks done every 50 ms of host idling, which lets queued work run, and gives false once ms
     * have passed without success.
     */
    private boolean until(Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) return false;
            host.idle(50);
        }
        return true;
    }

    /** The node service starts, the page vouches for it, the node admits it; a chat "anna". */
    private void admitted(boolean muted) throws Exception {
        // Starting the endpoint makes the service try to join; the node refuses it until it is
        // vouched for with the service key, after which it shows as a client. The chat "anna" is
        // then created, muted for one hour when muted is true.
        host.call("RekNode", "endpoint", null);
        assertTrue(until(() -> node("/control/admission", null).getJSONArray("refused").length() > 0, 30_000));
        String key = host.call("RekNode", "serviceKey", null).getJSONObject("data").getString("key");
        node("/control/vouch", new JSONObject().put("key", key));
        host.call("RekNode", "serviceVouched", null);
        assertTrue(until(() -> node("/control/admission", null).getJSONArray("clients").length() > 0, 10_000));
        node("/control/chat", new JSONObject().put("id", "anna").put("title", "Анна")
                .put("muted", muted ? System.currentTimeMillis() + 3_600_000 : 0));
        host.idle(500);
    }

    private void peer(String what) throws Exception {
        // A call signal from the peer in chat "anna": "ring", "ring_out" or "end".
        host.line(new JSONObject().put("host", "call").put("chat", "anna").put("do", what)
                .put("callerName", "Анна").toString());
    }

    /**
     * Joins what the service told the node about the call, space-separated, with ":on" where an
     * "on" value is present, for example "call.decline call.accept call.mute:true".
     */
    private String told() throws Exception {
        JSONArray told = node("/control/calls", null).getJSONArray("told");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < told.length(); i++) {
            out.append(told.getJSONObject(i).getString("do"))
                    .append(told.getJSONObject(i).has("on") ? ":" + told.getJSONObject(i).get("on") : "").append(' ');
        }
        return out.toString().trim();
    }

    private Notification notice() {
        // The active notification whose id is RekIncomingCallNotice.id("anna"), or null.
        for (StatusBarNotification shown : host.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (shown.getId() == RekIncomingCallNotice.id("anna")) return shown.getNotification();
        }
        return null;
    }

    private AudioManager serviceAudio() {
        // The running service's AudioManager, whose mode shows whether a call holds the audio.
        return host.service(new Intent(host.app, RekNodeService.class)).get().getSystemService(AudioManager.class);
    }

    @Test public void incomingCallRingsIsAnsweredFromTheNoticeAndSpeaks() throws Exception {
        admitted(false);
        peer("ring");
        assertTrue(until(() -> notice() != null, 5000));
        // An incoming ring shows the notice with "answer" as its first action, plays the default
        // ringtone and registers one incoming telecom call.
        assertEquals("Ответить", String.valueOf(notice().actions[0].title));
        assertEquals(ShadowMediaPlayer.State.STARTED, CallsHost.lastPlayer.getState());
        assertEquals(DataSource.toDataSource(host.app, Settings.System.DEFAULT_RINGTONE_URI),
                CallsHost.lastPlayer.getDataSource());
        assertEquals(1, shadowOf(host.app.getSystemService(TelecomManager.class)).getAllIncomingCalls().size());

        // Answering from the notice tells the node "call.accept", removes the notice, ends the
        // ringtone player and puts audio in communication mode.
        host.line("{\"host\":\"notice\",\"chat\":\"anna\",\"button\":\"answer\"}");
        assertTrue(until(() -> told().equals("call.accept"), 5000));
        assertEquals(null, notice());
        assertEquals(ShadowMediaPlayer.State.END, CallsHost.lastPlayer.getState());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, serviceAudio().getMode());
        // Media must flow both ways: more than five frames played by the service and more than
        // five heard by the node.
        assertTrue(until(() -> {
            JSONObject media = node("/control/calls", null).getJSONObject("media").optJSONObject("anna");
            return media != null && media.optJSONObject("stats") != null
                    && media.getJSONObject("stats").getInt("played") > 5 && media.getInt("heard") > 5;
        }, 10_000));
        assertTrue(CallsHost.playedBytes > 0);

        // Hanging up through telecom tells the node "call.leave" and returns audio to normal mode.
        host.line("{\"host\":\"telecom\",\"chat\":\"anna\",\"do\":\"hangup\"}");
        assertTrue(until(() -> told().endsWith("call.leave"), 5000));
        assertEquals(AudioManager.MODE_NORMAL, serviceAudio().getMode());
    }

    @Test public void telecomRejectsAnswersAndMutesAndTheNodeEndsTheCall() throws Exception {
        // A stored ringtone makes the ring play that file in place of the system default.
        call("setRingtone", new JSONObject().put("data", Base64.encodeToString(new byte[] {1, 2}, Base64.NO_WRAP)));
        admitted(false);
        peer("ring");
        assertTrue(until(() -> CallsHost.connections().containsKey("anna"), 5000));
        assertEquals(DataSource.toDataSource(host.app, Uri.fromFile(new File(host.app.getFilesDir(), "ringtone.wav"))),
                CallsHost.lastPlayer.getDataSource());
        // Rejecting through telecom tells the node "call.decline", drops the connection and leaves
        // no notice.
        host.line("{\"host\":\"telecom\",\"chat\":\"anna\",\"do\":\"reject\"}");
        assertTrue(until(() -> told().equals("call.decline"), 5000));
        assertFalse(CallsHost.connections().containsKey("anna"));
        assertEquals(null, notice());

        peer("ring");
        assertTrue(until(() -> CallsHost.connections().containsKey("anna"), 5000));
        host.line("{\"host\":\"telecom\",\"chat\":\"anna\",\"do\":\"answer\"}");
        host.line("{\"host\":\"telecom\",\"chat\":\"anna\",\"do\":\"mute\"}");
        // told() accumulates over the test, so the earlier decline stays ahead of the new accept
        // and mute.
        assertTrue(until(() -> told().equals("call.decline call.accept call.mute:true"), 5000));
        peer("end");
        assertTrue(until(() -> !CallsHost.connections().containsKey("anna"), 5000));
        assertEquals(AudioManager.MODE_NORMAL, serviceAudio().getMode());
    }

    @Test public void mutedChatRingsSilentlyWithOwnNoticeLateAndOutgoingGoesThroughTelecom() throws Exception {
        admitted(true);
        TelecomManager telecom = host.app.getSystemService(TelecomManager.class);
        // In MANUAL mode telecom does not take the call on its own, so the system shows nothing.
        shadowOf(telecom).setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
        peer("ring");
        assertTrue(until(() -> shadowOf(telecom).getAllIncomingCalls().size() == 1, 5000));
        // A muted chat rings without a ringtone player and with no notice at first.
        assertEquals(null, CallsHost.lastPlayer);
        assertEquals(null, notice());
        // The system did not show the call in time: the app's own notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Отклонить", String.valueOf(notice().actions[1].title));
        host.line("{\"host\":\"notice\",\"chat\":\"anna\",\"button\":\"decline\"}");
        assertTrue(until(() -> told().equals("call.decline"), 5000));
        // Rung again, shown late, silent still; the peer gives up and the own notice goes with it.
        peer("ring");
        assertTrue(until(() -> shadowOf(telecom).getAllIncomingCalls().size() == 2, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(notice() != null);
        peer("end");
        assertTrue(until(() -> notice() == null, 5000));

        // With telecom allowing every call, "ring_out" is placed as an outgoing call whose
        // connection is active at once.
        shadowOf(telecom).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        peer("ring_out");
        assertTrue(until(() -> CallsHost.connections().containsKey("anna"), 5000));
        assertEquals(1, shadowOf(telecom).getAllOutgoingCalls().size());
        assertEquals(Connection.STATE_ACTIVE, CallsHost.connections().get("anna").getState());
        peer("end");
        assertTrue(until(() -> !CallsHost.connections().containsKey("anna"), 5000));
    }
}
