/*
 * Stores content-addressed chunks for a Capacitor web layer under the app's files directory, each
 * file named by the lowercase hex SHA-256 of its bytes. put checks the Base64 payload against its
 * hash, writes it to a temporary file and renames it into a two-level directory tree. get, has and
 * remove look chunks up through the same chunkFile layout. list and facts walk that tree
 * recursively. A file's last-modified time is set on write and bumped by get, and facts reports it
 * as the last-use time.
 */
package com.garvora.chat;

import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "BlobChunks")
public class BlobChunksPlugin extends Plugin {

    /**
     * Subdirectory name joined to the app's files directory by root().
     */
    static final String ROOT = "chunks";

    /**
     * Matches exactly 64 lowercase hex characters, the same format sha256 produces, so uppercase
     * hashes are rejected.
     */
    private static final Pattern HASH = Pattern.compile("^[0-9a-f]{64}$");

    @PluginMethod
    public void put(PluginCall call) {
        final String hash = call.getString("hash");
        final String data = call.getString("data");
        if (hash == null || data == null) {
            call.reject("Не указан хеш куска или содержимое");
            return;
        }
        // Validation happens before any path is built, so chunkFile's substring calls always have
        // at least four characters to cut.
        if (!HASH.matcher(hash).matches()) {
            call.reject("Не похоже на хеш куска: " + hash);
            return;
        }
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which reaches the
            // generic catch below.
            final byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            // This is exact string equality, so a hash that would match in another letter case
            // still fails here.
            if (!sha256(bytes).equals(hash)) {
                call.reject("Содержимое не сходится с хешем: " + hash);
                return;
            }
            final File file = chunkFile(hash);
            final File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                call.reject("Не создать каталог хранилища");
                return;
            }
            // Через временный файл с уникальным именем, чтобы параллельная запись того же куска
            // не порвала файл.
            final File temp = new File(dir, hash + "." + Long.toHexString(System.nanoTime()) + ".part");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(bytes);
            } catch (IOException e) {
                // Недописанный временный файл не виден ни list, ни remove: убираем его сразу.
                temp.delete();
                throw e;
            }
            // A failed rename with the target already present means another writer finished the
            // same chunk first. Its content was verified against the same hash, so this call
            // resolves as a success.
            if (!temp.renameTo(file)) {
                temp.delete();
                if (!file.exists()) {
                    call.reject("Не переименовать кусок: " + hash);
                    return;
                }
            }
            call.resolve();
        } catch (IOException e) {
            // The message may be null and is normalized to empty text. Disk-full is recognized
            // only by the errno name or phrase appearing in that text.
            final String msg = e.getMessage() == null ? "" : e.getMessage();
            if (msg.contains("ENOSPC") || msg.contains("No space left")) {
                Logger.error("BlobChunks", "Диск кончился: " + hash, e);
                call.reject("Места на диске нет");
            } else {
                Logger.error("BlobChunks", "Запись куска не удалась: " + hash, e);
                call.reject("Не записать кусок: " + msg);
            }
        } catch (Exception e) {
            Logger.error("BlobChunks", "Запись куска не удалась: " + hash, e);
            call.reject("Не записать кусок: " + e.getMessage());
        }
    }

    @PluginMethod
    public void get(PluginCall call) {
        final String hash = call.getString("hash");
        if (hash == null || !HASH.matcher(hash).matches()) {
            call.reject("Не похоже на хеш куска: " + hash);
            return;
        }
        final File file = chunkFile(hash);
        final JSObject out = new JSObject();
        // A missing chunk still resolves, with an empty object, so callers detect absence by the
        // missing path key.
        if (file.exists()) {
            out.put("path", file.getAbsolutePath());
            out.put("size", file.length());
            // Чтение обновляет время последнего использования куска.
            file.setLastModified(System.currentTimeMillis());
        }
        call.resolve(out);
    }

    /** Какие из переданных кусков уже есть на диске. */
    @PluginMethod
    public void has(PluginCall call) {
        final JSArray hashes = call.getArray("hashes");
        if (hashes == null) {
            call.reject("Не указаны хеши");
            return;
        }
        final JSArray present = new JSArray();
        try {
            for (Object item : hashes.toList()) {
                // Non-string items are turned into text and simply fail the pattern. Matching
                // hashes are output in input order, and duplicates are kept.
                final String hash = String.valueOf(item);
                if (HASH.matcher(hash).matches() && chunkFile(hash).exists()) {
                    present.put(hash);
                }
            }
        } catch (Exception e) {
            call.reject("Не разобрать список хешей: " + e.getMessage());
            return;
        }
        final JSObject out = new JSObject();
        out.put("present", present);
        call.resolve(out);
    }

    /** Удаляет куски с диска вместе с опустевшими каталогами. */
    @PluginMethod
    public void remove(PluginCall call) {
        final JSArray hashes = call.getArray("hashes");
        if (hashes == null) {
            call.reject("Не указаны хеши");
            return;
        }
        try {
            for (Object item : hashes.toList()) {
                final String hash = String.valueOf(item);
                if (!HASH.matcher(hash).matches()) {
                    continue;
                }
                final File file = chunkFile(hash);
                if (file.exists()) {
                    // The delete result is ignored. If the file survives, pruneEmpty finds the
                    // directory non-empty and stops.
                    file.delete();
                }
                // Runs even when the chunk was already absent, so empty directories left from
                // earlier removals are cleared too.
                pruneEmpty(file.getParentFile());
            }
            call.resolve();
        } catch (Exception e) {
            Logger.error("BlobChunks", "Уборка кусков не удалась", e);
            call.reject("Не убрать куски: " + e.getMessage());
        }
    }

    /** Все хранимые куски: хеши и общий объём. */
    @PluginMethod
    public void list(PluginCall call) {
        final List<String> hashes = new ArrayList<>();
        // A one-element array lets the recursive collect add into a shared total.
        final long[] bytes = new long[]{0};
        collect(root(), hashes, bytes);
        final JSObject out = new JSObject();
        out.put("hashes", new JSArray(hashes));
        out.put("bytes", bytes[0]);
        call.resolve(out);
    }

    /** Все хранимые куски с временами: когда записали и когда последний раз использовали. */
    @PluginMethod
    public void facts(PluginCall call) {
        final JSArray rows = new JSArray();
        collectFacts(root(), rows);
        final JSObject out = new JSObject();
        out.put("rows", rows);
        call.resolve(out);
    }

    /** Сколько места на разделе с хранилищем. */
    @PluginMethod
    public void space(PluginCall call) {
        // Reads the partition holding filesDir, which is also where root() lives.
        final File dir = getContext().getFilesDir();
        final JSObject out = new JSObject();
        out.put("free", dir.getUsableSpace());
        out.put("total", dir.getTotalSpace());
        call.resolve(out);
    }

    /** Каталог всех кусков во внутреннем хранилище. */
    private File root() {
        return new File(getContext().getFilesDir(), ROOT);
    }

    /** Путь куска с раскладкой по двум уровням каталогов из первых символов хеша. */
    private File chunkFile(String hash) {
        // For example, hash "ab12…" maps to chunks/ab/12/ab12…, spreading files over up to 256 ×
        // 256 leaf directories.
        return new File(new File(new File(root(), hash.substring(0, 2)), hash.substring(2, 4)), hash);
    }

    /** Обходит дерево кусков, добавляя хеши и суммируя байты. */
    private void collect(File dir, List<String> hashes, long[] bytes) {
        // listFiles returns null for a missing or unreadable directory, so an empty store yields
        // no hashes and zero bytes.
        final File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, hashes, bytes);
            } else if (HASH.matcher(child.getName()).matches()) {
                hashes.add(child.getName());
                bytes[0] += child.length();
            }
        }
    }

    private void collectFacts(File dir, JSArray rows) {
        final File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFacts(child, rows);
            } else if (HASH.matcher(child.getName()).matches()) {
                // This value doubles as the fallback creation time when no birth time is
                // available.
                final long used = child.lastModified();
                final JSObject row = new JSObject();
                row.put("hash", child.getName());
                row.put("size", child.length());
                row.put("storedAt", createdAt(child, used));
                row.put("usedAt", used);
                rows.put(row);
            }
        }
    }

    /** Время создания файла, если его можно узнать, иначе переданное запасное время. */
    private long createdAt(File file, long fallback) {
        // The java.nio.file attribute API requires API level 26 or higher. Older devices always
        // use the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                final long birth = Files.readAttributes(file.toPath(), BasicFileAttributes.class)
                    .creationTime().toMillis();
                // A zero or negative creation time is treated as unknown.
                if (birth > 0) {
                    return birth;
                }
            } catch (Exception e) {
                // нет атрибута на этой ФС — берём запасное время
            }
        }
        return fallback;
    }

    /** Стирает пустые каталоги от убранного куска вверх, не трогая корень. */
    private void pruneEmpty(File dir) {
        final File stop = root();
        // Walking stops at root, so the chunks directory itself is never removed. From
        // chunks/ab/12, it deletes 12, then ab if empty, then halts.
        while (dir != null && !dir.equals(stop)) {
            final String[] left = dir.list();
            // Stops at the first directory that cannot be listed, still has entries or refuses
            // deletion, leaving every ancestor untouched.
            if (left == null || left.length > 0 || !dir.delete()) {
                return;
            }
            dir = dir.getParentFile();
        }
    }

    private static String sha256(byte[] bytes) throws Exception {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        final StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // With a byte argument, %x formats the unsigned value, so -1 becomes "ff". Each byte
            // yields two digits, giving 64 characters for the 32-byte digest.
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }
}
