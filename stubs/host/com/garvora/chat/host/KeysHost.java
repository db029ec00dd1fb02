/*
 * Host session part: the node's side of the device wrap. The node makes an ephemeral P-256 key,
 * the page hands its point to RekDevice.deviceWrap, and the node derives the same wrapping key
 * from ECDH with the device's public key and HKDF-SHA-256 (empty salt, info "rek-seal/1 device").
 */
package com.garvora.chat.host;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class KeysHost {
    private KeysHost() {}

    /** {"host":"nodeWrap"}: asks deviceWrap with a fresh ephemeral key and checks the answer. */
    static JSONObject nodeWrap(HostSession host) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ephemeral = gen.generateKeyPair();
        String epk = point((ECPublicKey) ephemeral.getPublic());
        JSONObject wrap = host.call("RekDevice", "deviceWrap", new JSONObject().put("epk", epk));
        JSONObject device = host.call("RekDevice", "deviceKey", null);
        JSONObject out = new JSONObject().put("host", "nodeWrap").put("epk", epk);
        if (wrap == null || !wrap.optBoolean("success") || device == null || !device.optBoolean("success")) {
            return out.put("same", false);
        }
        PublicKey devicePublic = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                Base64.decode(device.getJSONObject("data").getString("publicKey"), Base64.NO_WRAP)));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(ephemeral.getPrivate());
        agreement.doPhase(devicePublic, true);
        byte[] prk = hmac(new byte[32], agreement.generateSecret());
        byte[] key = hmac(prk, "rek-seal/1 device".getBytes(StandardCharsets.UTF_8), new byte[] {1});
        String nodeKey = Base64.encodeToString(key, Base64.NO_WRAP);
        return out.put("nodeKey", nodeKey)
                .put("same", nodeKey.equals(wrap.getJSONObject("data").getString("key")));
    }

    /** Uncompressed point 0x04 || X || Y, 32 bytes each, in Base64. */
    private static String point(ECPublicKey key) {
        byte[] out = new byte[65];
        out[0] = 4;
        byte[] x = key.getW().getAffineX().toByteArray();
        byte[] y = key.getW().getAffineY().toByteArray();
        int nx = Math.min(x.length, 32), ny = Math.min(y.length, 32);
        System.arraycopy(x, x.length - nx, out, 33 - nx, nx);
        System.arraycopy(y, y.length - ny, out, 65 - ny, ny);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) mac.update(part);
        return mac.doFinal();
    }
}
