/*
 * Exercises the RekNode plugin and RekNodeService end to end. HostSession sends plugin calls and
 * raw host lines, while host.node uses the running node's control paths to set its state and to
 * read what the service told it. Most tests wait for endpoint to stop answering starting, then
 * admit the service by vouching its key at the node and calling serviceVouched, and only then
 * check notices, network facts, wake holds or the file queue. Because the node and service run
 * alongside the test, checks poll with until or awaitNotice, pumping Android between tries for up
 * to NODE_MS.
 */
package com.garvora.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Binder;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.garvora.chat.host.HostSession;
import com.garvora.chat.host.NodeHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The node jobs through the bridge and Android, with the stand-in node (stubs/node) really running. */
@RunWith(RobolectricTestRunner.class)
public class RekNodeTest {
    /**
     * Upper bound, 30 seconds, for each control request and for every polling loop.
     */
    private static final long NODE_MS = 30_000;
    private final HostSession host = new HostSession(line -> { });

    @After public void finish() {
        host.finish();
    }

    private JSONObject node(String path, JSONObject body) throws Exception {
        return host.node.control(path, body, NODE_MS);
    }

    /**
     * Unlike Predicate, this test may throw checked exceptions, which the JSON getters need.
     */
    private interface Fits {
        boolean test(JSONObject answer) throws Exception;
    }

    /** Asks again, pumping Android, until the answer fits (the last answer either way). */
    private JSONObject until(Callable<JSONObject> ask, Fits fits) throws Exception {
        // The deadline is fixed before the first ask, so a slow ask counts against the same
        // window.
        long end = System.currentTimeMillis() + NODE_MS;
        JSONObject answer = ask.call();
        // When time runs out the last answer is still returned, so the caller's assertion shows
        // what was seen.
        while (!fits.test(answer) && System.currentTimeMillis() < end) {
            host.idle(100);
            answer = ask.call();
        }
        return answer;
    }

    private JSONObject endpoint() throws Exception {
        // While the service comes up endpoint reports reason starting; a url or any other reason
        // ends the wait.
        return until(() -> host.call("RekNode", "endpoint", null).getJSONObject("data"),
                d -> !"starting".equals(d.optString("reason")));
    }

    private JSONObject told() throws Exception {
        return node("/control/told", null);
    }

    private static Object last(JSONArray list) {
        // Null for an empty list, so a comparison with Boolean.FALSE or TRUE fails until something
        // has been told.
        return list.length() == 0 ? null : list.opt(list.length() - 1);
    }

    /** The page vouches for the service key at the node and tells the service; answers the client id. */
    private String admit() throws Exception {
        // The node must be up before the vouch is sent to it.
        endpoint();
        JSONObject key = host.call("RekNode", "serviceKey", null).getJSONObject("data");
        node("/control/vouch", new JSONObject().put("key", key.getString("key")));
        assertTrue(host.call("RekNode", "serviceVouched", null).getBoolean("success"));
        // Admission is polled because it may not show right after serviceVouched; the first client
        // must be the service key's id.
        JSONObject admission = until(() -> node("/control/admission", null),
                a -> a.getJSONArray("clients").length() > 0);
        assertEquals(key.getString("id"), admission.getJSONArray("clients").get(0));
        return key.getString("id");
    }

    private String nodeNotice() {
        return noticeText(RekNodeService.NOTIFICATION_ID);
    }

    private String noticeText(int id) {
        // Renders the notification with this id as channel id, a colon and its text, e.g. node:
        // followed by the text; null when none is active.
        for (StatusBarNotification n : host.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (n.getId() == id) {
                return n.getNotification().getChannelId() + ": "
                        + n.getNotification().extras.getCharSequence("android.text");
            }
        }
        return null;
    }

    private String awaitNotice(int id, String text) {
        long end = System.currentTimeMillis() + NODE_MS;
        while (!text.equals(noticeText(id)) && System.currentTimeMillis() < end) host.idle(50);
        return noticeText(id);
    }

    @Test public void endpointAnswersTheRunningNodesFacade() throws Exception {
        String url = endpoint().getString("url");
        assertEquals(host.node.base().replace("http://", "ws://") + "/facade", url);
    }

    @Test public void endpointWithoutBinary() throws Exception {
        // Removing the binary from the native library folder makes endpoint report no-binary
        // instead of a url.
        new File(host.app.getApplicationInfo().nativeLibraryDir, NodeHost.BINARY).delete();
        assertEquals("no-binary", endpoint().getString("reason"));
    }

