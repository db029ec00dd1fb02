package com.garvora.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.garvora.chat.host.HostSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class RekDeviceTest {
    private final HostSession host = new HostSession(line -> { });

    @After public void finish() {
        host.finish();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return host.call("RekDevice", method, options);
    }

    private String deviceKey() throws Exception {
        return call("deviceKey", null).getJSONObject("data").getString("publicKey");
    }

    /** 0x04 || X || Y, each coordinate 32 bytes. */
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

    @Test public void deviceKeyStaysAndWrapMatchesTheNodesSide() throws Exception {
        String publicKey = deviceKey();
        assertEquals(publicKey, deviceKey());

        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ephemeral = gen.generateKeyPair();
        JSONObject wrap = call("deviceWrap",
                new JSONObject().put("epk", point((ECPublicKey) ephemeral.getPublic())));

        // The node's side: ECDH of its ephemeral key with the device key, then HKDF-SHA-256
        // (empty salt, info "rek-seal/1 device", one 32-byte block).
        PublicKey device = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)));
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(ephemeral.getPrivate());
        ka.doPhase(device, true);
        byte[] prk = hmac(new byte[32], ka.generateSecret());
        byte[] expected = hmac(prk, "rek-seal/1 device".getBytes(StandardCharsets.UTF_8), new byte[] {1});
        assertArrayEquals(expected,
                Base64.decode(wrap.getJSONObject("data").getString("key"), Base64.NO_WRAP));
    }

    @Test public void deviceWrapRejectsBadParamsAndAKeyThatCannotBeMade() throws Exception {
        JSONObject none = call("deviceWrap", new JSONObject());
        assertEquals("bad-params", none.getJSONObject("error").getString("code"));
        // Not an uncompressed P-256 point.
        JSONObject shortPoint = call("deviceWrap", new JSONObject().put("epk", "BAAA"));
        assertEquals("unavailable", shortPoint.getJSONObject("error").getString("code"));

        Security.removeProvider("AndroidKeyStore");
        JSONObject key = call("deviceKey", null);
        assertFalse(key.getBoolean("success"));
        assertEquals("unavailable", key.getJSONObject("error").getString("code"));
    }

    @Test public void systemBarsHideAndShow() throws Exception {
        WindowInsetsController bars = host.activity().getWindow().getInsetsController();
        assertTrue(call("systemBars", new JSONObject().put("hidden", true)).getBoolean("success"));
        int statusAndNavigation = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        assertEquals(0, bars.getRequestedVisibleTypes() & statusAndNavigation);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                bars.getSystemBarsBehavior());
        assertTrue(call("systemBars", new JSONObject().put("hidden", false)).getBoolean("success"));
        assertEquals(statusAndNavigation, bars.getRequestedVisibleTypes() & statusAndNavigation);
    }

    /** A folder provider with an empty tree, so that FolderSync can watch it. */
    public static class Folders extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            return new MatrixCursor(projection);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test public void resetDeviceWipesWatchesDataGrantsAndTheKey() throws Exception {
        String before = deviceKey();
        ContentResolver resolver = host.app.getContentResolver();
        Robolectric.buildContentProvider(Folders.class).create("test.folders");
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.folders", "root");
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, "root");
        assertTrue(host.call("FolderSync", "watchFolder", new JSONObject().put("uri", tree.toString()))
                .getBoolean("success"));
        assertEquals(1, shadowOf(resolver).getContentObservers(children).size());
        resolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File chunk = new File(host.app.getFilesDir(), "chunks/ab/abcd");
        File cached = new File(host.app.getCacheDir(), "shared/a.txt");
        File ringtone = RekCallRingtone.file(host.app);
        for (File file : new File[] {chunk, cached, ringtone}) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] {1});
        }
        host.app.getSharedPreferences(RekDeviceData.NODE_PREFS, 0).edit().putString("site", "x").commit();

        JSONObject reset = call("resetDevice", null);
        assertTrue(reset.toString(), reset.getBoolean("success"));
        assertTrue(shadowOf(resolver).getContentObservers(children).isEmpty());
        assertTrue(resolver.getPersistedUriPermissions().isEmpty());
        assertFalse(new File(host.app.getFilesDir(), "chunks").exists());
        assertFalse(cached.getParentFile().exists());
        assertTrue(host.app.getCacheDir().exists());
        assertFalse(ringtone.exists());
        assertNull(host.app.getSharedPreferences(RekDeviceData.NODE_PREFS, 0).getString("site", null));
        assertNotEquals(before, deviceKey());
    }
}
