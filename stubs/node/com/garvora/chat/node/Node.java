/*
 * Stand-in for the node binary librek-noded.so, an outside server program that is not part of this
 * app (RekNodeService runs it from nativeLibraryDir). Written from its callers: RekNodeProcess (arguments,
 * the REK-FACADE line, REK-IFACES lines on stdin), RekMirrorProtocol / RekFacadeSession / RekMirrorSocket
 * (the facade: hello, session.open, sealed frames, views and commands), RekCallDriver (views),
 * RekQueueAsk (queue.next, file.open, the bytes route) and RekScreenWatch (device.awake).
 * It keeps its state under -data (state.json, files/) and does the work on it; the page and the peers
 * of a run are played through its HTTP control on the same port.
 *
 * Run: librek-noded.so -data DIR -listen 127.0.0.1:0 [-site S] [-dns A,B] -shell-stdin ...
 * Prints "REK-FACADE ws://127.0.0.1:<port>/facade" and writes "http://127.0.0.1:<port>" to DIR/endpoint;
 * ends when its standard input closes.
 *
 * Routes (one port):
 *   GET  /facade                         WebSocket: the facade (Facade.java)
 *   GET  /file/<chat>/<file>?t=<token>   a file's bytes, only with the token file.open gave (ChatFiles.java)
 * Control (JSON body in, JSON out; error {"error": code} with status 400):
 *   POST /control/vouch    {key}                       vouch for a service key (SPKI, Base64) -> {id}   (Vault)
 *   GET  /control/admission                            admitted clients of open sessions, refused attempts {id, code} (Vault)
 *   POST /control/vault    {state: sealed|unsealed}    lock or unlock the vault as the person's password does (Vault)
 *   POST /control/chat     {id, title?, kind?, muted?} create or change a chat                        (Chats)
 *   POST /control/post     {chat, text, self?, author?} a message in a chat (self: the person themself) -> {ts} (Chats)
 *   POST /control/settings {name: value, ...}          account settings "set:<name>" of the storage chat (Chats)
 *   POST /control/file     {chat, name, mime, text|base64, id?} add a file to a chat -> {file}          (ChatFiles)
 *   POST /control/call     {chat, phase, ...}          the call view of a chat (phase idle ends it)   (Calls)
 *   POST /control/hold     {ms}                        how long to be kept awake with the screen off  (Device)
 *   GET  /control/told                                 what the node was told: args, interfaces, front, awake (Device)
 *
 * Extending: a part (NodePart) registers views, commands, control routes and HTTP routes on the node; add
 * a new part to PARTS below.
 */
package com.garvora.chat.node;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class Node {
    static final String FACADE_PATH = "/facade";

    /** The node's parts; a new part is added here. */
    static List<NodePart> parts() {
        return List.of(new Vault(), new Chats(), new ChatFiles(), new Device(), new Calls(), new CallActions());
    }

    /** A view: its state for the watch's arguments, or null while it has none to give. */
    public interface View {
        JSONObject state(JSONObject args) throws Exception;
    }

    /** A command: its result, or a NodeError. */
    public interface Command {
        JSONObject run(Facade from, JSONObject args) throws Exception;
    }

    /** A control route: body in, reply out. */
    public interface Control {
        JSONObject handle(JSONObject body) throws Exception;
    }

    /** An HTTP route by path prefix. */
    public interface Route {
        MockResponse serve(RecordedRequest request) throws Exception;
    }

    /** A refusal with a code, answered as {err, code, message}. */
    public static final class NodeError extends Exception {
        final String code;

        public NodeError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    final List<String> args;
    final File data;
    private final JSONObject state;
    final Map<String, View> views = new LinkedHashMap<>();
    final Map<String, Command> commands = new LinkedHashMap<>();
    final Map<String, Control> control = new LinkedHashMap<>();
    final Map<String, Route> routes = new LinkedHashMap<>();
    final List<Facade> sessions = new CopyOnWriteArrayList<>();
    final Map<Class<?>, NodePart> byType = new LinkedHashMap<>();

    Node(List<String> args, File data) throws Exception {
        this.args = args;
        this.data = data;
        File saved = new File(data, "state.json");
        state = saved.exists()
                ? new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8))
                : new JSONObject();
        for (NodePart part : parts()) {
            byType.put(part.getClass(), part);
            part.attach(this);
        }
    }

    /** Another part of this node. */
    <T extends NodePart> T part(Class<T> type) {
        return type.cast(byType.get(type));
    }

    /** A part's own section of the saved state. */
    synchronized JSONObject section(String name) {
        JSONObject s = state.optJSONObject(name);
        if (s == null) {
            s = new JSONObject();
            try {
                state.put(name, s);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return s;
    }

    /** State changed: saved, and every watch whose view changed is sent again. */
    synchronized void changed() {
        try {
            File tmp = new File(data, "state.json.tmp");
            Files.write(tmp.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(data, "state.json").toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            System.out.println("node: state not saved: " + e);
        }
        for (Facade session : sessions) session.refresh();
    }

    static String arg(List<String> args, String name, String otherwise) {
        int at = args.indexOf(name);
        return at >= 0 && at + 1 < args.size() ? args.get(at + 1) : otherwise;
    }

    private MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath() == null ? "/" : request.getPath();
        try {
            if (path.equals(FACADE_PATH)) {
                return new MockResponse().withWebSocketUpgrade(new Facade(this));
            }
            if (path.startsWith("/control/")) {
                Control c = control.get(path.substring("/control/".length()).split("\\?")[0]);
                if (c == null) return json(404, new JSONObject().put("error", "no_route"));
                String text = request.getBody().readUtf8();
                JSONObject reply;
                synchronized (this) {
                    reply = c.handle(text.isEmpty() ? new JSONObject() : new JSONObject(text));
                }
                return json(200, reply);
            }
            for (Map.Entry<String, Route> route : routes.entrySet()) {
                if (path.startsWith(route.getKey())) return route.getValue().serve(request);
            }
            return json(404, new JSONObject().put("error", "no_route"));
        } catch (NodeError e) {
            return json(400, errorOf(e));
        } catch (Exception e) {
            return json(500, new JSONObject(Map.of("error", "internal", "message", String.valueOf(e))));
        }
    }

    static JSONObject errorOf(NodeError e) {
        return new JSONObject(Map.of("error", e.code, "message", String.valueOf(e.getMessage())));
    }

    static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    public static void main(String[] argv) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(argv));
        File data = new File(arg(args, "-data", "node-data"));
        if (!data.isDirectory() && !data.mkdirs()) throw new IllegalStateException("no data dir " + data);
        String[] listen = arg(args, "-listen", "127.0.0.1:0").split(":");
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        Node node = new Node(args, data);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return node.dispatch(request);
            }
        });
        server.start(InetAddress.getByName(listen[0]), Integer.parseInt(listen[1]));
        String base = "http://" + listen[0] + ":" + server.getPort();
        // Written whole, then moved into place, so a reader never sees it half-written.
        File endpoint = new File(data, "endpoint");
        File written = new File(data, "endpoint.tmp");
        Files.write(written.toPath(), base.getBytes(StandardCharsets.UTF_8));
        Files.move(written.toPath(), endpoint.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        System.out.println("REK-FACADE ws://" + listen[0] + ":" + server.getPort() + FACADE_PATH);
        System.out.flush();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                node.part(Device.class).stdin(line);
            }
        }
        server.shutdown();
        System.exit(0);
    }
}