    @Test public void endpointStartingWhenTheServiceDoesNotAnswer() throws Exception {
        Intent intent = new Intent(host.app, RekNodeService.class);
        // Binding to RekNodeService now yields a bare Binder, so the service never answers the
        // plugin.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), new Binder());
        // Sent as a raw bridge line so waitMs can be 300; the reply is picked up by callbackId e.
        host.line("{\"pluginId\":\"RekNode\",\"methodName\":\"endpoint\",\"callbackId\":\"e\",\"waitMs\":300}");
        assertNull(host.awaitReply("e", 0));
        // Advancing the main looper 2 seconds passes the 300 ms wait, so the plugin gives up and
        // answers starting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("starting", host.awaitReply("e", 1000).getJSONObject("data").getString("reason"));
    }

    @Test public void vouchedServiceIsAdmittedAtOnce() throws Exception {
        endpoint();
        // Before the vouch the node refuses the service's key with unknown_client and admits no
        // client.
        JSONObject refused = until(() -> node("/control/admission", null),
                a -> a.getJSONArray("refused").length() > 0);
        String id = host.call("RekNode", "serviceKey", null).getJSONObject("data").getString("id");
        assertEquals(new JSONObject().put("id", id).put("code", "unknown_client").toString(),
                refused.getJSONArray("refused").get(0).toString());
        assertEquals(0, refused.getJSONArray("clients").length());
        admit();
    }

    @Test public void frontAndBackReachTheNode() throws Exception {
        admit();
        host.line("{\"host\":\"background\"}");
        // front is the list of values told so far; its last entry is the current state.
        assertEquals(false, last(until(this::told, t -> Boolean.FALSE.equals(last(t.getJSONArray("front"))))
                .getJSONArray("front")));
        host.line("{\"host\":\"foreground\"}");
        assertEquals(true, last(until(this::told, t -> Boolean.TRUE.equals(last(t.getJSONArray("front"))))
                .getJSONArray("front")));
    }

    @Test public void nodeProcessArgumentsFactsAndNotice() throws Exception {
        host.call("RekNode", "endpoint", null);
        // This first notice appears once endpoint starts the service, before admission.
        assertEquals("node: Узел поднимается", awaitNotice(RekNodeService.NOTIFICATION_ID, "node: Узел поднимается"));
        admit();
        JSONObject told = told();
        // The node gets data under files/node, listen on loopback port 0, the remembered site,
        // then the shell, media socket and client flags, in this exact order.
        assertEquals(new JSONArray().put("-data").put(new File(host.app.getFilesDir(), "node").getAbsolutePath())
                .put("-listen").put("127.0.0.1:0").put("-site").put("http://127.0.0.1:8080").put("-shell-stdin")
                .put("-media-socket").put("@rek.media").put("-client").put("android").toString(),
                told.getJSONArray("args").toString());
        assertTrue(told.getJSONObject("interfaces").getJSONArray("interfaces").toString().contains("\"lo\""));
        // A network change with other DNS servers: the facts are written again.
        ConnectivityManager network = host.app.getSystemService(ConnectivityManager.class);
        LinkProperties props = new LinkProperties();
        props.addDnsServer(InetAddress.getByName("127.0.0.1"));
        // One DNS server is set on the active network and handed to every registered callback, as
        // on a network change.
        shadowOf(network).setLinkProperties(network.getActiveNetwork(), props);
        for (ConnectivityManager.NetworkCallback watch : shadowOf(network).getNetworkCallbacks()) {
            watch.onLinkPropertiesChanged(network.getActiveNetwork(), props);
        }
        // interfaceLines 2 means the facts were written again after the change, with only the
        // server just set.
        assertEquals("[\"127.0.0.1\"]", until(this::told, t -> t.getInt("interfaceLines") == 2)
                .getJSONObject("interfaces").getJSONArray("dns").toString());
        String open = "node: Принимает сообщения, пока приложение свёрнуто";
        assertEquals(open, awaitNotice(RekNodeService.NOTIFICATION_ID, open));
        // Sealing the vault at the node switches the service's notice to the locked text.
        node("/control/vault", new JSONObject().put("state", "sealed"));
        String locked = "node: Узел заперт: откройте приложение";
        assertEquals(locked, awaitNotice(RekNodeService.NOTIFICATION_ID, locked));
        // A new session: the device key enrolled on admission unseals the node without the person.
        host.call("RekNode", "serviceVouched", null);
        assertEquals(open, awaitNotice(RekNodeService.NOTIFICATION_ID, open));
    }

