/*
 * Stand-in node (librek-noded.so): one connection to the facade, as RekMirrorProtocol speaks it.
 * The node greets with hello {state, kex {alg ECDH-P256-AESGCM, key}}; the client answers session.open
 * {key, proof} with the proof sealed; from the reply on every frame is {"enc": ...} both ways, each
 * direction with its own key (HKDF labels "rek-mirror/1 c2n" / "n2c") and frame counter.
 * Frames: {"watch": name, "tag": t, ...} -> {"view": t, "state": {...}} now and whenever it changes;
 * {"do": op, "tag": t, ...} -> {"ok": t, "result": {...}} or {"err": t, "code", "message"}.
 */
package com.garvora.chat.node;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

public final class Facade extends WebSocketListener {
    static final String ALG = "ECDH-P256-AESGCM";
    static final String CLIENT_SIGN_LABEL = "rek-mirror/1 client";

    private final Node node;
    private WebSocket socket;
    private KeyPair ours;
    private byte[] toClient;
    private byte[] fromClient;
    private long sendSeq;
    private long recvSeq;
    /** The admitted client's id; null until session.open is accepted. */
    String clientId;

    private static final class Watch {
        final String name;
        final JSONObject args;
        String last;

        Watch(String name, JSONObject args) {
            this.name = name;
            this.args = args;
        }
    }

    private final Map<Integer, Watch> watches = new LinkedHashMap<>();

    Facade(Node node) {
        this.node = node;
    }

    @Override public void onOpen(WebSocket webSocket, Response response) {
        synchronized (node) {
            socket = webSocket;
            try {
                ours = Crypto.ephemeral();
                webSocket.send(new JSONObject().put("hello", new JSONObject()
                        .put("state", node.part(Vault.class).state())
                        .put("kex", new JSONObject().put("alg", ALG)
                                .put("key", Base64.getEncoder().encodeToString(Crypto.point(ours.getPublic())))))
                        .toString());
            } catch (Exception e) {
                webSocket.close(1011, "no hello: " + e);
            }
        }
    }

    @Override public void onMessage(WebSocket webSocket, String text) {
        synchronized (node) {
            try {
                JSONObject msg = new JSONObject(text);
                if (toClient == null) {
                    sessionOpen(msg);
                    return;
                }
                String enc = msg.optString("enc", "");
                if (enc.isEmpty()) {
                    webSocket.close(1002, "open frame on a sealed channel");
                    return;
                }
                msg = new JSONObject(new String(Crypto.open(fromClient, recvSeq, enc), StandardCharsets.UTF_8));
                recvSeq++;
                frame(msg);
            } catch (Exception e) {
                webSocket.close(1002, "bad frame: " + e);
            }
        }
    }

    @Override public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
        node.sessions.remove(this);
    }

    @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        node.sessions.remove(this);
    }

    /** session.open: keys from both halves, the proof opened, the client known and its signature checked. */
    private void sessionOpen(JSONObject msg) throws Exception {
        if (!"session.open".equals(msg.optString("do"))) {
            socket.close(1002, "session.open first");
            return;
        }
        int tag = msg.optInt("tag");
        byte[] theirs = Base64.getDecoder().decode(msg.getString("key"));
        byte[] secret = Crypto.agree(ours.getPrivate(), Crypto.ofPoint(theirs, ours));
        fromClient = Crypto.hkdf(secret, "rek-mirror/1 c2n");
        toClient = Crypto.hkdf(secret, "rek-mirror/1 n2c");
        JSONObject proof = new JSONObject(new String(
                Crypto.open(fromClient, recvSeq++, msg.getString("proof")), StandardCharsets.UTF_8));
        String id = proof.optString("id", "");
        String key = node.part(Vault.class).vouched(id);
        if (key == null) {
            refuseClient(tag, id, "unknown_client", "no service key vouched for " + id);
            return;
        }
        if (!Crypto.verify(key, proof.optString("sig", ""), CLIENT_SIGN_LABEL.getBytes(StandardCharsets.UTF_8),
                Crypto.point(ours.getPublic()), theirs)) {
            refuseClient(tag, id, "bad_signature", "the proof is not signed by the vouched key of " + id);
            return;
        }
        clientId = id;
        node.sessions.add(this);
        send(new JSONObject().put("ok", tag)
                .put("result", new JSONObject().put("device", node.part(Vault.class).deviceFor(this))));
    }

    private void refuseClient(int tag, String id, String code, String message) throws Exception {
        node.part(Vault.class).refused(id, code);
        refuse(tag, code, message);
    }

    private void refuse(int tag, String code, String message) throws Exception {
        send(new JSONObject().put("err", tag).put("code", code).put("message", message));
    }

    private void frame(JSONObject msg) throws Exception {
        int tag = msg.optInt("tag");
        if (msg.has("watch")) {
            String name = msg.getString("watch");
            if (!node.views.containsKey(name)) {
                refuse(tag, "unknown_view", name);
                return;
            }
            watches.put(tag, new Watch(name, msg));
            refresh();
            return;
        }
        String op = msg.optString("do", "");
        Node.Command command = node.commands.get(op);
        if (command == null) {
            refuse(tag, "unknown_command", op);
            return;
        }
        if (!op.startsWith("vault.") && !"unsealed".equals(node.part(Vault.class).state())) {
            refuse(tag, "sealed", "the vault is locked");
            return;
        }
        try {
            JSONObject result = command.run(this, msg);
            send(new JSONObject().put("ok", tag).put("result", result == null ? new JSONObject() : result));
        } catch (Node.NodeError e) {
            refuse(tag, e.code, e.getMessage());
        }
    }

    /** Sends each watched view whose state differs from the last one sent. */
    void refresh() {
        for (Iterator<Map.Entry<Integer, Watch>> it = watches.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Watch> entry = it.next();
            Watch watch = entry.getValue();
            try {
                JSONObject state = node.views.get(watch.name).state(watch.args);
                if (state == null || state.toString().equals(watch.last)) continue;
                watch.last = state.toString();
                send(new JSONObject().put("view", entry.getKey()).put("state", state));
            } catch (Exception e) {
                System.out.println("node: view " + watch.name + " failed: " + e);
            }
        }
    }

    /** A frame to the client, sealed. */
    void send(JSONObject frame) throws Exception {
        socket.send(new JSONObject().put("enc",
                Crypto.seal(toClient, sendSeq++, frame.toString().getBytes(StandardCharsets.UTF_8))).toString());
    }
}
