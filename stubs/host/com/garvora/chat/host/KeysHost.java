/*
 * Host session part: the node's side of the device wrap, with the stand-in node's own keys
 * (stubs/node Crypto). The node makes an ephemeral P-256 key, the page hands its point to
 * RekDevice.deviceWrap, and the node derives the same wrapping key from ECDH with the device's
 * public key and HKDF-SHA-256 (empty salt, info "rek-seal/1 device").
 */
package com.garvora.chat.host;

import android.util.Base64;

import com.garvora.chat.node.Crypto;

import org.json.JSONObject;

import java.security.KeyPair;

public final class KeysHost {
    private KeysHost() {}

    /** {"host":"nodeWrap"}: asks deviceWrap with a fresh ephemeral key and checks the answer. */
    public static JSONObject nodeWrap(HostSession host) throws Exception {
        KeyPair ephemeral = Crypto.ephemeral();
        String epk = Base64.encodeToString(Crypto.point(ephemeral.getPublic()), Base64.NO_WRAP);
        JSONObject wrap = host.call("RekDevice", "deviceWrap", new JSONObject().put("epk", epk));
        JSONObject device = host.call("RekDevice", "deviceKey", null);
        JSONObject out = new JSONObject().put("host", "nodeWrap").put("epk", epk);
        if (wrap == null || !wrap.optBoolean("success") || device == null || !device.optBoolean("success")) {
            return out.put("same", false);
        }
        byte[] secret = Crypto.agree(ephemeral.getPrivate(),
                Crypto.ofSpki(device.getJSONObject("data").getString("publicKey")));
        String nodeKey = Base64.encodeToString(Crypto.hkdf(secret, "rek-seal/1 device"), Base64.NO_WRAP);
        return out.put("nodeKey", nodeKey)
                .put("same", nodeKey.equals(wrap.getJSONObject("data").getString("key")));
    }
}
