package com.garvora.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.garvora.chat.android.ExternalStorageDocuments;
import com.garvora.chat.android.OtherAppFiles;
import com.garvora.chat.host.HostSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SharedFilesTest {
    private final HostSession host = new HostSession(line -> { });

    @After public void finish() {
        host.finish();
    }

    private JSONArray consume(boolean found) throws Exception {
        JSONObject data = host.call("SharedFiles", "consumePending", null).getJSONObject("data");
        assertEquals(found, data.getBoolean("found"));
        return data.getJSONArray("files");
    }

    private long events() {
        return host.seen.stream()
                .filter(m -> "on:sharedFilesReceived".equals(m.optString("callbackId"))).count();
    }

    private static String read(JSONObject file) throws Exception {
        return new String(Files.readAllBytes(new File(file.getString("path")).toPath()), "UTF-8");
    }

    @Test public void sharesAtStartAndWhileRunningAreCopiedAndHandedOutOnce() throws Exception {
        host.line("{\"host\":\"share\",\"files\":[{\"name\":\"a.jpg\",\"text\":\"first\"}]}");
        host.listen("SharedFiles", "sharedFilesReceived");
        host.await(m -> events() == 1, HostSession.REPLY_MS);
        assertEquals("kept until the page listens", 1, events());
        JSONArray files = consume(true);
        assertEquals("a.jpg", files.getJSONObject(0).getString("name"));
        assertEquals("first", read(files.getJSONObject(0)));
        consume(false);

        File mine = new File(host.app.getCacheDir(), "device-files-out/mine.txt");
        mine.getParentFile().mkdirs();
        Files.write(mine.toPath(), new byte[] {1});
        host.line("{\"host\":\"share\",\"files\":[{\"name\":\"b.txt\",\"text\":\"bb\"},"
                + "{\"name\":\"c.txt\",\"text\":\"ccc\"}],\"uris\":[\"" + Uri.fromFile(mine)
                + "\",\"content://com.garvora.chat.fileprovider/device_files_out/mine.txt\"]}");
        host.await(m -> events() == 2, HostSession.REPLY_MS);
        assertEquals(2, events());
        files = consume(true);
        assertEquals("own and file:// URIs refused", 2, files.length());
        assertEquals("ccc", read(files.getJSONObject(1)));
        consume(false);
    }

    @Test public void pickOpensThePickerAndCopiesWhatWasChosen() throws Exception {
        host.line("{\"host\":\"file\",\"path\":\"Docs/x.pdf\",\"text\":\"pdf\"}");
        host.line("{\"host\":\"file\",\"path\":\"Docs/y.pdf\",\"text\":\"pdf2\"}");
        host.line("{\"pluginId\":\"SharedFiles\",\"methodName\":\"pick\",\"callbackId\":\"p1\",\"waitMs\":0,"
                + "\"options\":{\"types\":[\"application/pdf\"]}}");
        host.await(m -> host.started.size() == 1, 5000);
        Intent picker = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)[0]);
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        host.line("{\"host\":\"pick\",\"paths\":[\"Docs/x.pdf\",\"Docs/y.pdf\"]}");
        JSONArray files = host.awaitReply("p1", 5000).getJSONObject("data").getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("pdf2", read(files.getJSONObject(1)));
        assertEquals("application/pdf", files.getJSONObject(1).getString("mime"));

        host.line("{\"pluginId\":\"SharedFiles\",\"methodName\":\"pick\",\"callbackId\":\"p2\",\"waitMs\":0}");
        host.await(m -> host.started.size() == 2, 5000);
        Uri initial = host.started.get(host.started.size() - 1)
                .getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class);
        assertEquals("primary:Docs/y.pdf", DocumentsContract.getDocumentId(initial));
        host.line("{\"host\":\"pick\",\"cancel\":true}");
        assertEquals(0, host.awaitReply("p2", 5000).getJSONObject("data").getJSONArray("files").length());

        File copy = new File(files.getJSONObject(0).getString("path"));
        host.call("SharedFiles", "release", new JSONObject().put("path", copy.getPath()));
        assertFalse(copy.exists());
    }

    /** Whether each file the app copied was read on the main thread. */
    private static final List<Boolean> readOnMain = new CopyOnWriteArrayList<>();

    public static final class WatchedShares extends OtherAppFiles {
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            readOnMain.add(Looper.getMainLooper().isCurrentThread());
            return super.openFile(uri, mode);
        }
    }

    public static final class WatchedDocuments extends ExternalStorageDocuments {
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            readOnMain.add(Looper.getMainLooper().isCurrentThread());
            return super.openFile(uri, mode);
        }
    }

    @Test public void sharedAndPickedFilesAreCopiedOffTheMainThread() throws Exception {
        readOnMain.clear();
        Robolectric.setupContentProvider(WatchedShares.class, OtherAppFiles.AUTHORITY);
        Robolectric.setupContentProvider(WatchedDocuments.class, ExternalStorageDocuments.AUTHORITY);
        host.line("{\"host\":\"share\",\"files\":[{\"name\":\"a.jpg\",\"text\":\"first\"}]}");
        assertEquals("first", read(consume(true).getJSONObject(0)));
        host.line("{\"host\":\"file\",\"path\":\"Docs/x.pdf\",\"text\":\"pdf\"}");
        host.line("{\"pluginId\":\"SharedFiles\",\"methodName\":\"pick\",\"callbackId\":\"p\",\"waitMs\":0}");
        host.await(m -> host.started.size() == 1, 5000);
        host.line("{\"host\":\"pick\",\"paths\":[\"Docs/x.pdf\"]}");
        assertEquals(1, host.awaitReply("p", 5000).getJSONObject("data").getJSONArray("files").length());
        assertEquals(List.of(false, false), readOnMain);
    }
}
