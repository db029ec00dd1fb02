/*
 * Receives files that other apps share into this app and files the user chooses in the system
 * document picker, copies each one into a "shared" folder in the app cache, and reports its name,
 * MIME type, size and copy path to the web layer. Share intents arrive in handleOnNewIntent, and
 * their copies wait in pending until the page calls consumePending after the sharedFilesReceived
 * event. pick opens ACTION_OPEN_DOCUMENT, and pickResult copies the chosen documents and resolves
 * that same call with them. Before copying, both paths delete copies older than an hour, skip
 * files over the size cap, and rely on release to remove single copies.
 */
package com.garvora.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;
import androidx.core.content.IntentCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "SharedFiles")
public class SharedFilesPlugin extends Plugin {

    /**
     * Cap of 536,870,912 bytes (512 MiB) per file; a stream of exactly this size is still
     * accepted.
     */
    private static final long MAX_BYTES = 512L * 1024L * 1024L;

    private static final String SHARED_DIR = "shared";

    /**
     * Copies from the latest share intent, kept until consumePending hands them out; null means
     * nothing is waiting.
     */
    private JSArray pending;

    private static final String PICKER_PREFS = "rek-picker";

    /**
     * Age of 3,600,000 ms (one hour) after which dropStaleCopies deletes a cached copy.
     */
    private static final long STALE_AFTER_MS = 60L * 60L * 1000L;

    @Override
    protected void handleOnNewIntent(final Intent intent) {
        super.handleOnNewIntent(intent);
        // Copying runs on the plugin thread, off the main one, and there pending is only read
        // and changed by consumePending too.
        getBridge().execute(() -> {
            if (!capture(intent)) {
                return;
            }
            // The true flag asks Capacitor to retain the event until a listener receives it, so a
            // page that subscribes later still learns of the share.
            notifyListeners("sharedFilesReceived", new JSObject(), true);
        });
    }

    /**
     * Returns true only if at least one URI was copied; intents without usable streams, such as an
     * ordinary launch, leave pending untouched.
     */
    private boolean capture(final Intent intent) {
        ArrayList<Uri> uris = extractUris(intent);
        if (uris.isEmpty()) {
            return false;
        }

        // Runs before copying, so none of this batch's fresh copies can be deleted.
        dropStaleCopies();
        JSArray result = new JSArray();
        for (int i = 0; i < uris.size(); i++) {
            JSObject file = copyToCache(uris.get(i), i);
            if (file != null) {
                result.put(file);
            }
        }
        if (result.length() == 0) {
            return false;
        }
        // Overwrites any batch not yet consumed; its copies stay on disk until they are an hour
        // old.
        pending = result;

        // Replace the consumed share intent so it is not handled again
        getActivity().setIntent(new Intent(Intent.ACTION_MAIN));
        return true;
    }

