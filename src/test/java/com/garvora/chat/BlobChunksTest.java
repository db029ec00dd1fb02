/*
 * Exercises the "BlobChunks" plugin through a HostSession, which routes each call by plugin id and
 * method name and returns the JSON reply whose "success" and "data" the test reads. The single
 * test stores one chunk under its SHA-256 hex digest, reads it back as a file path, checks
 * presence, listing, facts and free space, and then removes it. The host is finished after each
 * test, so no session state carries over.
 */
package com.garvora.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.garvora.chat.host.HostSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class BlobChunksTest {
    private final HostSession host = new HostSession(line -> { });

    @After public void finish() {
        host.finish();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return host.call("BlobChunks", method, options);
    }

    /**
     * Lowercase hex of the SHA-256 digest, two characters per byte, so every key is 64 characters
     * long; this is the form the plugin's "hash" option takes.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test public void storesChunksByTheirHash() throws Exception {
        byte[] bytes = "chunk one".getBytes("UTF-8");
        String hash = sha256(bytes);
        String data = Base64.encodeToString(bytes, Base64.NO_WRAP);
        // The key is the digest of a different byte array, so this put must fail: the store checks
        // the content against its key and does not take any name it is given.
        JSONObject wrong = call("put", new JSONObject().put("hash", sha256(new byte[] {1}))
                .put("data", data));
        assertFalse(wrong.getBoolean("success"));
        assertTrue(call("put", new JSONObject().put("hash", hash).put("data", data))
                .getBoolean("success"));

        JSONObject got = call("get", new JSONObject().put("hash", hash)).getJSONObject("data");
        assertEquals(bytes.length, got.getLong("size"));
        File file = new File(got.getString("path"));
        assertTrue(file.exists());

        // Asks about one stored hash and one never stored; "present" must hold only the stored
        // one.
        JSONArray asked = new JSONArray().put(hash).put(sha256(new byte[] {2}));
        JSONArray present = call("has", new JSONObject().put("hashes", asked))
                .getJSONObject("data").getJSONArray("present");
        assertEquals(new JSONArray().put(hash).toString(), present.toString());

        // Options-free methods are called with null options.
        JSONObject list = call("list", null).getJSONObject("data");
        assertEquals(hash, list.getJSONArray("hashes").getString(0));
        assertEquals(bytes.length, list.getLong("bytes"));
        JSONArray facts = call("facts", null).getJSONObject("data").getJSONArray("rows");
        assertEquals(1, facts.length());
        assertTrue(call("space", null).getJSONObject("data").getLong("total") > 0);

        assertTrue(call("remove", new JSONObject().put("hashes", new JSONArray().put(hash)))
                .getBoolean("success"));
        assertFalse(file.exists());
        // Removing the only chunk must also delete the folder it sat in once that folder is empty.
        assertFalse("empty folders pruned", file.getParentFile().exists());
    }
}
