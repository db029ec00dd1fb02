/*
 * Exercises the "FolderSync" plugin against a document tree for the folder "Sync" in external
 * storage, which setUp fills with a.txt ("hello folder", 12 bytes) and b.bin. Every call carries
 * the tree URI; ok() asserts success and returns "data", code() asserts failure and returns the
 * error code. Tests cover picking and forgetting a persisted grant, listing, whole and ranged
 * reads, locating real paths, chunked uploads committed under free names, change events while
 * watched, and the all-files-access settings screen.
 */
package com.garvora.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.garvora.chat.host.HostSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FolderSyncTest {
    /**
     * The tree URI of external storage's primary "Sync" folder; every reply that names a folder
     * must match it exactly.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3ASync";
    private final HostSession host = new HostSession(line -> { });
    private File folder;

    @Before public void twoFiles() throws Exception {
        // Host "file" lines create files under external storage, so both exist before each test.
        host.line("{\"host\":\"file\",\"path\":\"Sync/a.txt\",\"text\":\"hello folder\"}");
        host.line("{\"host\":\"file\",\"path\":\"Sync/b.bin\",\"text\":\"bb\"}");
        folder = new File(Environment.getExternalStorageDirectory(), "Sync");
    }

    @After public void finish() {
        host.finish();
    }

    private JSONObject reply(String method, Object... keysAndValues) throws Exception {
        JSONObject options = new JSONObject().put("uri", TREE);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return host.call("FolderSync", method, options);
    }

    private JSONObject ok(String method, Object... keysAndValues) throws Exception {
        JSONObject reply = reply(method, keysAndValues);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    /**
     * Asserts failure and returns the error's code, or an empty string when it has none.
     */
    private String code(String method, Object... keysAndValues) throws Exception {
        JSONObject reply = reply(method, keysAndValues);
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").optString("code");
    }

    private JSONObject pickFolder(String answer) throws Exception {
        // The callback id is made from the number of replies seen, so repeated picks within one
        // test get distinct ids.
        String id = "pf" + host.seen.size();
        // With waitMs 0 the pick stays open until the "pick" host line answers it with a cancel or
        // a folder.
        host.line("{\"pluginId\":\"FolderSync\",\"methodName\":\"pickFolder\",\"callbackId\":\"" + id
                + "\",\"waitMs\":0}");
        host.line("{\"host\":\"pick\"," + answer + "}");
        return host.awaitReply(id, 5000).getJSONObject("data");
    }

    @Test public void pickFolderPersistsTheGrantUntilForgotten() throws Exception {
        // Cancelling gives "cancelled" true; a picked folder gives its tree URI and label, and the
        // grant is listed as writable until forgetFolder removes it.
        assertTrue(pickFolder("\"cancel\":true").getBoolean("cancelled"));
        JSONObject picked = pickFolder("\"folder\":\"Sync\"");
        assertEquals(TREE, picked.getString("uri"));
        assertEquals("Sync", picked.getString("label"));
        JSONArray granted = ok("grantedFolders").getJSONArray("folders");
        assertEquals(TREE, granted.getJSONObject(0).getString("uri"));
        assertTrue(granted.getJSONObject(0).getBoolean("writable"));
        ok("forgetFolder");
        assertEquals(0, ok("grantedFolders").getJSONArray("folders").length());
    }

    @Test public void listFolderSkipsFoldersAndHiddenNames() throws Exception {
        // A dot-named file and a file in a subfolder are added; only a.txt and b.bin are listed.
        host.line("{\"host\":\"file\",\"path\":\"Sync/.hidden\",\"text\":\"h\"}");
        host.line("{\"host\":\"file\",\"path\":\"Sync/sub/c.txt\",\"text\":\"c\"}");
        JSONArray entries = ok("listFolder").getJSONArray("entries");
        assertEquals(2, entries.length());
        JSONObject a = entries.getJSONObject(0);
        assertEquals("a.txt", a.getString("name"));
        assertEquals(12, a.getLong("size"));
        assertEquals("text/plain", a.getString("mime"));
        assertEquals(new File(folder, "a.txt").lastModified(), a.getLong("mtime"));
        assertTrue(a.getString("document").startsWith(TREE + "/document/"));
    }

    @Test public void readFileCopiesToCacheUntilReleased() throws Exception {
        JSONObject copy = ok("readFile", "name", "a.txt");
        File file = new File(copy.getString("path"));
        assertEquals("hello folder", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        ok("releaseFile", "path", file.getPath());
        assertFalse(file.exists());
        // A missing name fails with no error code.
        assertEquals("", code("readFile", "name", "none.txt"));
    }

    @Test public void readRangeGivesPiecesOrCodes() throws Exception {
        // Bytes 6 to 11 of "hello folder" are its last word, and "size" is the whole file's 12
        // bytes.
        JSONObject piece = ok("readRange", "name", "a.txt", "offset", 6, "length", 6);
        assertEquals("folder", new String(Base64.decode(piece.getString("data"), 0), "UTF-8"));
        assertEquals(12, piece.getLong("size"));
        // A zero length and a string offset are "bad-params"; 9 << 20 is 9437184 bytes, refused as
        // "range-too-large"; a missing file is "not-found"; offset 10 with length 3 needs 13 bytes
        // of a 12-byte file, so "range-short".
        assertEquals("bad-params", code("readRange", "name", "a.txt", "offset", 0, "length", 0));
        assertEquals("bad-params", code("readRange", "name", "a.txt", "offset", "1", "length", 2));
        assertEquals("range-too-large", code("readRange", "name", "a.txt", "offset", 0, "length", 9 << 20));
        assertEquals("not-found", code("readRange", "name", "c.txt", "offset", 0, "length", 1));
        assertEquals("range-short", code("readRange", "name", "a.txt", "offset", 10, "length", 3));
    }

    @Test public void locateAndTreePathNameRealFiles() throws Exception {
        JSONObject located = ok("locate", "name", "b.bin");
        assertEquals(new File(folder, "b.bin").getPath(), located.getString("location"));
        assertEquals(2, located.getLong("size"));
        // A document URI from a different tree than the one given is "bad-params".
        assertEquals("bad-params", code("locate", "name", "a.txt", "document",
                "content://com.android.externalstorage.documents/tree/primary%3AOther/document/primary%3AOther%2Fa.txt"));
        assertEquals(folder.getPath(), ok("treePath").getString("path"));
    }

    @Test public void uploadCommitsUnderATemporaryNameOrIsDiscarded() throws Exception {
        ok("writeChunk", "name", "up.txt", "data", "dXAg");
        ok("writeChunk", "name", "up.txt", "data", "bG9hZA==", "append", true);
        // The two chunks are joined and committed as up.txt.
        ok("commitFile", "name", "up.txt", "mime", "text/plain");
        assertEquals("up load", new String(Files.readAllBytes(new File(folder, "up.txt").toPath()), "UTF-8"));
        ok("writeChunk", "name", "up.txt", "data", "YWdhaW4=");
        // A second commit under a taken name goes to "up (1).txt"; the folder then holds exactly
        // a.txt, b.bin and the two uploads, so no temporary file is left.
        ok("commitFile", "name", "up.txt", "mime", "text/plain");
        assertEquals("again", new String(Files.readAllBytes(new File(folder, "up (1).txt").toPath()), "UTF-8"));
        assertEquals("no temporary left", 4, folder.list().length);

        ok("writeChunk", "name", "gone.txt", "data", "eA==");
        // A discarded upload cannot be committed and leaves nothing in the folder.
        ok("discardFile", "name", "gone.txt");
        code("commitFile", "name", "gone.txt");
        assertFalse(new File(folder, "gone.txt").exists());
    }

    @Test public void watchedFolderReportsChangesUntilUnwatched() throws Exception {
        // Events are listened for first; while watched, a new file fires "folderChanged" carrying
        // the tree URI, and after unwatching a deletion fires nothing within 500 ms.
        host.listen("FolderSync", "folderChanged");
        ok("watchFolder");
        host.line("{\"host\":\"file\",\"path\":\"Sync/new.txt\",\"text\":\"n\"}");
        JSONObject event = host.awaitEvent("folderChanged", 2000);
        assertNotNull(event);
        assertEquals(TREE, event.getJSONObject("data").getString("uri"));
        ok("unwatchFolder");
        host.line("{\"host\":\"file\",\"path\":\"Sync/a.txt\",\"delete\":true}");
        assertNull(host.awaitEvent("folderChanged", 500));
    }

    @Test public void allFilesAccessOpensTheSettingsScreen() throws Exception {
        // The feature is supported but not granted, and opening it starts the all-files-access
        // settings screen for this app's package.
        JSONObject access = ok("allFilesAccess");
        assertTrue(access.getBoolean("supported"));
        assertFalse(access.getBoolean("granted"));
        ok("openAllFilesAccess");
        host.await(m -> !host.started.isEmpty(), 2000);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, host.started.get(0).getAction());
        assertEquals("package:com.garvora.chat", host.started.get(0).getDataString());
    }
}
