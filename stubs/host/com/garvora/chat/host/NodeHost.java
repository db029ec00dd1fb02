/*
 * Host session part for the node (issue 5): puts the stand-in node (stubs/node) into nativeLibraryDir
 * as an executable librek-noded.so launcher, passes requests to the node's HTTP control, and plays
 * what the person and Android do around the node service (app to the background and back, screen off
 * and on, broadcasts, the player asking the service for the next queue file, notifications shown).
 */
package com.garvora.chat.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.garvora.chat.android.UnixLocalServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class NodeHost {
    public static final String BINARY = "librek-noded.so";
    private final HostSession host;
    private final Set<String> printedNotices = new HashSet<>();

    NodeHost(HostSession host) {
        this.host = host;
    }

    /** Writes the launcher into a fresh directory and makes it the app's nativeLibraryDir. */
    static void install(Application app) {
        try {
            File lib = Files.createTempDirectory("rek-lib").toFile();
            lib.deleteOnExit();
            String classpath = new File("target/test-classes").getAbsolutePath() + ":"
                    + new File("target/classes").getAbsolutePath() + ":"
                    + new String(Files.readAllBytes(new File("target/test.classpath").toPath()),
                            StandardCharsets.UTF_8).trim();
            File binary = new File(lib, BINARY);
            Files.write(binary.toPath(), ("#!/bin/sh\n# Stand-in node (stubs/node), put here by the host session.\n"
                    + "exec '" + System.getProperty("java.home") + "/bin/java' -XX:TieredStopAtLevel=1 -Xmx128m"
                    + " -Drek.local.dir='" + UnixLocalServerSocket.dir() + "'"
                    + " -cp '" + classpath + "' com.garvora.chat.node.Node \"$@\"\n").getBytes(StandardCharsets.UTF_8));
            binary.setExecutable(true);
            binary.deleteOnExit();
            app.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
        } catch (Exception e) {
            throw new IllegalStateException("node launcher not installed", e);
        }
    }

    /**
     * Android creates a service that is bound with BIND_AUTO_CREATE: binding RekNodeService before anything
     * started it gets a binder that creates the service (HostSession.service) when the connection is made.
     */
    static void bindOnDemand(HostSession host) {
        Intent intent = new Intent().setComponent(new ComponentName(host.app, "com.garvora.chat.RekNodeService"));
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                new Binder() {
                    @Override public IInterface queryLocalInterface(String descriptor) {
                        return host.service(intent).get().onBind(intent).queryLocalInterface(descriptor);
                    }
                });
    }

    /** The node's HTTP base, once it has started (it writes it under its data dir). */
    public String base() {
        File endpoint = new File(host.app.getFilesDir(), "node/endpoint");
        try {
            return endpoint.exists() ? new String(Files.readAllBytes(endpoint.toPath()), StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A request to the node's control (body null: GET); waits up to ms for the node to be up. */
    public JSONObject control(String path, JSONObject body, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (base() == null && System.currentTimeMillis() < end) host.idle(50);
        if (base() == null) throw new IllegalStateException("the node is not up");
        HttpURLConnection http = (HttpURLConnection) new URL(base() + path).openConnection();
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = http.getResponseCode();
        InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
        return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).put("status", status);
    }

    static byte[] readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * {"host":"node","path":"/control/...","body":{...}[,"until":"field"]}: a body string "$reply:method.field"
     * is that field of the latest reply to that bridge method (e.g. the key serviceKey gave); with "until" the
     * request is repeated until that field of the reply is a non-empty array, an object or true.
     */
    void line(JSONObject line) throws Exception {
        JSONObject body = line.optJSONObject("body");
        if (body != null) {
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String value = body.optString(key, "");
                if (value.startsWith("$reply:")) body.put(key, fromReply(value.substring("$reply:".length())));
            }
        }
        String until = line.optString("until", "");
        long end = System.currentTimeMillis() + line.optLong("ms", HostSession.REPLY_MS);
        JSONObject reply;
        while (true) {
            reply = control(line.getString("path"), body, line.optLong("ms", HostSession.REPLY_MS));
            Object field = reply.opt(until);
            if (until.isEmpty() || Boolean.TRUE.equals(field)
                    || (field instanceof JSONArray && ((JSONArray) field).length() > 0) || field instanceof JSONObject
                    || System.currentTimeMillis() >= end) break;
            host.idle(100);
        }
        host.print(new JSONObject().put("node", line.getString("path")).put("reply", reply));
    }

    private Object fromReply(String what) {
        String method = what.substring(0, what.indexOf('.'));
        for (int i = host.seen.size() - 1; i >= 0; i--) {
            JSONObject seen = host.seen.get(i);
            JSONObject data = seen.optJSONObject("data");
            if (method.equals(seen.optString("methodName")) && data != null) {
                return data.opt(what.substring(method.length() + 1));
            }
        }
        throw new IllegalArgumentException("no reply to " + method + " yet");
    }

    /**
     * {"host":"killNode"}: the app's node process is killed by its pid (SIGKILL), as Android's low-memory killer
     * does; prints the pid. Its address file goes with it, so control waits for the next node's.
     */
    void kill() throws Exception {
        String data = new File(host.app.getFilesDir(), "node").getAbsolutePath();
        for (ProcessHandle node : (Iterable<ProcessHandle>) ProcessHandle.current().children()::iterator) {
            // Info.commandLine() stops at 4096 bytes, before -data: the whole one is in /proc.
            if (!new String(Files.readAllBytes(new File("/proc/" + node.pid() + "/cmdline").toPath()),
                    StandardCharsets.UTF_8).contains(data)) continue;
            node.destroyForcibly();
            node.onExit().get();
            new File(data, "endpoint").delete();
            host.print(new JSONObject().put("killed", node.pid()));
        }
    }

    /** The person leaves the app (HOME) or comes back to it. */
    void front(boolean on) {
        if (on) {
            host.activity.restart().start().resume();
        } else {
            host.activity.pause().stop();
        }
        host.pump();
    }

    /** The screen goes off or on, with the broadcast Android sends. */
    void screen(boolean on) {
        shadowOf(host.app.getSystemService(PowerManager.class)).setIsInteractive(on);
        broadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    /** A broadcast as Android delivers it (to registered and manifest receivers). */
    void broadcast(Intent intent) {
        host.app.sendBroadcast(intent);
        host.pump();
    }

    static Intent intentOf(JSONObject line) {
        Intent intent = new Intent(line.optString("action"));
        JSONObject extras = line.optJSONObject("extras");
        for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, extras.optString(key));
        }
        if (line.has("component")) intent.setComponent(ComponentName.unflattenFromString(line.optString("component")));
        return intent;
    }

    /** The player asks the node service for the file after {chat, file} (MSG_QUEUE_NEXT = 5, answer 6). */
    public JSONObject queueNext(String chat, String file, long ms) throws Exception {
        Intent intent = new Intent().setComponent(new ComponentName(host.app, "com.garvora.chat.RekNodeService"));
        Messenger service = new Messenger(host.service(intent).get().onBind(intent));
        JSONObject[] answer = new JSONObject[1];
        Message ask = Message.obtain(null, 5);
        Bundle data = new Bundle();
        data.putString("chat", chat);
        data.putString("file", file);
        ask.setData(data);
        ask.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
                JSONObject out = new JSONObject();
                for (String key : msg.getData().keySet()) {
                    try {
                        out.put(key, msg.getData().get(key));
                    } catch (Exception ignored) {
                    }
                }
                answer[0] = out;
            }
        });
        service.send(ask);
        long end = System.currentTimeMillis() + ms;
        while (answer[0] == null && System.currentTimeMillis() < end) host.idle(20);
        return answer[0];
    }

    /** {"host":"queue","chat","file"}: prints the service's answer and what its url gives (up to 200 bytes). */
    void queueLine(JSONObject line) throws Exception {
        JSONObject answer = queueNext(line.getString("chat"), line.getString("file"), line.optLong("ms", HostSession.REPLY_MS));
        JSONObject out = new JSONObject().put("queue", answer == null ? JSONObject.NULL : answer);
        if (answer != null && answer.has("url")) {
            byte[] bytes = readAll(new URL(answer.getString("url")).openStream());
            out.put("bytes", bytes.length).put("text", new String(bytes, 0, Math.min(bytes.length, 200), StandardCharsets.UTF_8));
        }
        host.print(out);
    }

    /** Notifications shown since the last call (all with all = true) on channels named from channel, one JSON each. */
    public JSONArray notifications(boolean all, String channel) throws Exception {
        JSONArray out = new JSONArray();
        for (StatusBarNotification shown : host.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = shown.getNotification();
            JSONObject json = new JSONObject().put("id", shown.getId()).put("channel", n.getChannelId())
                    .put("title", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    .put("text", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            if (!n.getChannelId().startsWith(channel)) continue;
            if (printedNotices.add(json.toString()) || all) out.put(json);
        }
        return out;
    }
}
