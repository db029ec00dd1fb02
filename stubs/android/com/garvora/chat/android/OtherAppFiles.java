/*
 * Stands in for the content provider of another app (a gallery or file manager) that shares files
 * into this one with ACTION_SEND / ACTION_SEND_MULTIPLE. It serves real files from its own
 * directory: display name and size (OpenableColumns), type, and open for reading.
 */
package com.garvora.chat.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class OtherAppFiles extends ContentProvider {
    public static final String AUTHORITY = "com.example.gallery.files";

    public static void install() {
        Robolectric.setupContentProvider(OtherAppFiles.class, AUTHORITY);
    }

    /** The other app's own storage. */
    static File dir() {
        File dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("other-app").toFile();
        dir.mkdirs();
        return dir;
    }

    /** The other app puts a file in its storage and answers its content URI. */
    public static Uri put(String name, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir(), name))) {
            out.write(bytes);
        }
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    private static File fileOf(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        File file = name == null || name.contains("/") || name.equals("..") ? null : new File(dir(), name);
        if (file == null || !file.isFile()) throw new FileNotFoundException("нет файла " + uri);
        return file;
    }

    @Override public boolean onCreate() {
        return true;
    }

    /**
     * Ignores selection, selectionArgs and sortOrder, unlike a provider that filters, and answers
     * at most one row for the named file; a requested column other than display name and size
     * comes back null, because MatrixCursor drops values for columns it was not built with.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileOf(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        cursor.newRow().add(OpenableColumns.DISPLAY_NAME, file.getName())
                .add(OpenableColumns.SIZE, file.length());
        return cursor;
    }

    @Override public String getType(Uri uri) {
        return ExternalStorageDocuments.mimeOf(uri.getLastPathSegment());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new SecurityException("только чтение");
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
