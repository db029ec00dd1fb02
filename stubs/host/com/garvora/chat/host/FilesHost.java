/*
 * Host session part for the file jobs: what the person and Android do around files. A file on
 * the device is written or deleted (the documents provider reports its folder changed), the
 * document or folder picker the app opened is answered or cancelled, another app shares files.
 * It installs the stand-ins of stubs/android: the external storage documents provider, MediaStore
 * Downloads and another app's provider.
 */
package com.garvora.chat.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Base64;

import com.garvora.chat.android.ExternalStorageDocuments;
import com.garvora.chat.android.MediaStoreDownloads;
import com.garvora.chat.android.OtherAppFiles;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class FilesHost {
    private static final String STORAGE = ExternalStorageDocuments.AUTHORITY;
    private final HostSession host;
    /** Pickers already answered (each is answered once). */
    private final Set<Intent> answered = Collections.newSetFromMap(new IdentityHashMap<>());

    FilesHost(HostSession host) {
        this.host = host;
        // The device's primary external volume (Robolectric lists none; isExternalStorageManager
        // reads the first).
        ShadowEnvironment.addExternalDir("emulated-0");
        // All files access starts as on a fresh install: not granted (Robolectric allows every op).
        host.app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                host.app.getApplicationInfo().uid, host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        ExternalStorageDocuments.install();
        MediaStoreDownloads.install();
        OtherAppFiles.install();
    }

    private static byte[] bytes(JSONObject line) {
        if (line.has("base64")) return Base64.decode(line.optString("base64"), Base64.DEFAULT);
        return line.optString("text").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * {"host":"file","path":"Sync/a.txt","text":"..."} (or "base64", or "delete":true): a file
     * on the device's storage is written or deleted; its folder is reported changed.
     */
    void file(JSONObject line) throws JSONException, IOException {
        File file = new File(Environment.getExternalStorageDirectory(), line.getString("path"));
        if (line.optBoolean("delete")) {
            file.delete();
        } else {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes(line));
            }
        }
        ExternalStorageDocuments.changed(host.app, file);
    }

    /**
     * The person answers the picker the app opened last: {"host":"pick","paths":["Sync/a.txt"]}
     * (document picker), {"host":"pick","folder":"Sync"} (folder picker) or
     * {"host":"pick","cancel":true}.
     */
    void pick(JSONObject line) throws JSONException {
        Intent picker = null;
        // Plugin methods run on Capacitor's own thread: the picker may still be on its way.
        for (long end = System.currentTimeMillis() + HostSession.REPLY_MS; picker == null; host.idle(10)) {
            for (int i = host.started.size() - 1; i >= 0 && picker == null; i--) {
                Intent started = host.started.get(i);
                if ((Intent.ACTION_OPEN_DOCUMENT.equals(started.getAction())
                        || Intent.ACTION_OPEN_DOCUMENT_TREE.equals(started.getAction()))
                        && answered.add(started)) {
                    picker = started;
                }
            }
            if (picker == null && System.currentTimeMillis() > end) {
                throw new IllegalStateException("the app opened no picker");
            }
        }
        Intent data = null;
        if (!line.optBoolean("cancel")) {
            data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            File root = Environment.getExternalStorageDirectory();
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction())) {
                data.setData(DocumentsContract.buildTreeDocumentUri(STORAGE,
                        ExternalStorageDocuments.idOf(new File(root, line.getString("folder")))));
            } else {
                JSONArray paths = line.getJSONArray("paths");
                ClipData clip = null;
                for (int i = 0; i < paths.length(); i++) {
                    Uri uri = DocumentsContract.buildDocumentUri(STORAGE,
                            ExternalStorageDocuments.idOf(new File(root, paths.getString(i))));
                    if (paths.length() == 1) {
                        data.setData(uri);
                    } else if (clip == null) {
                        clip = ClipData.newRawUri(null, uri);
                    } else {
                        clip.addItem(new ClipData.Item(uri));
                    }
                }
                data.setClipData(clip);
            }
        }
        shadowOf(host.activity()).receiveResult(picker, data == null
                ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        host.pump();
    }

    /**
     * Another app shares files: {"host":"share","files":[{"name":"a.jpg","text":"..."}]} (its own
     * provider) and/or "uris":["file:///..."] as given; ACTION_SEND for one, SEND_MULTIPLE for
     * more (or "multiple":true). Before the app runs this is its launch intent.
     */
    void share(JSONObject line) throws JSONException, IOException {
        ArrayList<Uri> uris = new ArrayList<>();
        JSONArray files = line.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            uris.add(OtherAppFiles.put(file.getString("name"), bytes(file)));
        }
        JSONArray given = line.optJSONArray("uris");
        for (int i = 0; given != null && i < given.length(); i++) uris.add(Uri.parse(given.getString(i)));
        Intent intent;
        if (uris.size() == 1 && !line.optBoolean("multiple")) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(line.optString("mime", "*/*")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (host.activity == null) {
            host.launch(intent);
        } else {
            host.activity.newIntent(intent.setClass(host.app, host.activity.get().getClass()));
            host.pump();
        }
    }
}
