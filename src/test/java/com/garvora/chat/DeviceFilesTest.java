/*
 * Exercises the "DeviceFiles" plugin through HostSession: named files are staged chunk by chunk,
 * then saved to the public Downloads folder, inspected, opened with a view intent or shared
 * through the chooser. Staged files persist between calls until discarded or consumed by a save
 * without "keep". Intents the plugin starts are collected in host.started and taken from there in
 * order.
 */
package com.garvora.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.garvora.chat.host.HostSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTest {
    private final HostSession host = new HostSession(line -> { });

    @After public void finish() {
        host.finish();
    }

    /**
     * Builds options from alternating key and value arguments, asserts success (showing the whole
     * reply on failure) and returns "data", which may be null.
     */
    private JSONObject ok(String method, Object... keysAndValues) throws Exception {
        JSONObject options = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        JSONObject reply = host.call("DeviceFiles", method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    /**
     * Waits up to 2 s for an intent to be started, then removes and returns the oldest.
     */
    private Intent started() {
        host.await(m -> !host.started.isEmpty(), 2000);
        return host.started.remove(0);
    }

    @Test public void stagesChunksUntilDiscarded() throws Exception {
        // An appending write adds to the staged file, giving 4 bytes in all; a write without
        // "append" replaces it, leaving only that chunk's single byte.
        ok("writeChunk", "name", "a.bin", "data", "AAEC");
        ok("writeChunk", "name", "a.bin", "data", "Aw==", "append", true);
        assertEquals(4, ok("stat", "name", "a.bin").getLong("size"));
        ok("writeChunk", "name", "a.bin", "data", "AA==");
        assertEquals("a first chunk starts over", 1, ok("stat", "name", "a.bin").getLong("size"));
        ok("discard", "name", "a.bin");
        // After discard, stat succeeds but carries no size.
        assertFalse(ok("stat", "name", "a.bin").has("size"));
    }

    @Test public void savesToDownloadsUnderFreeNamesAndOpensThem() throws Exception {
        ok("writeChunk", "name", "r.txt", "data", "cmVwb3J0");
        // The first save keeps the staged file because of "keep"; the second, without it, consumes
        // it. The name taken is the first one free, so the second copy becomes "r (1).txt".
        JSONObject first = ok("saveToDownloads", "name", "r.txt", "mime", "text/plain", "keep", true);
        JSONObject second = ok("saveToDownloads", "name", "r.txt", "mime", "text/plain");
        assertEquals("r.txt", first.getString("name"));
        assertEquals("r (1).txt", second.getString("name"));
        assertFalse("not kept", ok("stat", "name", "r.txt").has("size"));
        File saved = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "r (1).txt");
        assertEquals("report", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        JSONObject stat = ok("statSaved", "uri", second.getString("uri"));
        assertEquals(6, stat.getLong("size"));
        // mtime is reported to the whole second: a modification time of 1234567 ms gives 1234000.
        assertEquals(saved.lastModified() / 1000 * 1000, stat.getLong("mtime"));
        assertEquals("r (1).txt", stat.getString("name"));

        // Opening a saved file starts ACTION_VIEW on its content URI with the given mime type.
        ok("openSaved", "uri", second.getString("uri"), "mime", "text/plain");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(second.getString("uri"), view.getDataString());
        assertEquals("text/plain", view.getType());
    }

    @Test public void sharesAStagedFileThroughTheChooser() throws Exception {
        ok("writeChunk", "name", "s.txt", "data", "c2hhcmU=");
        // Sharing wraps an ACTION_SEND in a chooser; the stream is a FileProvider URI under
        // device_files_out that reads back the staged bytes.
        ok("shareFile", "name", "s.txt", "mime", "text/plain");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.garvora.chat.fileprovider/device_files_out/s.txt", stream.toString());
        try (java.io.InputStream in = host.app.getContentResolver().openInputStream(stream)) {
            assertEquals("share", new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
