/*
 * Maps a document id from the external storage provider to a filesystem path and refuses every
 * other provider. The result is either a path, or a null path with code "no-path" and a message in
 * reason. of handles a document inside a volume, while ofTree also accepts a bare volume root and
 * otherwise passes straight to of. The primary volume maps to the caller's primary directory and
 * any other volume to a directory of the same name under storageRoot, both given by the caller.
 */
package com.garvora.chat;

import java.io.File;

/**
 * Resolve a filesystem path for a document from its provider and document
 * id. Only the external storage provider's ids ("volume:relative/path") are
 * understood; anything else is refused with a reason instead of guessed.
 */
final class FolderPath {
    static final String EXTERNAL_STORAGE = "com.android.externalstorage.documents";
    private static final String PRIMARY = "primary";

    /** The resolved absolute path, or null. */
    final String path;
    /** Cause token when path is null. */
    final String code;
    /** Human-readable cause when path is null. */
    final String reason;

    /**
     * found and none are the only ways to build an instance, so exactly one of path and code is
     * set.
     */
    private FolderPath(String path, String code, String reason) {
        this.path = path;
        this.code = code;
        this.reason = reason;
    }

    private static FolderPath found(String path) {
        return new FolderPath(path, null, null);
    }

    private static FolderPath none(String reason) {
        return new FolderPath(null, "no-path", reason);
    }

    /**
     * Like {@link #of}, but also accepts a tree root id of the form
     * "volume:", which resolves to the volume root itself. The primary
     * volume maps to {@code primary}, others to a directory under
     * {@code storageRoot}.
     */
    static FolderPath ofTree(String provider, String documentId, File primary, File storageRoot) {
        // Only an external-storage id ending in ":" takes the root branch; everything else, null
        // ids included, goes to of, which reports the refusal.
        if (!EXTERNAL_STORAGE.equals(provider) || documentId == null || !documentId.endsWith(":")) {
            return of(provider, documentId, primary, storageRoot);
        }
        String volume = documentId.substring(0, documentId.length() - 1);
        if (volume.isEmpty()) return none("идентификатор " + documentId + " не называет том");
        // A volume with a ".." segment would escape storageRoot.
        if (hasParentStep(volume)) return none("идентификатор " + documentId + " выходит за корень тома");
        // Example: "card:" with storageRoot /storage resolves to /storage/card, and "primary:"
        // resolves to primary.
        File root = PRIMARY.equals(volume) ? primary : new File(storageRoot, volume);
        // Only primary can be null here, since new File never yields null.
        if (root == null) return none("корень тома " + volume + " неизвестен");
        return found(root.getPath());
    }

    static FolderPath of(String provider, String documentId, File primary, File storageRoot) {
        if (provider == null || documentId == null) {
            return none("нет поставщика или идентификатора документа");
        }
        if (!EXTERNAL_STORAGE.equals(provider)) {
            return none("поставщик " + provider + " пути не называет");
        }
        // Splitting at the first colon keeps any later colons in the path: "primary:Music/a.mp3"
        // gives volume "primary" and path "Music/a.mp3".
        int colon = documentId.indexOf(':');
        if (colon < 0) return none("идентификатор " + documentId + " не называет том");
        String volume = documentId.substring(0, colon);
        String docPath = documentId.substring(colon + 1);
        if (volume.isEmpty()) return none("идентификатор " + documentId + " не называет том");
        // A bare root id is refused here; ofTree is the entry point that accepts it.
        if (docPath.isEmpty()) return none("идентификатор " + documentId + " указывает на корень тома");
        // A path or volume with a ".." segment would escape the volume root or storageRoot.
        if (hasParentStep(docPath) || hasParentStep(volume)) {
            return none("идентификатор " + documentId + " выходит за корень тома");
        }
        File root = PRIMARY.equals(volume) ? primary : new File(storageRoot, volume);
        if (root == null) return none("корень тома " + volume + " неизвестен");
        return found(new File(root, docPath).getPath());
    }

    private static boolean hasParentStep(String docPath) {
        // Only whole ".." segments count, so "a/../b" is refused and "a..b" is not; only "/"
        // separates segments here.
        for (String segment : docPath.split("/")) {
            if ("..".equals(segment)) return true;
        }
        return false;
    }

    /**
     * True when both provider/document-id pairs are present and identical.
     */
    static boolean inSameTree(String treeProvider, String treeDocId,
                              String provider, String documentId) {
        // Plain string equality: only the exact same document matches, not a document deeper
        // inside the tree.
        return treeProvider != null && treeDocId != null
                && provider != null && documentId != null
                && treeProvider.equals(provider) && treeDocId.equals(documentId);
    }
}
