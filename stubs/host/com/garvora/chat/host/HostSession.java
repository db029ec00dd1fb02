/*
 * The host session: plays, under Robolectric, the parts of Android that Robolectric leaves out and
 * the page's part. It starts the real MainActivity, posts bridge messages through Capacitor's own
 * androidBridge handler, prints every reply and event the bridge sends to the WebView (one JSON
 * line each), starts and binds the services the app asks Android for, and idles the main looper.
 *
 * Session lines: {"pluginId","methodName","options"[,"callbackId"]} is a bridge call;
 * {"host": "..."} is something the person or Android does (see hostLine).
 */
package com.garvora.chat.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.garvora.chat.MainActivity;
import com.garvora.chat.keystore.AndroidKeyStoreProvider;
import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class HostSession {
    /** How long a bridge call waits for its reply before the session goes on. */
    public static final long REPLY_MS = 5000;
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final Application app = RuntimeEnvironment.getApplication();
    private final Consumer<String> printer;
    /** Every reply and event seen so far, in order. */
    public final List<JSONObject> seen = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public ActivityController<MainActivity> activity;
    private MessageHandler bridge;
    private int calls;
    private int startIds;
    /** Activities the app started, oldest first (see printStartedActivities). */
    public final List<Intent> started = new ArrayList<>();
    private final FilesHost files;
    /** The stand-in node's side of the session (NodeHost). */
    public final NodeHost node = new NodeHost(this);

    public HostSession(Consumer<String> printer) {
        this.printer = printer;
        AndroidKeyStoreProvider.install();
        RecordingWebView.SCRIPTS.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        files = new FilesHost(this);
        NodeHost.install(app);
        NodeHost.bindOnDemand(this);
        CallsHost.setUp(this);
    }

    /** Starts MainActivity as the launcher does, or with the given intent. */
    public HostSession launch(Intent intent) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setClass(app, MainActivity.class);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        WebView webView = activity.get().getBridge().getWebView();
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        CallsHost.devices(activity.get());
        pump();
        return this;
    }

    public MainActivity activity() {
        if (activity == null) launch(null);
        return activity.get();
    }

    /** One session line: a bridge call or a host line. */
    public void line(String text) throws Exception {
        text = text.trim();
        if (text.isEmpty() || text.startsWith("#")) return;
        JSONObject line = new JSONObject(text);
        if (line.has("host")) {
            hostLine(line);
        } else {
            fromHost(line.optJSONObject("options"));
            post(line);
            awaitReply(line.getString("callbackId"), line.optLong("waitMs", REPLY_MS));
        }
    }

    /** What the person or Android does. */
    void hostLine(JSONObject line) throws Exception {
        String what = line.getString("host");
        switch (what) {
            case "wait":
                idle(line.optLong("ms", 500));
                break;
            case "node":
                node.line(line);
                break;
            case "killNode":
                node.kill();
                break;
            case "background":
            case "foreground":
                node.front("foreground".equals(what));
                break;
            case "screen":
                node.screen(line.getBoolean("on"));
                break;
            case "broadcast":
                node.broadcast(NodeHost.intentOf(line));
                break;
            case "queue":
                node.queueLine(line);
                break;
            case "notifications":
                idle(line.optLong("ms", 0));
                JSONArray shown = node.notifications(line.optBoolean("all"), line.optString("channel"));
                for (int i = 0; i < shown.length(); i++) print(new JSONObject().put("notification", shown.get(i)));
                break;
            case "nodeWrap":
                printer.accept(KeysHost.nodeWrap(this).toString());
                break;
            case "file":
                files.file(line);
                break;
            case "pick":
                files.pick(line);
                break;
            case "share":
                files.share(line);
                break;
            case "mediaSession":
                idle(line.optLong("ms", 100));
                print(new JSONObject().put("mediaSession", MediaHost.shown(this)));
                break;
            case "mediaCommand":
                MediaHost.command(line.getString("command"), line.optLong("ms"));
                idle(line.optLong("wait", 200));
                break;
            case "permission":
                CallsHost.permission(this, line);
                break;
            case "microphone":
                CallsHost.microphone(line);
                break;
            case "notice":
                CallsHost.notice(this, line);
                break;
            case "telecom":
                CallsHost.telecom(this, line);
                break;
            case "call":
                CallsHost.call(this, line);
                break;
            default:
                throw new IllegalArgumentException("unknown host line: " + what);
        }
    }

    /** Prints a host line's own output (one JSON line). */
    public void print(JSONObject line) {
        printedHost.add(line);
        printer.accept(line.toString());
    }

    /** Host lines' own output so far, in order. */
    private final List<JSONObject> printedHost = new ArrayList<>();

    /**
     * An option "$host:key.field…" of a bridge call becomes that field of the latest host output with
     * that key, e.g. "$host:queue.url" the url the "queue" host line printed.
     */
    private void fromHost(JSONObject options) throws JSONException {
        JSONArray names = options == null ? null : options.names();
        for (int n = 0; names != null && n < names.length(); n++) {
            String key = names.getString(n);
            String value = options.optString(key, "");
            if (!value.startsWith("$host:")) continue;
            String[] path = value.substring("$host:".length()).split("\\.");
            for (int i = printedHost.size() - 1; i >= 0; i--) {
                Object at = printedHost.get(i).opt(path[0]);
                for (int j = 1; at instanceof JSONObject && j < path.length; j++) at = ((JSONObject) at).opt(path[j]);
                if (at != null && !(at instanceof JSONObject)) {
                    options.put(key, at);
                    break;
                }
            }
        }
    }

    /** A bridge call as the page makes it; answers its reply (null when none came in time). */
    public JSONObject call(String plugin, String method, JSONObject options) throws JSONException {
        JSONObject message = new JSONObject().put("pluginId", plugin).put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        post(message);
        return awaitReply(message.getString("callbackId"), REPLY_MS);
    }

    /** The page listens for a plugin event; its events then come with callbackId "on:<event>". */
    public void listen(String plugin, String event) throws JSONException {
        post(new JSONObject().put("pluginId", plugin).put("methodName", "addListener")
                .put("callbackId", "on:" + event)
                .put("options", new JSONObject().put("eventName", event)));
        pump();
    }

    private void post(JSONObject message) throws JSONException {
        activity();
        if (!message.has("callbackId")) {
            String method = message.getString("methodName");
            message.put("callbackId", "addListener".equals(method)
                    ? "on:" + message.getJSONObject("options").getString("eventName")
                    : message.getString("pluginId") + "." + method + "." + (++calls));
        }
        bridge.postMessage(message.toString());
    }

    public JSONObject awaitReply(String callbackId, long ms) {
        return await(m -> callbackId.equals(m.optString("callbackId")), ms);
    }

    /** The next event of that name raised after the call (listen first). */
    public JSONObject awaitEvent(String event, long ms) {
        int from = seen.size();
        return await(m -> seen.indexOf(m) >= from && ("on:" + event).equals(m.optString("callbackId")), ms);
    }

    /** Idles until a reply or event matches, or the time is up (null then). */
    public JSONObject await(Predicate<JSONObject> match, long ms) {
        long end = System.currentTimeMillis() + ms;
        int checked = 0;
        while (true) {
            pump();
            for (; checked < seen.size(); checked++) {
                if (match.test(seen.get(checked))) return seen.get(checked);
            }
            if (System.currentTimeMillis() >= end) return null;
            sleep(10);
        }
    }

    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            pump();
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** One turn of Android: services asked for are started, the main looper runs, output is printed. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        startServices();
        CallsHost.pump();
        shadowOf(Looper.getMainLooper()).idle();
        printStartedActivities();
        for (String script; (script = RecordingWebView.SCRIPTS.poll()) != null; ) {
            if (!script.startsWith(FROM_NATIVE)) continue;
            String json = script.substring(FROM_NATIVE.length(), script.length() - 1);
            try {
                JSONObject message = new JSONObject(json);
                seen.add(message);
                printer.accept(message.toString());
            } catch (JSONException e) {
                printer.accept(json);
            }
        }
    }

    /** Prints each activity the app started as {"activity": uri} (with "stream" when it carries one). */
    public void printStartedActivities() {
        List<Intent> batch = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            batch.add(0, intent);
        }
        for (Intent intent : batch) {
            started.add(intent);
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            Uri stream = (inner != null ? inner : intent).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            try {
                JSONObject line = new JSONObject().put("activity", intent.toUri(0));
                if (inner != null) line.put("intent", inner.toUri(0));
                if (stream != null) line.put("stream", stream.toString());
                seen.add(line);
                printer.accept(line.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Android's part of startService / startForegroundService: create once, then onStartCommand. */
    @SuppressWarnings("unchecked")
    private void startServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service(intent).withIntent(intent).startCommand(0, ++startIds);
        }
        // stopService: Android destroys the service (none of the app's stopped services is bound)
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> stopped;
            synchronized (this) {
                stopped = services.remove(intent.getComponent().getClassName());
            }
            if (stopped != null) stopped.destroy();
        }
    }

    /** The created service of that class, null when none runs. */
    public synchronized Service running(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        return controller == null ? null : controller.get();
    }

    /** The running service for the intent's component, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    public synchronized ServiceController<? extends Service> service(Intent intent) {
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> type =
                        (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(type, intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Known before onCreate: create() idles the main looper, where a binding may ask for it.
            services.put(component.getClassName(), controller);
            controller.create();
            shadowOf(app).setComponentNameAndServiceForBindService(component,
                    controller.get().onBind(intent));
        }
        return controller;
    }

    public void finish() {
        idle(100);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        if (activity != null) activity.pause().stop().destroy();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
