/*
 * Keeps one open children cursor and one ContentObserver per tree URI string in a map, and calls
 * the listener whenever either of them reports a change. The cursor stays open and the observer
 * registered until unwatch or unwatchAll removes the entry, so every successful watch needs a
 * matching unwatch. All public methods lock the instance, keeping the map consistent across
 * threads, while callbacks arrive on the main looper.
 */
package com.garvora.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Observe a chosen folder through the SAF tree URI's children URI. A cursor
 * over the children is kept open and observed together with the children
 * URI; any change notification is reported to the listener on the main
 * thread with the tree URI.
 */
public class FolderWatcher {
    public interface Listener { void onFolderChanged(String treeUri); }

    private static class Watch {
        final Cursor cursor;
        final ContentObserver observer;
        final Uri children;

        Watch(Cursor cursor, ContentObserver observer, Uri children) {
            this.cursor = cursor;
            this.observer = observer;
            this.children = children;
        }
    }

    private final Context context;
    private final Map<String, Watch> watches = new HashMap<>();

    public FolderWatcher(Context context) {
        this.context = context;
    }

    /**
     * Returns false when the provider returns no cursor for the tree's
     * children; true when the tree is (already) being watched.
     */
    public synchronized boolean watch(String treeUri, Listener listener) {
        // Keyed by the exact string, so a repeated watch with another listener keeps the first
        // listener.
        if (watches.containsKey(treeUri)) return true;
        Uri tree = Uri.parse(treeUri);
        String documentId = DocumentsContract.getTreeDocumentId(tree);
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                children, new String[]{ DocumentsContract.Document.COLUMN_DOCUMENT_ID },
                null, null, null);
        // Nothing is registered or stored when the query returns null, so a failed watch needs no
        // unwatch.
        if (cursor == null) return false;

        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override public void onChange(boolean selfChange) {
                listener.onFolderChanged(treeUri);
            }
        };
        // Observe both the open cursor and the children URI (with descendants).
        cursor.registerContentObserver(observer);
        // notifyForDescendants=true also reports changes below the children URI.
        resolver.registerContentObserver(children, true, observer);
        watches.put(treeUri, new Watch(cursor, observer, children));
        return true;
    }

    public synchronized void unwatch(String treeUri) {
        Watch watch = watches.remove(treeUri);
        if (watch == null) return;
        // Both registrations made in watch are undone before the cursor is closed.
        context.getContentResolver().unregisterContentObserver(watch.observer);
        watch.cursor.unregisterContentObserver(watch.observer);
        watch.cursor.close();
    }

    public synchronized void unwatchAll() {
        // Iterates over a copy of the keys because unwatch removes entries; iterating keySet
        // directly would throw ConcurrentModificationException.
        for (String treeUri : new ArrayList<>(watches.keySet())) unwatch(treeUri);
    }

    public synchronized boolean isWatching(String treeUri) {
        return watches.containsKey(treeUri);
    }
}
