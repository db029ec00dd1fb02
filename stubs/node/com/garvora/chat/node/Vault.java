/*
 * Stand-in node (librek-noded.so): the vault and who may come in. Clients are known by the id of a
 * service key the page vouched for (RekClientName rule); the vault is "unsealed" or "sealed" (a node
 * restarted with a device key enrolled starts sealed and asks that device for an automatic unseal:
 * session.open's device.epk, answered by vault.unseal with the wrapping key RekDeviceKey derives).
 */
package com.garvora.chat.node;

import java.security.KeyPair;
import java.util.Base64;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Vault implements NodePart {
    static final String WRAP_INFO = "rek-seal/1 device";

    private Node node;
    private String state;
    /** The ephemeral key offered to each connection for an automatic unseal. */
    private final Map<Facade, KeyPair> offered = new WeakHashMap<>();
    /** Refused session.open attempts: {id, code}. */
    private final JSONArray refused = new JSONArray();

    @Override public void attach(Node node) {
        this.node = node;
        state = device() == null ? "unsealed" : "sealed";
        node.views.put("vault", args -> new JSONObject().put("state", state));
        node.commands.put("vault.unseal", this::unseal);
        node.commands.put("access.device", (from, args) -> {
            node.section("vault").put("device", args.getString("key"));
            node.changed();
            return new JSONObject().put("enrolled", true);
        });
        node.control.put("vouch", body -> {
            String key = body.getString("key");
            Crypto.ofSpki(key);
            String id = Crypto.clientId(key);
            JSONObject vouched = node.section("vault").optJSONObject("vouched");
            if (vouched == null) node.section("vault").put("vouched", vouched = new JSONObject());
            vouched.put(id, key);
            node.changed();
            return new JSONObject().put("id", id);
        });
        node.control.put("admission", body -> {
            JSONArray clients = new JSONArray();
            for (Facade session : node.sessions) clients.put(session.clientId);
            return new JSONObject().put("clients", clients).put("refused", refused);
        });
        node.control.put("vault", body -> {
            String to = body.getString("state");
            if (!"sealed".equals(to) && !"unsealed".equals(to)) throw new Node.NodeError("bad_state", to);
            state = to;
            node.changed();
            return new JSONObject().put("state", state);
        });
    }

    void refused(String id, String code) throws Exception {
        refused.put(new JSONObject().put("id", id).put("code", code));
    }

    String state() {
        return state;
    }

    private String device() {
        return node.section("vault").optString("device", null);
    }

    /** The vouched key of a client id, or null. */
    String vouched(String id) {
        JSONObject vouched = node.section("vault").optJSONObject("vouched");
        return vouched == null || id.isEmpty() ? null : vouched.optString(id, null);
    }

    /** session.open's result.device for a connection: enrolled, and epk when an automatic unseal is wanted. */
    JSONObject deviceFor(Facade session) throws Exception {
        JSONObject device = new JSONObject().put("enrolled", device() != null);
        if (device() != null && !"unsealed".equals(state)) {
            KeyPair epk = Crypto.ephemeral();
            offered.put(session, epk);
            device.put("epk", Base64.getEncoder().encodeToString(Crypto.point(epk.getPublic())));
        }
        return device;
    }

    private JSONObject unseal(Facade from, JSONObject args) throws Exception {
        KeyPair epk = offered.remove(from);
        if (epk == null || device() == null) throw new Node.NodeError("no_challenge", "no unseal was offered");
        byte[] wrap = Crypto.hkdf(Crypto.agree(epk.getPrivate(), Crypto.ofSpki(device())), WRAP_INFO);
        if (!Base64.getEncoder().encodeToString(wrap).equals(args.optString("key"))) {
            throw new Node.NodeError("bad_key", "the device key does not open this vault");
        }
        state = "unsealed";
        node.changed();
        return new JSONObject().put("state", state);
    }
}