    @Test public void relaunchedNodeIsToldTheNetwork() throws Exception {
        String first = endpoint().getString("url");
        // Each node launch writes the facts once.
        assertTrue(until(this::told, t -> t.getInt("interfaceLines") == 1).getInt("interfaceLines") == 1);
        host.line("{\"host\":\"killNode\"}");
        // Waits until endpoint answers a url other than the first, i.e. the relaunched node.
        until(this::endpoint, d -> !first.equals(d.optString("url")));
        // The new node must get its own first facts write, with lo, instead of continuing the old
        // count.
        assertTrue(until(this::told, t -> t.getInt("interfaceLines") == 1).getJSONObject("interfaces")
                .getJSONArray("interfaces").toString().contains("\"lo\""));
    }

    @Test public void vouchingAgainOnAnOpenChannelWatchesTheFreshOne() throws Exception {
        admit();
        // A direct chat and a group: the directMessages setting below silences only the direct
        // one.
        node("/control/chat", new JSONObject().put("id", "anna").put("title", "Анна").put("kind", "direct"));
        node("/control/chat", new JSONObject().put("id", "team").put("title", "Команда").put("kind", "group"));
        host.line("{\"host\":\"background\"}");
        String open = "node: Принимает сообщения, пока приложение свёрнуто";
        assertEquals(open, awaitNotice(RekNodeService.NOTIFICATION_ID, open));
        // A second vouch while the channel is open; the notices after it can only come through the
        // fresh channel.
        host.call("RekNode", "serviceVouched", null);
        host.idle(1000);
        assertEquals(open, awaitNotice(RekNodeService.NOTIFICATION_ID, open));
        host.idle(500);
        node("/control/settings", new JSONObject().put("notifications", new JSONObject().put("directMessages", false)));
        post("anna", "личное", false);
        post("team", "раз", false);
        // Message notices use the chat id's hashCode as notification id.
        assertEquals("messages: раз", awaitNotice("team".hashCode(), "messages: раз"));
        assertNull(noticeText("anna".hashCode()));
        host.line("{\"host\":\"call\",\"chat\":\"anna\",\"do\":\"ring\",\"callerName\":\"Анна\"}");
        String ring = RekIncomingCallNotice.CHANNEL + ": Звонок REK";
        // The ring uses RekIncomingCallNotice's own id for the chat, apart from its message
        // notice.
        assertEquals(ring, awaitNotice(RekIncomingCallNotice.id("anna"), ring));
    }

    @Test public void messageNoticesFollowTheRules() throws Exception {
        admit();
        node("/control/chat", new JSONObject().put("id", "anna").put("title", "Анна").put("kind", "direct"));
        node("/control/chat", new JSONObject().put("id", "team").put("title", "Команда").put("kind", "group"));
        node("/control/chat", new JSONObject().put("id", "quiet").put("kind", "group")
                .put("muted", System.currentTimeMillis() + 3_600_000));
        host.line("{\"host\":\"background\"}");
        int anna = "anna".hashCode();
        int team = "team".hashCode();
        post("anna", "привет", false);
        assertEquals("messages: привет", awaitNotice(anna, "messages: привет"));
        // Own message, muted chat: nothing; a later message elsewhere shows they were seen.
        post("anna", "моё", true);
        post("quiet", "тихо", false);
        post("team", "раз", false);
        assertEquals("messages: раз", awaitNotice(team, "messages: раз"));
        // anna still shows the earlier text, so the own message replaced nothing.
        assertEquals("messages: привет", noticeText(anna));
        assertNull(noticeText("quiet".hashCode()));
        node("/control/settings", new JSONObject().put("notifications", new JSONObject().put("sounds", false)));
        post("team", "два", false);
        // sounds false moves notices to the messages_silent channel.
        assertEquals("messages_silent: два", awaitNotice(team, "messages_silent: два"));
        node("/control/settings", new JSONObject().put("notifications", new JSONObject().put("directMessages", false)));
        post("anna", "личное", false);
        post("team", "три", false);
        assertEquals("messages: три", awaitNotice(team, "messages: три"));
        assertEquals("messages: привет", noticeText(anna));
        // The person looking: no notice.
        host.line("{\"host\":\"foreground\"}");
        post("team", "четыре", false);
        // Gives a notice, if one were made, a second to appear.
        host.idle(1000);
        assertEquals("messages: три", noticeText(team));
    }

