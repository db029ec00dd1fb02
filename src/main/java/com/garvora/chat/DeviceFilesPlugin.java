/*
 * Stages a file in the app cache from base64 chunks sent by the page, then hands it out once: it
 * can be copied into public Downloads, opened in a viewer, or offered through the share sheet.
 * Every method that takes a staged name rebuilds the same path, cacheDir/STAGE_DIR/safeName(name),
 * so writeChunk, stat, saveToDownloads, shareFile and discard all reach one file for a given name.
 * The first chunk is written with append=false and later chunks with append=true, in order, before
 * the file is published. saveToDownloads picks MediaStore or the legacy directory by API level,
 * and statSaved and openSaved later take the uri it returned.
 */
package com.garvora.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files produced by the page and handed out as one file. The file is
 * assembled in cache from base64 chunks, then published either to the public
 * Downloads (MediaStore on Android 10+, the public directory before that) or
 * through the share sheet via FileProvider.
 *
 * writeChunk      {name, data, append}  → {}
 * saveToDownloads {name, mime, keep}    → {location, uri, name, size?, mtime?}
 * statSaved       {uri}                 → {size?, mtime?, name?}
 * openSaved       {uri, mime}           → {}
 * shareFile       {name, mime}          → {}
 * stat            {name}                → {size?, mtime?}
 * discard         {name}                -- drops a staged file
 */
@CapacitorPlugin(name = "DeviceFiles")
public class DeviceFilesPlugin extends Plugin {

    /**
     * Cache subdirectory that holds staged files; FileProvider.getUriForFile in shareFile only
     * succeeds when the provider's path configuration covers this directory.
     */
    private static final String STAGE_DIR = "device-files-out";
    /**
     * One hour: 60 * 60 * 1000L = 3,600,000 ms, computed as a long because of the L suffix.
     */
    private static final long STALE_AFTER_MS = 60 * 60 * 1000L;

    /**
     * Write one base64 chunk of a file into the staging directory. With
     * append=false the file is truncated and stale staged files are swept;
     * otherwise the chunk is appended. The file stays staged until
     * saveToDownloads/shareFile/discard runs.
     */
    @PluginMethod
    public void writeChunk(PluginCall call) {
        String name = call.getString("name");
        String data = call.getString("data");
        // getBoolean returns a Boolean, and comparing it with Boolean.TRUE turns a null into false
        // instead of throwing on unboxing.
        boolean append = Boolean.TRUE.equals(call.getBoolean("append", false));
        if (name == null || data == null) { call.reject("Не указано имя файла или содержимое"); return; }
        try {
            File dir = new File(getContext().getCacheDir(), STAGE_DIR);
            // The exists check comes first so an already present directory is not mistaken for a
            // failed mkdirs.
            if (!dir.exists() && !dir.mkdirs()) { call.reject("Не создать каталог кэша"); return; }
            // The sweep runs only on a first chunk, so a later append never deletes the file it is
            // extending; leftovers older than an hour are removed here.
            if (!append) sweepStale(dir);
            // append=false opens the file with truncation, so repeating a first chunk restarts the
            // file instead of adding to it.
            try (FileOutputStream out = new FileOutputStream(new File(dir, safeName(name)), append)) {
                // Each chunk is decoded on its own, so each must be valid base64 by itself; a
                // chunk cut from one long base64 string must end on a 4-character boundary.
                out.write(Base64.decode(data, Base64.DEFAULT));
            }
            call.resolve();
        } catch (Exception e) {
            Logger.error("DeviceFiles", "Запись куска не удалась: " + name, e);
            call.reject("Не записать файл: " + e.getMessage());
        }
    }

