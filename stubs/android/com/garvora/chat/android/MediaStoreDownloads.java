/*
 * Stands in for the Downloads collection of Android's media provider (MediaStore, authority
 * "media"), which Robolectric lacks. Rows live over real files in the public Downloads directory:
 * insert makes a pending row with a free display name ("a (1).txt" when "a.txt" is taken), the
 * file is written through openFile, update clears IS_PENDING, and query answers _id,
 * display_name, size, date_modified (seconds), mime_type and is_pending of one row.
 */
package com.garvora.chat.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreDownloads extends ContentProvider {
    private static final class Row {
        File file;
        String mime;
        boolean pending;
    }

    private final Map<Long, Row> rows = new HashMap<>();
    private long lastId;

    /** Registers the provider with the content resolver, as the system has it. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreDownloads.class, MediaStore.AUTHORITY);
    }

    @Override public boolean onCreate() {
        return true;
    }

    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private Row row(Uri uri) throws FileNotFoundException {
        Row row = null;
        try {
            row = rows.get(ContentUris.parseId(uri));
        } catch (RuntimeException ignored) {
            // не адрес строки
        }
        if (row == null) throw new FileNotFoundException("нет строки " + uri);
        return row;
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        if (!MediaStore.Downloads.EXTERNAL_CONTENT_URI.equals(uri)) return null;
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File dir = downloads();
        if (name == null || (!dir.isDirectory() && !dir.mkdirs())) return null;
        File file = ExternalStorageDocuments.freeName(dir, name);
        try {
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        Row row = new Row();
        row.file = file;
        row.mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        row.pending = pending != null && pending != 0;
        rows.put(++lastId, row);
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, lastId);
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        Row row;
        try {
            row = row(uri);
        } catch (FileNotFoundException e) {
            return 0;
        }
        Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        if (pending != null) row.pending = pending != 0;
        return 1;
    }

    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Row row;
        try {
            row = row(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        if (projection == null) {
            projection = new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
                    MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        cursor.newRow().add(MediaStore.MediaColumns._ID, ContentUris.parseId(uri))
                .add(MediaStore.MediaColumns.DISPLAY_NAME, row.file.getName())
                .add(MediaStore.MediaColumns.SIZE, row.file.length())
                .add(MediaStore.MediaColumns.DATE_MODIFIED, row.file.lastModified() / 1000L)
                .add(MediaStore.MediaColumns.MIME_TYPE, row.mime)
                .add(MediaStore.MediaColumns.IS_PENDING, row.pending ? 1 : 0);
        return cursor;
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Row row = rows.remove(ContentUris.parseId(uri));
        return row != null && row.file.delete() ? 1 : 0;
    }

    @Override public String getType(Uri uri) {
        try {
            return row(uri).mime;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(row(uri).file, ParcelFileDescriptor.parseMode(mode));
    }
}
