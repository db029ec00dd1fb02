/*
 * Checks the serviceKey and log mirror calls of the RekNode plugin through a HostSession.
 * serviceKey must answer a public key and an id derived from it, and RekServiceKey signatures must
 * pass a standard ECDSA verifier. logMirror follows the app's debuggable flag until setLogMirror
 * records an explicit choice, which RekNodeLogMirror then reports.
 */
package com.garvora.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.util.Base64;

import com.garvora.chat.host.HostSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

@RunWith(RobolectricTestRunner.class)
public class RekNodeKeysTest {
    private final HostSession host = new HostSession(line -> { });

    @After public void finish() {
        host.finish();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return host.call("RekNode", method, options);
    }

    @Test public void serviceKeyGivesTheKeyItsIdAndVerifiesItsSignatures() throws Exception {
        JSONObject data = call("serviceKey", null).getJSONObject("data");
        String key = data.getString("key");
        // The id: the first 8 bytes of SHA-256 of the Base64 key text, in lowercase hex.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder();
        // Two hex digits per byte for eight bytes give a 16-character id; %02x keeps leading zeros
        // and prints negative bytes unsigned, e.g. 10 as 0a and -1 as ff.
        for (int i = 0; i < 8; i++) id.append(String.format("%02x", hash[i]));
        assertEquals(id.toString(), data.getString("id"));

        byte[] manifest = {1, 2, 3}, script = {4, 5};
        byte[] signature = Base64.decode(RekServiceKey.sign("label", manifest, script), Base64.NO_WRAP);
        // The raw form is r and s as two 32-byte halves, with no DER wrapping.
        assertEquals(64, signature.length);
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP)));
        // The P1363 verifier takes that raw 64-byte form; plain SHA256withECDSA would expect DER.
        Signature verify = Signature.getInstance("SHA256withECDSAinP1363Format");
        verify.initVerify(publicKey);
        // The label, manifest and script are fed in the order sign took them, so the signature
        // covers their plain concatenation.
        verify.update("label".getBytes(StandardCharsets.UTF_8));
        verify.update(manifest);
        verify.update(script);
        assertTrue(verify.verify(signature));
        // A second call must give identical data, so both key and id persist.
        assertEquals(data.toString(), call("serviceKey", null).getJSONObject("data").toString());
    }

    @Test public void logMirrorFollowsDebuggableUntilChosen() throws Exception {
        ApplicationInfo info = host.activity().getApplicationInfo();
        // Flags are changed on the live ApplicationInfo, so each later logMirror call sees the
        // current value.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        JSONObject mirror = call("logMirror", null).getJSONObject("data");
        assertTrue(mirror.getBoolean("on"));
        assertFalse(mirror.getBoolean("chosen"));
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(call("logMirror", null).getJSONObject("data").getBoolean("on"));

        // Options without on are refused and leave chosen false, so a bad call does not count as a
        // choice.
        assertFalse(call("setLogMirror", new JSONObject()).getBoolean("success"));
        assertFalse(call("logMirror", null).getJSONObject("data").getBoolean("chosen"));
        assertTrue(call("setLogMirror", new JSONObject().put("on", true)).getBoolean("success"));
        mirror = call("logMirror", null).getJSONObject("data");
        assertTrue(mirror.getBoolean("on"));
        assertTrue(mirror.getBoolean("chosen"));
        // The choice is kept where the node service reads it when it starts the node.
        assertTrue(RekNodeLogMirror.on(host.app));
    }
}