    private void post(String chat, String text, boolean self) throws Exception {
        node("/control/post", new JSONObject().put("chat", chat).put("text", text).put("self", self));
    }

    private static Object field(Object of, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    @Test public void screenOffHoldsTheProcessorAsTheNodeAsksCapped() throws Exception {
        admit();
        // The node asks for a 900-second hold, far past MAX_HOLD_MS, so the release below shows
        // the cap.
        node("/control/hold", new JSONObject().put("ms", 900_000));
        host.line("{\"host\":\"screen\",\"on\":false}");
        // awake lists the screen states told to the node; any entry with on false passes.
        Fits off = t -> t.getJSONArray("awake").toString().contains("\"on\":false");
        assertTrue(off.test(until(this::told, off)));
        Object service = host.service(new Intent(host.app, RekNodeService.class)).get();
        PowerManager.WakeLock hold = (PowerManager.WakeLock) field(field(service, "screenWatcher"), "hold");
        long end = System.currentTimeMillis() + NODE_MS;
        while (shadowOf(hold).getTimesHeld() < 2 && System.currentTimeMillis() < end) host.idle(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RekScreenWatch.BRIDGE_MS + 1000));
        assertTrue(hold.isHeld());
        // MAX_HOLD_MS more ends the hold even though the node asked for longer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RekScreenWatch.MAX_HOLD_MS));
        assertFalse(hold.isHeld());
        host.line("{\"host\":\"screen\",\"on\":true}");
        // Only the last entry counts, since an earlier entry already holds on false.
        Fits on = t -> last(t.getJSONArray("awake")).toString().contains("\"on\":true");
        assertTrue(on.test(until(this::told, on)));
    }

    @Test public void queueAnswersTheNextFileAsABytesUrl() throws Exception {
        // Before admission there is no service channel, so the node answers no_channel.
        assertEquals("no_channel", host.node.queueNext("anna", "one", 5000).getString("error"));
        admit();
        addFile("one", "audio/mpeg", "first song");
        addFile("two", "audio/mpeg", "second song");
        addFile("cover", "image/png", "png");
        addFile("three", "audio/ogg", "third song");
        // The next file after one is two, with a url that serves its bytes.
        JSONObject next = host.node.queueNext("anna", "one", NODE_MS);
        assertEquals("two", next.getString("file"));
        assertEquals("two.bin", next.getString("name"));
        assertEquals("audio/mpeg", next.getString("mime"));
        assertEquals("second song", new String(bytesOf(next.getString("url")), "UTF-8"));
        // cover is an image, so the queue skips it: after two comes three.
        assertEquals("three", host.node.queueNext("anna", "two", NODE_MS).getString("file"));
        // After the last audio file the answer is end true; an unknown file gives no_file and an
        // empty chat bad_request.
        assertTrue(host.node.queueNext("anna", "three", NODE_MS).getBoolean("end"));
        assertEquals("no_file", host.node.queueNext("anna", "gone", NODE_MS).getString("error"));
        assertEquals("bad_request", host.node.queueNext("", "one", NODE_MS).getString("error"));
    }

    private void addFile(String id, String mime, String text) throws Exception {
        // Every file goes in chat anna; name is the id plus .bin, which the queue answer echoes.
        node("/control/file", new JSONObject().put("chat", "anna").put("id", id).put("name", id + ".bin")
                .put("mime", mime).put("text", text));
    }

    private static byte[] bytesOf(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test public void bootStartsTheNodeWithTheRememberedSite() throws Exception {
        // The site is stored under EXTRA_SITE in rek-node preferences, which a boot start uses.
        host.app.getSharedPreferences("rek-node", 0).edit().putString(RekNodeService.EXTRA_SITE, "http://127.0.0.1:9")
                .commit();
        host.line("{\"host\":\"broadcast\",\"action\":\"android.intent.action.BOOT_COMPLETED\"}");
        host.idle(200);
        JSONArray args = told().getJSONArray("args");
        // JSONArray.toString escapes slashes, hence the backslashes in the expected text.
        assertTrue(args.toString().contains("\"-site\",\"http:\\/\\/127.0.0.1:9\""));
        JSONObject caps = host.call("RekCalls", "capabilities", null);
        // RekCalls then reports the boot start as worked.
        assertEquals("worked", caps.getJSONObject("data").getString("autostart"));
    }
}