    /**
     * Collects URIs from EXTRA_STREAM, then ClipData, then getData, keeping first-seen order.
     * Every candidate passes through addShared, so duplicates across these sources appear only
     * once.
     */
    private ArrayList<Uri> extractUris(final Intent intent) {
        ArrayList<Uri> found = new ArrayList<>();
        if (intent == null) {
            return found;
        }
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            addShared(found, IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri.class));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> streams = IntentCompat.getParcelableArrayListExtra(
                intent, Intent.EXTRA_STREAM, Uri.class);
            if (streams != null) {
                for (Uri u : streams) {
                    addShared(found, u);
                }
            }
        }
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                addShared(found, clip.getItemAt(i).getUri());
            }
        }
        addShared(found, intent.getData());
        return found;
    }

    // URIs handed over by other apps must point at content those apps own
    private void addShared(final List<Uri> collection, final Uri uri) {
        if (uri != null && isForeign(uri)) {
            addIfNew(collection, uri);
        }
    }

    /**
     * Rejects null and file schemes and any content URI whose provider resolves to this app's own
     * package. A content authority that resolves to no provider, and any other non-null scheme,
     * count as foreign.
     */
    private boolean isForeign(final Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return false;
        }
        if ("content".equalsIgnoreCase(scheme)) {
            String authority = uri.getAuthority();
            if (authority == null) {
                return false;
            }
            Context context = getContext();
            ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
            return info == null || !context.getPackageName().equals(info.packageName);
        }
        return true;
    }

    private void addIfNew(final List<Uri> collection, final Uri uri) {
        if (uri != null && !collection.contains(uri)) {
            collection.add(uri);
        }
    }

    /**
     * Returns null on any failure (directory, read, size cap), so callers just leave the file out.
     * The index and nanoTime prefix keeps two shared files with the same display name from
     * overwriting each other's copy.
     */
    private JSObject copyToCache(final Uri uri, final int index) {
        File dir = sharedDir();
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.error("SharedFiles", "Не создать " + dir, null);
            return null;
        }
        String name = displayName(uri, index);
        File out = new File(dir,
            index + "_" + System.nanoTime() + "_" + safeName(name));
        long bytes;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            bytes = copyStream(in, out);
        } catch (Exception error) {
            Logger.error("SharedFiles", "Не прочитать " + uri, error);
            return null;
        }
        // A negative count means copyStream stopped partway, so the partly written copy is removed
        // here.
        if (bytes < 0L) {
            if (!out.delete()) {
                Logger.debug("SharedFiles: не убрать обрывок " + out);
            }
            Logger.warn("SharedFiles",
                "Файл больше " + MAX_BYTES + " байт, пропущен: " + name);
            return null;
        }
        JSObject file = new JSObject();
        file.put("name", name);
        file.put("mime", mimeOf(uri));
        file.put("size", bytes);
        file.put("path", out.getAbsolutePath());
        return file;
    }

    // Returns the number of bytes copied, or -1 once the size limit is exceeded
    private long copyStream(final InputStream in, final File out) throws Exception {
        try (FileOutputStream stream = new FileOutputStream(out)) {
            byte[] buf = new byte[64 * 1024];
            long total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                total += n;
                if (total > MAX_BYTES) {
                    return -1;
                }
                stream.write(buf, 0, n);
            }
            return total;
        }
    }

    private File sharedDir() {
        return new File(getContext().getCacheDir(), SHARED_DIR);
    }

    private void dropStaleCopies() {
        File dir = sharedDir();
        // listFiles gives null when the folder does not exist yet, for example before the first
        // copy.
        File[] stale = dir.listFiles();
        if (stale == null) {
            return;
        }
        long threshold = System.currentTimeMillis() - STALE_AFTER_MS;
        for (File file : stale) {
            if (file.lastModified() < threshold && !file.delete()) {
                Logger.debug("SharedFiles: не убрать залежавшийся " + file);
            }
        }
    }

    /**
     * Hands out the waiting batch and clears it, so a second call right after reports found false
     * with an empty list. An empty array counts the same as nothing waiting.
     */
    @PluginMethod
    public void consumePending(final PluginCall call) {
        JSObject ret = new JSObject();
        if (pending == null || pending.length() == 0) {
            ret.put("found", false);
            ret.put("files", new JSArray());
            call.resolve(ret);
            return;
        }
        ret.put("found", true);
        ret.put("files", pending);
        pending = null;
        call.resolve(ret);
    }

    @PluginMethod
    public void pick(final PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        JSArray typesArr = call.getArray("types");
        if (typesArr != null && typesArr.length() > 0) {
            try {
                List<Object> list = typesArr.toList();
                String[] mimes = list.toArray(new String[0]);
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
            } catch (Exception e) {
                Logger.warn("SharedFiles", "Список типов не разобран, берём любые файлы");
            }
        }
        // Multiple selection is on unless the caller passes multiple: false.
        boolean wantMultiple = Boolean.TRUE.equals(call.getBoolean("multiple", true));
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, wantMultiple);
        String lastUri = lastPickedUri();
        String initialUri = RekPickerMemory.initialUri(lastUri);
        // EXTRA_INITIAL_URI is only passed on API 26 and later; older versions open the picker at
        // its default location.
        if (initialUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUri));
        }
        startActivityForResult(call, intent, "pickResult");
    }

    @ActivityCallback
    private void pickResult(final PluginCall call, final ActivityResult result) {
        // Capacitor may pass a null call if the saved call cannot be found, and then there is
        // nothing to resolve.
        if (call == null) {
            return;
        }
        JSObject ret = new JSObject();
        // Cancelling resolves with an empty list rather than rejecting, so the page treats it as
        // "no files".
        if (result.getResultCode() != Activity.RESULT_OK) {
            ret.put("files", new JSArray());
            call.resolve(ret);
            return;
        }
        List<Uri> uris = new ArrayList<>();
        Intent data = result.getData();
        if (data != null) {
            // Multiple selection returns its documents in ClipData and a single pick uses getData;
            // addIfNew keeps a URI that appears in both from being copied twice.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    addIfNew(uris, data.getClipData().getItemAt(i).getUri());
                }
            }
            addIfNew(uris, data.getData());
        }
        if (!uris.isEmpty()) {
            // Only the last chosen URI is remembered; it is read back by lastPickedUri on the next
            // pick.
            Uri last = uris.get(uris.size() - 1);
            rememberPicked(last.toString());
        }
        // The copies are made on the plugin thread, so a large file does not hold up the screen.
        getBridge().execute(() -> {
            dropStaleCopies();
            JSArray files = new JSArray();
            for (int i = 0; i < uris.size(); i++) {
                JSObject file = copyToCache(uris.get(i), i);
                if (file != null) {
                    files.put(file);
                }
            }
            ret.put("files", files);
            call.resolve(ret);
        });
    }

    private String lastPickedUri() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PICKER_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(RekPickerMemory.KEY, null);
    }

    /**
     * Nothing is stored when RekPickerMemory.remember returns null or the plugin has no context.
     */
    private void rememberPicked(final String uri) {
        String stored = RekPickerMemory.remember(uri);
        Context context = getContext();
        if (stored == null || context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PICKER_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(RekPickerMemory.KEY, stored).apply();
    }

    @PluginMethod
    public void release(final PluginCall call) {
        String path = call.getString("path");
        // The call resolves whether or not anything was deleted, including when path is missing or
        // the file is already gone.
        if (path != null) {
            File file = new File(path);
            File parent = file.getParentFile();
            // Only files inside our own cache directory may be deleted
            if (parent != null && parent.equals(sharedDir()) && file.exists() && !file.delete()) {
                Logger.debug("SharedFiles: не удалось убрать " + path);
            }
        }
        call.resolve();
    }

    /**
     * Prefers the provider's DISPLAY_NAME, then the URI's last path segment, then "file-" plus the
     * index, e.g. "file-2" for the third URI with neither.
     */
    private String displayName(final Uri uri, final int index) {
        try (Cursor cursor = getContext().getContentResolver().query(
            uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0) {
                    String name = cursor.getString(column);
                    if (name != null && !name.isEmpty()) {
                        return name;
                    }
                }
            }
        } catch (Exception error) {
            Logger.debug("SharedFiles: имя недоступно, обойдёмся без него");
        }
        String fallback = uri.getLastPathSegment();
        return fallback == null || fallback.isEmpty() ? "file-" + index : fallback;
    }

    private String mimeOf(final Uri uri) {
        // Providers that report no type get the generic binary type, so the page always receives a
        // mime string.
        String mime = getContext().getContentResolver().getType(uri);
        return mime != null ? mime : "application/octet-stream";
    }

    /**
     * Each character outside ASCII letters, digits, dot, underscore and dash becomes an
     * underscore, one for one, so "отчёт 2.pdf" becomes "______2.pdf". Long results keep their
     * last 64 characters so the extension survives.
     */
    private String safeName(final String name) {
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.length() > 64 ? safe.substring(safe.length() - 64) : safe;
    }

}