    /**
     * Publish a file that is already sitting in cache (staged by writeChunk)
     * into the public Downloads folder. Resolves its public URI/path so the
     * caller can open or share it. The staged copy is deleted unless keep=true.
     */
    @PluginMethod
    public void saveToDownloads(PluginCall call) {
        String name = call.getString("name");
        String mime = call.getString("mime", "application/octet-stream");
        if (name == null) { call.reject("Не указано имя файла"); return; }
        // Uses the same path rule as writeChunk, so the name must match the one used while
        // staging.
        File staged = new File(new File(getContext().getCacheDir(), STAGE_DIR), safeName(name));
        if (!staged.exists()) { call.reject("Нечего сохранять: " + name); return; }
        boolean keep = Boolean.TRUE.equals(call.getBoolean("keep", false));
        try {
            JSObject result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? saveViaMediaStore(staged, name, mime)
                    : saveToPublicDir(staged, name);
            // The staged copy goes away after a successful save unless keep is set, for example
            // when the same file is to be shared afterwards.
            if (!keep) staged.delete();
            call.resolve(result);
        } catch (Exception e) {
            Logger.error("DeviceFiles", "Сохранение не удалось: " + name, e);
            // The staged file is deleted on failure too, so without keep a retry needs the chunks
            // to be written again.
            if (!keep) staged.delete();
            call.reject("Не сохранить файл: " + e.getMessage());
        }
    }

    /**
     * Read a saved file's size + mtime. statSaved(uri) → {size, mtime}. A
     * content:// URI is described through the resolver, anything else is
     * treated as a file path. When the file is gone the result is empty.
     */
    @PluginMethod
    public void statSaved(PluginCall call) {
        String uri = call.getString("uri");
        JSObject ret = new JSObject();
        // A missing uri resolves with an empty object, the same answer as for a file that no
        // longer exists.
        if (uri == null) { call.resolve(ret); return; }
        try {
            if (uri.startsWith("content://")) {
                describe(Uri.parse(uri), ret);
            } else {
                File f = new File(uri);
                if (f.exists()) {
                    // Bytes and epoch milliseconds, the same units describe produces, so results
                    // from both branches can be compared.
                    ret.put("size", f.length());
                    ret.put("mtime", f.lastModified());
                }
            }
        } catch (Exception e) {
            // The error is only logged; the call still resolves with whatever fields were filled
            // before the failure.
            Logger.error("DeviceFiles", "Не прочитать сохранённое: " + uri, e);
        }
        call.resolve(ret);
    }

    /**
     * Open a saved file locally. openSaved(uri, mime) → {}. File paths inside
     * the public Downloads directory are turned into FileProvider URIs; the
     * caller's MIME decides the viewer.
     */
    @PluginMethod
    public void openSaved(PluginCall call) {
        String uri = call.getString("uri");
        String mime = call.getString("mime", "application/octet-stream");
        if (uri == null) { call.reject("Не указан адрес файла"); return; }
        try {
            Uri data;
            if (uri.startsWith("content://")) {
                data = Uri.parse(uri);
            } else {
                File file = new File(uri);
                // Plain paths are checked against the canonical Downloads directory before a
                // FileProvider URI is built, so only files below Downloads can be opened this way.
                if (!isInDownloads(file)) { call.reject("Файл вне каталога загрузок: " + uri); return; }
                // getUriForFile throws IllegalArgumentException when the provider's configuration
                // does not cover the path; the catch below turns that into a rejection.
                data = FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".fileprovider", file);
            }
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(data, mime);
            // The read grant lets the chosen viewer read the URI without a storage permission of
            // its own.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivity throws ActivityNotFoundException when no app handles the MIME type,
            // which also ends in the catch.
            getContext().startActivity(view);
            call.resolve();
        } catch (Exception e) {
            Logger.error("DeviceFiles", "Не открыть сохранённое: " + uri, e);
            call.reject("Не открыть файл: " + e.getMessage());
        }
    }

    /** True when {@code file} resolves to a location under the public Downloads directory. */
    private static boolean isInDownloads(File file) throws IOException {
        // Both sides are canonicalised so symlinks or ".." segments cannot make a path outside
        // Downloads look as if it were inside.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getCanonicalFile();
        // The walk starts at the parent and goes up, so /storage/emulated/0/Download/a/b.pdf
        // matches at its grandparent, while the Downloads directory itself never matches.
        for (File p = file.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(dir)) return true;
        }
        return false;
    }

    /** Read a content URI's size (bytes), mtime (epoch ms) and display name.
     *  Leaves them absent when the row is gone. */
    private void describe(Uri uri, JSObject out) {
        // The order of this projection fixes the indexes 0, 1 and 2 read below.
        String[] proj = { MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DISPLAY_NAME };
        try (Cursor cur = getContext().getContentResolver().query(uri, proj, null, null, null)) {
            // A null cursor or an empty result leaves out untouched, which is how callers see that
            // the row is gone.
            if (cur != null && cur.moveToFirst()) {
                out.put("size", cur.getLong(0));
                out.put("mtime", cur.getLong(1) * 1000L); // seconds → ms
                out.put("name", cur.getString(2));
            }
        }
    }

    /**
     * Hand a staged file to another app through the system share sheet. The
     * file is published via FileProvider (a content:// URI) with read
     * permission granted to whatever the user picks.
     */
    @PluginMethod
    public void shareFile(PluginCall call) {
        String name = call.getString("name");
        String mime = call.getString("mime", "application/octet-stream");
        if (name == null) { call.reject("Не указано имя файла"); return; }
        // The staged file itself is shared, not a Downloads copy; it stays in cache until discard,
        // a saveToDownloads without keep, or the sweep on a later first chunk removes it.
        File staged = new File(new File(getContext().getCacheDir(), STAGE_DIR), safeName(name));
        if (!staged.exists()) { call.reject("Нечем делиться: " + name); return; }
        try {
            Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", staged);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant is set on the SEND intent and again on the chooser, which is the
            // intent actually started.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, null);
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            // Resolves once the chooser is launched; it does not report whether the user shared
            // anything.
            call.resolve();
        } catch (Exception e) {
            Logger.error("DeviceFiles", "Не открыть лист обмена: " + name, e);
            call.reject("Не поделиться файлом: " + e.getMessage());
        }
    }

    /** Drop staged files older than {@link #STALE_AFTER_MS}. */
    private static void sweepStale(File dir) {
        // listFiles returns null on an I/O error or when dir is not a directory, and the sweep
        // then does nothing.
        File[] files = dir.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        for (File f : files) {
            // Age counts from the last modification, so each append refreshes it. A file last
            // changed 61 minutes ago is 3,660,000 ms old, which exceeds 3,600,000, so it is
            // deleted; a failed delete is ignored.
            if (now - f.lastModified() > STALE_AFTER_MS) f.delete();
        }
    }

    /** stat(name) reports a staged file's size + mtime, or nothing when it
     *  does not exist. */
    @PluginMethod
    public void stat(PluginCall call) {
        String name = call.getString("name");
        JSObject ret = new JSObject();
        // A null name gets the same empty result as a missing file, so callers only test whether
        // size is present.
        if (name == null) { call.resolve(ret); return; }
        File staged = new File(new File(getContext().getCacheDir(), STAGE_DIR), safeName(name));
        if (staged.exists()) {
            // size covers all chunks written so far.
            ret.put("size", staged.length());
            ret.put("mtime", staged.lastModified());
        }
        call.resolve(ret);
    }

    /**
     * Deletes the staged file for name and resolves in every case, even when nothing was there or
     * the delete failed.
     */
    @PluginMethod
    public void discard(PluginCall call) {
        String name = call.getString("name");
        if (name != null) new File(new File(getContext().getCacheDir(), STAGE_DIR), safeName(name)).delete();
        call.resolve();
    }

    /**
     * Publish into the public Downloads collection via MediaStore. Up to 20
     * attempts are made, each with the next numbered name; the last
     * IllegalStateException is rethrown when all of them fail.
     */
    private JSObject saveViaMediaStore(File staged, String name, String mime) throws Exception {
        Exception last = null;
        // Only IllegalStateException leads to another attempt; any other exception, such as an
        // IOException during the copy, leaves at once.
        for (int attempt = 0; attempt < 20; attempt++) {
            // Attempt 0 uses the name as given, attempt 1 "report (1).pdf", and so on up to
            // "report (19).pdf".
            try { return insertIntoDownloads(staged, numbered(name, attempt), mime); }
            catch (IllegalStateException e) { last = e; }
        }
        // When the loop runs to its end, last holds the twentieth failure, so the fallback
        // exception applies only if last is null.
        throw last != null ? last : new IllegalStateException("MediaStore отказал в записи");
    }

    /** Suggested name for attempt n: name, then "name (n).ext". */
    private static String numbered(String name, int attempt) {
        if (attempt == 0) return name;
        int dot = name.lastIndexOf('.');
        // A dot at index 0 does not mark an extension because dot > 0 fails: ".env" at attempt 2
        // becomes ".env (2)".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        return stem + " (" + attempt + ")" + (dot > 0 ? name.substring(dot) : "");
    }

    /**
     * Insert one pending MediaStore row into Downloads, copy the staged bytes
     * into it, then clear the pending flag. Throws IllegalStateException when
     * the row cannot be created or opened for writing.
     */
    private JSObject insertIntoDownloads(File staged, String name, String mime) throws Exception {
        ContentResolver cr = getContext().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, name);
        v.put(MediaStore.Downloads.MIME_TYPE, mime);
        v.put(MediaStore.Downloads.IS_PENDING, 1); // hide the row until the bytes are fully written
        // insert can return null, which is treated as a refusal so the next numbered name is
        // tried.
        Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (uri == null) throw new IllegalStateException("MediaStore отказал в записи");
        try (InputStream in = new FileInputStream(staged);
             OutputStream out = cr.openOutputStream(uri)) {
            // openOutputStream can return null; the IllegalStateException makes saveViaMediaStore
            // try the next name as well.
            if (out == null) throw new IllegalStateException("Файл не открылся на запись");
            copy(in, out);
        } catch (Exception e) {
            // The pending row would stay hidden in Downloads as a partial file.
            cr.delete(uri, null, null);
            throw e;
        }
        // Clearing the values makes the update change only IS_PENDING.
        v.clear();
        v.put(MediaStore.Downloads.IS_PENDING, 0); // make it visible
        cr.update(uri, v, null, null);

        JSObject ret = new JSObject();
        // On this branch location is just the name of the Downloads folder; the pre-Q branch puts
        // an absolute path under the same key.
        ret.put("location", Environment.DIRECTORY_DOWNLOADS);
        ret.put("uri", uri.toString());
        ret.put("name", name);
        describe(uri, ret); // size + mtime so the caller has a token to compare later
        return ret;
    }

    /** Pre-Q fallback: write straight into the public Downloads directory via
     *  the legacy file API. */
    private JSObject saveToPublicDir(File staged, String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("Каталог загрузок недоступен");
        // uniqueFile numbers from 2, while the MediaStore branch numbers from 1.
        File dest = uniqueFile(dir, name);
        try (InputStream in = new FileInputStream(staged);
             OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        } catch (Exception e) {
            // A partial copy would stay in Downloads as if saved.
            dest.delete();
            throw e;
        }
        JSObject ret = new JSObject();
        ret.put("location", dest.getAbsolutePath());
        ret.put("uri", dest.getAbsolutePath());
        ret.put("name", dest.getName());
        ret.put("size", dest.length());
        ret.put("mtime", dest.lastModified());
        return ret;
    }

    /**
     * A free path in {@code dir}: {@code name}, or {@code name (2).ext},
     * {@code name (3).ext}, ... when taken.
     */
    private static File uniqueFile(File dir, String name) {
        File candidate = new File(dir, name);
        if (!candidate.exists()) return candidate;
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Returns the first free number: with "a.txt" and "a (2).txt" present, the result is "a
        // (3).txt".
        for (int n = 2; ; n++) {
            candidate = new File(dir, stem + " (" + n + ")" + ext);
            if (!candidate.exists()) return candidate;
        }
    }

    /** A filesystem-safe base name: no path separators, no "..". */
    private static String safeName(String name) {
        // Both slash kinds become "_", then each ".." becomes "_": "../x" turns into ".._x" and
        // then "__x", and "..." turns into "_.". Distinct inputs can map to one file, for example
        // "a/b" and "a\b" both become "a_b".
        return name.replaceAll("[/\\\\]", "_").replace("..", "_");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // 64 KiB buffer; only the r bytes of each read are written, since the last read is usually
        // short.
        byte[] buf = new byte[65536];
        int r;
        while ((r = in.read(buf)) != -1) out.write(buf, 0, r);
        out.flush();
    }

}
