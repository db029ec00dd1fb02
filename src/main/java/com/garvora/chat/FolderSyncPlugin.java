/*
 * Exposes a folder the user picks with the Storage Access Framework to the web layer as a
 * Capacitor plugin; pickFolder persists read and write grants on the tree URI, and later calls
 * pass that URI string back as "uri". Reads go one of three ways: a whole-file cache copy
 * (readFile, freed by releaseFile), a bounded base64 range (readRange), or a raw filesystem path
 * (locate, treePath). Writes are staged: writeChunk appends decoded base64 to a cache file keyed
 * by the target name, then commitFile copies it into the folder and deletes it, or discardFile
 * drops it. One watcher created in load backs watchFolder and unwatchFolder and is cleared on
 * destroy.
 */
package com.garvora.chat;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Доступ к папке, выбранной пользователем через SAF (ACTION_OPEN_DOCUMENT_TREE):
 * выбор и забывание папок, листинг, чтение файлов целиком и кусками,
 * перенос файлов в папку и слежение за её изменениями.
 */
@CapacitorPlugin(name = "FolderSync")
public class FolderSyncPlugin extends Plugin {

    /** Подкаталог кэша, куда readFile копирует файлы папки. */
    private static final String READ_DIR = "folder-sync-in";
    /** Подкаталог кэша, где копятся куски файла до переноса в папку. */
    private static final String WRITE_DIR = "folder-sync-out";

    /** Наибольшая длина куска, который отдаёт readRange. */
    private static final long MAX_RANGE = 8L * 1024 * 1024;

    /**
     * Shared by watchFolder, unwatchFolder, forgetAll and handleOnDestroy; it holds the per-folder
     * observers, so it has to exist before any watch call.
     */
    private FolderWatcher watcher;

    @Override
    public void load() {
        // Capacitor calls load when it registers the plugin, ahead of the plugin methods that use
        // watcher.
        watcher = new FolderWatcher(getContext());
    }

    /** Снять слежение со всех папок. */
    void forgetAll() {
        // The null check lets this run even before load has created the watcher; unwatchAll is
        // then skipped.
        if (watcher != null) watcher.unwatchAll();
    }

    /**
     * Открыть системный выбор папки. Результат приходит в pickFolderResult.
     */
    @PluginMethod
    public void pickFolder(PluginCall call) {
        // The tree picker yields a tree URI, which is the form every other method here expects in
        // its "uri" parameter.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Просим чтение, запись и постоянное разрешение на выбранную папку.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The result is routed by name to the @ActivityCallback method below, so this string must
        // match that method's name; the call stays open until the callback answers it.
        startActivityForResult(call, intent, "pickFolderResult");
    }

    @ActivityCallback
    private void pickFolderResult(PluginCall call, ActivityResult result) {
        // A null call leaves nobody to answer, so the result is dropped.
        if (call == null) return;
        Intent data = result.getData();
        // A cancelled picker and a result without data both end up as a null uri, and both are
        // reported as cancellation rather than as an error.
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) {
            // Пользователь отменил выбор.
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        // Закрепляем постоянное разрешение на чтение и запись.
        try {
            // Taking the grant keeps access to the tree across restarts, so grantedFolders can
            // list it later; without it, later calls with the saved URI could fail with
            // SecurityException.
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            getContext().getContentResolver().takePersistableUriPermission(uri, flags);
        } catch (SecurityException e) {
            Logger.error("FolderSync", "Постоянное разрешение на папку не выдано", e);
            // A grant that cannot be persisted fails the whole pick, so the web layer is not
            // handed a URI this plugin could not keep using.
            call.reject(
                "Не удалось закрепить доступ к папке: " + e.getMessage()
            );
            return;
        }
        JSObject out = new JSObject();
        out.put("cancelled", false);
        out.put("uri", uri.toString());
        // The label comes from the tree id via folderLabel; for example, a tree id
        // "primary:Documents/Chat" gives "Chat".
        out.put("label", folderLabel(uri));
        call.resolve(out);
    }

    /**
     * Отпустить постоянное разрешение на папку. Отсутствие разрешения
     * только пишется в лог.
     */
    @PluginMethod
    public void forgetFolder(PluginCall call) {
        String uriText = call.getString("uri");
        if (uriText == null) {
            call.reject("Не указана папка");
            return;
        }
        // The same read and write modes taken in pickFolderResult are released here. Watching is
        // not touched, so unwatchFolder has to be called separately to stop change events for this
        // folder.
        try {
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            getContext().getContentResolver()
                .releasePersistableUriPermission(Uri.parse(uriText), flags);
        } catch (SecurityException e) {
            // Releasing a grant that is not held throws SecurityException, which is only logged,
            // so a second forget of the same folder still resolves.
            Logger.warn("FolderSync", "Разрешение уже отсутствует: " + e.getMessage());
        }
        call.resolve();
    }

    /**
     * Список папок с постоянным разрешением на чтение.
     */
    @PluginMethod
    public void grantedFolders(PluginCall call) {
        JSArray out = new JSArray();
        ContentResolver resolver = getContext().getContentResolver();
        // Only grants this app persisted are listed, and entries without read access are dropped.
        // The writable field reports whether write access was also taken.
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            if (!permission.isReadPermission()) continue;
            JSObject entry = new JSObject();
            entry.put("uri", permission.getUri().toString());
            entry.put("label", folderLabel(permission.getUri()));
            entry.put("writable", permission.isWritePermission());
            out.put(entry);
        }
        call.resolve(new JSObject().put("folders", out));
    }

    /**
     * Плоский список файлов верхнего уровня папки, без рекурсии. Каждая запись:
     *   { name, size, mtime, mime, document? }
     */
    @PluginMethod
    public void listFolder(PluginCall call) {
        String uriText = call.getString("uri");
        if (uriText == null) {
            call.reject("Не указана папка");
            return;
        }
        Uri treeUri = Uri.parse(uriText);
        Uri childrenUri;
        try {
            // getTreeDocumentId throws IllegalArgumentException for a URI that is not a tree URI,
            // and that is reported as "not a folder".
            String docId = DocumentsContract.getTreeDocumentId(treeUri);
            // Only the children of the tree root are queried, so just the top level is listed;
            // sub-folders are skipped below rather than descended into.
            childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                treeUri, docId
            );
        } catch (IllegalArgumentException e) {
            call.reject("Это не папка: " + uriText);
            return;
        }

        // The column order fixes the indexes used below: 0 is name, 1 is size, 2 is mtime, 3 is
        // mime and 4 is the document id.
        String[] projection = {
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DOCUMENT_ID
        };

        JSArray entries = new JSArray();
        ContentResolver resolver = getContext().getContentResolver();
        // try-with-resources closes the cursor on every path, including the early return for a
        // null cursor and the SecurityException branch.
        try (Cursor cursor = resolver.query(childrenUri, projection, null, null, null)) {
            if (cursor == null) {
                call.reject("Папка недоступна: " + uriText);
                return;
            }
            while (cursor.moveToNext()) {
                // mime is read first so that directories are dropped before anything else is read
                // for that row.
                String mime = cursor.getString(3);
                // Вложенные папки пропускаются.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    continue;
                }
                String name = cursor.getString(0);
                // Скрытые файлы пропускаются.
                if (name == null || name.startsWith(".")) continue;
                JSObject entry = new JSObject();
                entry.put("name", name);
                // Size and mtime are read without isNull checks, unlike documentWitness, so an
                // empty column comes out as whatever the cursor's getLong gives for null.
                entry.put("size", cursor.getLong(1));
                entry.put("mtime", cursor.getLong(2));
                entry.put("mime", mime);
                // Адрес документа внутри дерева, если провайдер дал его id.
                String docId = cursor.getString(4);
                // The document URI is built on the tree URI, so it falls under the tree's grant;
                // readRange and locate accept it back as "document" and then skip the name search.
                if (docId != null) {
                    Uri docUri = DocumentsContract.buildDocumentUriUsingTree(
                        treeUri, docId
                    );
                    entry.put("document", docUri.toString());
                }
                entries.put(entry);
            }
        } catch (SecurityException e) {
            call.reject("Доступ к папке отозван: " + e.getMessage());
            return;
        }
        call.resolve(new JSObject().put("entries", entries));
    }

    /**
     * Копирует файл папки во временный каталог кэша и возвращает путь к копии
     * и её размер.
     *
     * @param call { uri, name }
     */
    @PluginMethod
    public void readFile(PluginCall call) {
        String folderUri = call.getString("uri");
        String name = call.getString("name");
        if (folderUri == null || name == null) {
            call.reject("Не указана папка или имя файла");
            return;
        }
        // The lookup is by exact display name among the top-level children; the temporary name
        // also resolves the same way.
        Uri docUri = findDocument(Uri.parse(folderUri), name);
        if (docUri == null) {
            call.reject("Файл не найден: " + name);
            return;
        }
        try {
            File dir = new File(getContext().getCacheDir(), READ_DIR);
            if (!dir.exists() && !dir.mkdirs()) {
                call.reject("Не создать каталог кэша");
                return;
            }
            // The nanoTime prefix keeps repeated reads of the same name from overwriting each
            // other, for example "123456789-report.pdf"; safeCacheName keeps the name inside
            // READ_DIR.
            File cached = new File(dir, System.nanoTime() + "-" + safeCacheName(name));
            try (
                InputStream in = getContext().getContentResolver().openInputStream(docUri);
                OutputStream out = new FileOutputStream(cached)
            ) {
                if (in == null) {
                    call.reject("Файл не читается: " + name);
                    return;
                }
                copy(in, out);
            }
            JSObject result = new JSObject();
            // The path points into the app cache, and the caller should pass it to releaseFile
            // when done, because no other method here removes these copies.
            result.put("path", cached.getAbsolutePath());
            result.put("size", cached.length());
            call.resolve(result);
        } catch (Exception e) {
            Logger.error("FolderSync", "Чтение файла не удалось: " + name, e);
            call.reject("Не прочитать файл: " + e.getMessage());
        }
    }

    /**
     * Читает кусок файла заданной длины с заданного смещения и отдаёт его
     * в base64 вместе с размером и mtime документа.
     *
     * @param call { uri, name, offset, length, document? }
     */
    @PluginMethod
    public void readRange(PluginCall call) {
        String folderUri = call.getString("uri");
        String name = call.getString("name");
        // wholeNumber accepts only non-negative integral JSON numbers, so a string, a fraction or
        // a negative offset comes back as null and is rejected as bad-params.
        Long offset = wholeNumber(call, "offset");
        Long length = wholeNumber(call, "length");
        if (folderUri == null || name == null || offset == null || length == null) {
            call.reject(
                "Нужны папка, имя файла, смещение и длина",
                "bad-params"
            );
            return;
        }
        if (length <= 0) {
            call.reject("Длина диапазона не положительна: " + length, "bad-params");
            return;
        }
        // MAX_RANGE is 8 * 1024 * 1024 = 8388608 bytes; base64 turns that into about 11.2 million
        // characters on the bridge.
        if (length > MAX_RANGE) {
            call.reject(
                "Диапазон больше предела моста: " + length + " при " + MAX_RANGE,
                "range-too-large"
            );
            return;
        }
        // Переданный адрес документа принимается, только если он из этой же
        // папки; иначе документ ищется по имени.
        String document = call.getString("document");
        Uri docUri = null;
        // A document that is not under this tree is rejected outright rather than falling back to
        // the name search.
        if (document != null) {
            docUri = addressWithinTree(Uri.parse(folderUri), Uri.parse(document));
            if (docUri == null) {
                call.reject("Адрес документа не из этой папки: " + document, "bad-params");
                return;
            }
        }
        // docUri is still null here only when no document was passed.
        if (docUri == null) docUri = findDocument(Uri.parse(folderUri), name);
        if (docUri == null) {
            call.reject("Файл не найден: " + name, "not-found");
            return;
        }
        ParcelFileDescriptor pfd;
        try {
            // openFileDescriptor can throw FileNotFoundException for a missing document or
            // SecurityException for a lost grant; the two get different reject codes.
            pfd = getContext().getContentResolver().openFileDescriptor(docUri, "r");
        } catch (SecurityException e) {
            call.reject(
                "Доступ к папке отозван: " + e.getMessage(),
                "access-lost",
                e
            );
            return;
        } catch (Exception e) {
            Logger.error("FolderSync", "Файл не открылся на чтение: " + name, e);
            call.reject(
                "Файл не открылся на чтение: " + name,
                "unreadable",
                e
            );
            return;
        }
        if (pfd == null) {
            call.reject("Файл не открылся на чтение: " + name, "unreadable");
            return;
        }
        // AutoCloseInputStream берёт дескриптор во владение и закрывает его с собой.
        try (
            ParcelFileDescriptor.AutoCloseInputStream in =
                new ParcelFileDescriptor.AutoCloseInputStream(pfd)
        ) {
            // This check runs after the stream has taken the descriptor, so the early return still
            // closes it.
            if (!seekable(pfd.getFileDescriptor())) {
                call.reject(
                    "Поставщик документов отдал канал, а не файл: " + name,
                    "not-seekable"
                );
                return;
            }
            // length has already been bounded by MAX_RANGE, so narrowing it to int cannot
            // overflow; the inner cast unboxes the Long first.
            byte[] buffer = new byte[(int) (long) length];
            // The read goes through the file channel at an absolute offset, which is why a pipe,
            // which has no position, was refused above. The returned count is then compared with
            // the requested length.
            int actual = FolderRange.readFully(in.getChannel(), buffer, offset);
            // For example, a 100-byte file read with offset 90 and length 20 gives actual 10, so
            // the call fails with range-short instead of returning 10 bytes.
            if (actual != buffer.length) {
                // Неполный кусок не отдаётся.
                call.reject(
                    "Файл короче описи: со смещения " + offset +
                    " прочитано " + actual + " из " + length,
                    "range-short"
                );
                return;
            }
            // Size and mtime are taken after the read and come from the provider, not from the
            // descriptor; either one can be -1.
            long[] witness = documentWitness(docUri);
            JSObject out = new JSObject();
            // NO_WRAP keeps the base64 on one line, with no newlines inserted every 76 characters.
            out.put("data", Base64.encodeToString(buffer, Base64.NO_WRAP));
            out.put("size", witness[0]);
            out.put("mtime", witness[1]);
            call.resolve(out);
        } catch (SecurityException e) {
            call.reject("Доступ к папке отозван: " + e.getMessage(), "access-lost", e);
        } catch (Exception e) {
            Logger.error("FolderSync", "Чтение диапазона не удалось: " + name, e);
            call.reject("Не прочитать диапазон " + name + ": " + e.getMessage(), "unreadable", e);
        }
    }

    /**
     * Можно ли перемещаться по дескриптору: у канала или сокета lseek
     * завершается ошибкой.
     */
    private static boolean seekable(FileDescriptor fd) {
        try {
            // Moving by 0 from the current position leaves the offset unchanged, so the probe does
            // not disturb the later read; on a pipe or socket it fails with ESPIPE.
            Os.lseek(fd, 0, OsConstants.SEEK_CUR);
            return true;
        } catch (ErrnoException e) {
            Logger.warn("FolderSync", "Дескриптор не перемещаем: " + e.getMessage());
            return false;
        }
    }

    /**
     * Размер и mtime документа по данным провайдера; -1 там, где провайдер
     * поле не заполнил или запрос не удался.
     */
    private long[] documentWitness(Uri docUri) {
        // Column 0 is size and column 1 is mtime, matching the two slots of the returned array.
        String[] projection = {
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED
        };
        try (Cursor cursor = getContext().getContentResolver()
                .query(docUri, projection, null, null, null)) {
            // An empty cursor, a null cursor and any exception all give {-1, -1}, so a failed
            // query never fails a read that has already succeeded.
            if (cursor == null || !cursor.moveToFirst()) {
                return new long[]{-1, -1};
            }
            long size = cursor.isNull(0) ? -1 : cursor.getLong(0);
            long mtime = cursor.isNull(1) ? -1 : cursor.getLong(1);
            return new long[]{size, mtime};
        } catch (Exception e) {
            Logger.warn("FolderSync", "Свидетель файла не прочитан: " + e.getMessage());
            return new long[]{-1, -1};
        }
    }

    /**
     * Путь в файловой системе к файлу папки. Проверяет, что по пути
     * действительно читаются байты; при неудаче отказ идёт с кодом причины.
     *
     * @param call { uri, name, document? }
     */
    @PluginMethod
    public void locate(PluginCall call) {
        String folderUri = call.getString("uri");
        String name = call.getString("name");
        if (folderUri == null || name == null) {
            call.reject("Нужны папка и имя файла", "bad-params");
            return;
        }
        String document = call.getString("document");
        Uri docUri = null;
        if (document != null) {
            docUri = addressWithinTree(Uri.parse(folderUri), Uri.parse(document));
            if (docUri == null) {
                call.reject("Адрес документа не из этой папки: " + document, "bad-params");
                return;
            }
        }
        if (docUri == null) docUri = findDocument(Uri.parse(folderUri), name);
        if (docUri == null) {
            call.reject("Файл не найден: " + name, "not-found");
            return;
        }
        String documentId;
        try {
            // The id read from the URI's document segment, not a path, is what FolderPath.of works
            // from.
            documentId = DocumentsContract.getDocumentId(docUri);
        } catch (IllegalArgumentException e) {
            call.reject("Адрес документа не разобран: " + name, "no-path", e);
            return;
        }
        // The primary external storage directory and /storage are passed to FolderPath.of along
        // with the authority and the id. When it gives no path, its code becomes the rejection
        // code and its reason is both logged and sent.
        FolderPath decoded = FolderPath.of(
            docUri.getAuthority(),
            documentId,
            Environment.getExternalStorageDirectory(),
            new File("/storage")
        );
        if (decoded.path == null) {
            Logger.warn("FolderSync", "Пути у документа нет: " + decoded.reason);
            call.reject(
                "Путь к байтам " + name + " не называется: " + decoded.reason,
                decoded.code
            );
            return;
        }
        File file = new File(decoded.path);
        // Непустой файл, из которого не читается первый байт, считается недоступным.
        try (InputStream in = new FileInputStream(file)) {
            // Reading one byte confirms that data really arrives. An empty file is accepted
            // without the read, since read would return -1 anyway.
            if (file.length() > 0 && in.read() < 0) {
                call.reject("Путь " + decoded.path + " открылся, а байтов не отдал", "unreadable-path");
                return;
            }
        } catch (SecurityException e) {
            call.reject("Доступ к папке отозван: " + e.getMessage(), "access-lost", e);
            return;
        } catch (Exception e) {
            Logger.warn("FolderSync", "Путь узлу не открылся: " + decoded.path + ": " + e.getMessage());
            call.reject(
                "Путь " + decoded.path + " узлу не открыть: " + e.getMessage(),
                "unreadable-path",
                e
            );
            return;
        }
        JSObject out = new JSObject();
        out.put("location", decoded.path);
        // Size and mtime here come from the File, not from the provider as in readRange, and the
        // result also hands back the resolved document address.
        out.put("size", file.length());
        out.put("mtime", file.lastModified());
        out.put("document", docUri.toString());
        call.resolve(out);
    }

    /**
     * Возвращает адрес документа, если он из того же дерева, что папка,
     * иначе null.
     */
    private Uri addressWithinTree(Uri tree, Uri document) {
        try {
            String treeAuthority = tree.getAuthority();
            // Both authorities and tree ids are passed to FolderPath.inSameTree, whose verdict
            // alone decides whether the document is returned.
            String treeId = DocumentsContract.getTreeDocumentId(tree);
            String docAuthority = document.getAuthority();
            // On a URI built with buildDocumentUriUsingTree this returns the tree id it was built
            // under, so trees are compared, not documents. A URI without a tree segment throws
            // here and yields null.
            String docId = DocumentsContract.getTreeDocumentId(document);
            return FolderPath.inSameTree(treeAuthority, treeId, docAuthority, docId) ? document : null;
        } catch (IllegalArgumentException e) {
            Logger.warn("FolderSync", "Адрес документа не от дерева: " + e.getMessage());
            return null;
        }
    }

    /**
     * Неотрицательное целое из параметра вызова, не больше 2^53; иначе null.
     */
    private static Long wholeNumber(PluginCall call, String key) {
        // opt reads the raw JSON value, so a numeric string such as "10" is not a Number and is
        // refused.
        Object value = call.getData().opt(key);
        if (!(value instanceof Number)) return null;
        double number = ((Number) value).doubleValue();
        // 2^53 = 9007199254740992 is the upper end of the range in which a JavaScript number holds
        // every integer exactly. For example, 4.5 fails the floor test, -1 fails the sign test and
        // 1e16 fails the bound.
        if (number < 0 || number != Math.floor(number) || number > 9_007_199_254_740_992d) {
            return null;
        }
        return (long) number;
    }

    /**
     * Удалить временный файл, созданный readFile.
     */
    @PluginMethod
    public void releaseFile(PluginCall call) {
        String path = call.getString("path");
        // A missing path resolves as success, so releasing is a no-op rather than an error.
        if (path == null) {
            call.resolve();
            return;
        }
        // Удаляем только файлы из своего каталога чтения.
        File file = new File(path);
        File cacheDir = new File(getContext().getCacheDir(), READ_DIR);
        // Only a file whose parent equals the read cache directory is deleted; a path elsewhere,
        // or in a subdirectory of it, is ignored, and the call still resolves.
        if (file.getParentFile() != null && file.getParentFile().equals(cacheDir)) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        call.resolve();
    }

    /**
     * Записать кусок выгружаемого файла во временный файл кэша. commitFile
     * затем переносит его в папку.
     */
    @PluginMethod
    public void writeChunk(PluginCall call) {
        String name = call.getString("name");
        String data = call.getString("data");
        // append defaults to false, so the first chunk of a file must be sent without it to
        // truncate anything left over from an earlier upload of that name; later chunks set append
        // to true.
        boolean append = Boolean.TRUE.equals(call.getBoolean("append", false));
        if (name == null || data == null) {
            call.reject("Не указано имя файла или содержимое");
            return;
        }
        try {
            File dir = new File(getContext().getCacheDir(), WRITE_DIR);
            if (!dir.exists() && !dir.mkdirs()) {
                call.reject("Не создать каталог кэша");
                return;
            }
            // Chunks for one name accumulate in a single file keyed by the sanitised name, so they
            // have to be written in order, one upload per name at a time.
            File out = new File(dir, safeCacheName(name));
            try (FileOutputStream stream = new FileOutputStream(out, append)) {
                // Malformed base64 makes decode throw IllegalArgumentException, which is caught
                // below and reported as a write failure.
                stream.write(Base64.decode(data, Base64.DEFAULT));
            }
            call.resolve();
        } catch (Exception e) {
            Logger.error("FolderSync", "Запись куска не удалась: " + name, e);
            call.reject("Не записать файл: " + e.getMessage());
        }
    }

    /**
     * Перенести накопленный временный файл в папку. Если провайдер умеет
     * переименование, файл пишется под временным именем и потом
     * переименовывается. При ошибке недописанный документ удаляется.
     */
    @PluginMethod
    public void commitFile(PluginCall call) {
        String folderUri = call.getString("uri");
        String name = call.getString("name");
        // requestMime is used only when the provider cannot rename; with rename, the document is
        // created as application/octet-stream and this value is not applied.
        String requestMime = call.getString("mime", "application/octet-stream");
        if (folderUri == null || name == null) {
            call.reject("Не указана папка или имя файла");
            return;
        }
        // The source is found through the same safeCacheName mapping writeChunk used, so name must
        // match the one the chunks were written under.
        File source = new File(new File(getContext().getCacheDir(), WRITE_DIR), safeCacheName(name));
        if (!source.exists()) {
            call.reject("Нечего переносить: " + name);
            return;
        }
        Uri docTree = Uri.parse(folderUri);
        boolean rename;
        Uri target = null;
        try {
            // The document is created directly under the tree root, so it lands at the top level
            // that listFolder and findDocument see.
            String parentDocId = DocumentsContract.getTreeDocumentId(docTree);
            Uri parentDocUri = DocumentsContract.buildDocumentUriUsingTree(
                docTree, parentDocId
            );
            rename = supportsRename(parentDocUri);
            Logger.info("FolderSync", rename
                ? "Перенос через временное имя: " + name
                : "Поставщик не умеет переименование, пишем сразу: " + name);
            // With rename, the partial name starts with a dot, so listFolder skips the
            // half-written document until it gets its final name.
            target = DocumentsContract.createDocument(
                getContext().getContentResolver(),
                parentDocUri,
                // Под временным именем документ создаётся с нейтральным типом.
                rename ? "application/octet-stream" : requestMime,
                rename ? partialName(name) : name
            );
            if (target == null) {
                call.reject("Не создать файл в папке: " + name);
                return;
            }
            // The output stream is closed at the end of this block, before any rename, so all
            // bytes are in place when the document takes its final name.
            try (
                InputStream in = new FileInputStream(source);
                OutputStream out = getContext().getContentResolver().openOutputStream(target)
            ) {
                if (out == null) {
                    call.reject("Файл в папке не открылся на запись: " + name);
                    return;
                }
                copy(in, out);
            }
            if (rename) {
                // Провайдер может вернуть новый адрес после переименования.
                Uri finalUri = DocumentsContract.renameDocument(
                    getContext().getContentResolver(), target, name
                );
                // A non-null result replaces target, since the provider may give the renamed
                // document a new address.
                if (finalUri != null) target = finalUri;
            }
            // noinspection ResultOfMethodCallIgnored
            source.delete();
            call.resolve();
        } catch (Exception e) {
            Logger.error("FolderSync", "Перенос файла в папку не удался: " + name, e);
            // target is still null if the failure happened before createDocument returned, and
            // then nothing is deleted; otherwise the partly written document is removed under
            // whichever name it has.
            deleteQuietly(target);
            call.reject("Не записать файл в папку: " + e.getMessage());
        }
    }

    /**
     * Поддерживает ли провайдер переименование документа (FLAG_SUPPORTS_RENAME).
     * При ошибке запроса считается, что нет.
     */
    private boolean supportsRename(Uri docUri) {
        String[] projection = {DocumentsContract.Document.COLUMN_FLAGS};
        try (Cursor cursor = getContext().getContentResolver()
                .query(docUri, projection, null, null, null)) {
            // The flags checked are those of the document passed in, which commitFile makes the
            // tree root; a null cursor or an empty row counts as no rename.
            if (cursor == null || !cursor.moveToFirst()) return false;
            int flags = cursor.getInt(0);
            return (flags & DocumentsContract.Document.FLAG_SUPPORTS_RENAME) != 0;
        } catch (Exception e) {
            Logger.warn("FolderSync", "Возможности папки не прочитаны: " + e.getMessage());
            return false;
        }
    }

    /**
     * Скрытое временное имя для недописанного файла.
     */
    private static String partialName(String name) {
        // For example, "photo.jpg" becomes ".photo.jpg.part", and the leading dot makes listFolder
        // treat it as hidden.
        return "." + name + ".part";
    }

    /**
     * Best-effort removal on the commit error path: null means nothing was created, and a failed
     * delete is only logged, so the original error still reaches the caller.
     */
    private void deleteQuietly(Uri target) {
        if (target == null) return;
        try {
            DocumentsContract.deleteDocument(getContext().getContentResolver(), target);
        } catch (Exception e) {
            Logger.warn("FolderSync", "Недописанный файл не убран: " + e.getMessage());
        }
    }

    /**
     * Удалить временный файл выгрузки без переноса в папку.
     */
    @PluginMethod
    public void discardFile(PluginCall call) {
        String name = call.getString("name");
        if (name != null) {
            // This uses the same safeCacheName mapping as writeChunk, so it drops the file those
            // chunks built; a missing name or a missing file still resolves.
            File out = new File(new File(getContext().getCacheDir(), WRITE_DIR), safeCacheName(name));
            //noinspection ResultOfMethodCallIgnored
            out.delete();
        }
        call.resolve();
    }

    /**
     * Поддерживается ли и выдан ли доступ ко всем файлам (Android 11+).
     */
    @PluginMethod
    public void allFilesAccess(PluginCall call) {
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        // isExternalStorageManager exists only from API 30 (R), and the short-circuit keeps it
        // from being called on older systems.
        boolean granted = supported && Environment.isExternalStorageManager();
        call.resolve(new JSObject().put("supported", supported).put("granted", granted));
    }

    /**
     * Открыть экран настроек доступа ко всем файлам. Пробуются по очереди
     * экран для приложения, общий экран и сведения о приложении.
     */
    @PluginMethod
    public void openAllFilesAccess(PluginCall call) {
        String pkg = getContext().getPackageName();
        List<Intent> tries = new ArrayList<>();
        // The order runs from most to least specific: the per-app all-files screen, then the
        // global list, then app details, which is added on every version so older systems still
        // get a screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            tries.add(new Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + pkg)
            ));
            tries.add(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
        tries.add(new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + pkg)
        ));
        for (Intent intent : tries) {
            // NEW_TASK lets startActivity work whatever kind of Context getContext returns.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // The first screen that starts resolves the call even though granting happens
                // later in Settings, so the caller has to ask allFilesAccess again afterwards.
                getContext().startActivity(intent);
                call.resolve();
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // Пробуем следующий экран.
            }
        }
        call.reject("экрана выдачи доступа ко всем файлам на площадке нет");
    }

    /**
     * Путь в файловой системе к корню папки либо код и причина, почему его нет.
     */
    @PluginMethod
    public void treePath(PluginCall call) {
        String folderUri = call.getString("uri");
        if (folderUri == null) {
            call.reject("Не указана папка");
            return;
        }
        Uri tree = Uri.parse(folderUri);
        String treeId;
        try {
            treeId = DocumentsContract.getTreeDocumentId(tree);
        } catch (IllegalArgumentException e) {
            call.reject("Это не папка: " + folderUri);
            return;
        }
        // Unlike locate, a missing path is not an error here: the result carries either code and
        // reason or path alone, and the caller tells the two apart by which key is present.
        FolderPath decoded = FolderPath.ofTree(
            tree.getAuthority(),
            treeId,
            Environment.getExternalStorageDirectory(),
            new File("/storage")
        );
        // This branch is chosen by code, whereas locate tests path.
        if (decoded.code != null) {
            call.resolve(new JSObject().put("code", decoded.code).put("reason", decoded.reason));
            return;
        }
        call.resolve(new JSObject().put("path", decoded.path));
    }

    /**
     * Следить за папкой; при изменениях приходит событие "folderChanged" с её адресом.
     */
    @PluginMethod
    public void watchFolder(PluginCall call) {
        String folderUri = call.getString("uri");
        if (folderUri == null) {
            call.reject("Не указана папка");
            return;
        }
        boolean present;
        try {
            // The listener forwards each changed URI the watcher reports to JavaScript as a
            // folderChanged event. The returned boolean says whether the folder could be watched,
            // and bad URIs or lost grants arrive as exceptions.
            present = watcher.watch(folderUri, changed ->
                notifyListeners("folderChanged", new JSObject().put("uri", changed))
            );
        } catch (IllegalArgumentException e) {
            call.reject("Это не папка: " + folderUri);
            return;
        } catch (SecurityException e) {
            call.reject("Доступ к папке отозван: " + e.getMessage());
            return;
        }
        if (!present) {
            call.reject("Папка недоступна: " + folderUri);
            return;
        }
        call.resolve(new JSObject().put("watching", true));
    }

    @PluginMethod
    public void unwatchFolder(PluginCall call) {
        String folderUri = call.getString("uri");
        // A missing uri resolves without touching the watcher.
        if (folderUri != null) watcher.unwatch(folderUri);
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Every watch is stopped before the base class tears the plugin down.
        watcher.unwatchAll();
        super.handleOnDestroy();
    }

    /**
     * Ищет документ верхнего уровня папки по отображаемому имени.
     */
    private Uri findDocument(Uri treeUri, String name) {
        // Returns null for a non-tree URI, a null cursor, a revoked grant or no matching name;
        // callers treat every null as "not found".
        Uri childUri;
        try {
            String docId = DocumentsContract.getTreeDocumentId(treeUri);
            childUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String[] projection = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME
        };
        try (Cursor cursor = getContext().getContentResolver()
                .query(childUri, projection, null, null, null)) {
            if (cursor == null) return null;
            while (cursor.moveToNext()) {
                // The match is exact and case-sensitive on display name, and the first matching
                // row wins, so duplicate names resolve to whichever one the provider lists first.
                if (name.equals(cursor.getString(1))) {
                    return DocumentsContract.buildDocumentUriUsingTree(
                        treeUri, cursor.getString(0)
                    );
                }
            }
        } catch (SecurityException e) {
            Logger.warn("FolderSync", "Доступ к папке отозван: " + e.getMessage());
        }
        return null;
    }

    /**
     * Убирает из имени разделители путей и "..", чтобы файл не вышел за
     * пределы каталога кэша.
     */
    private static String safeCacheName(String name) {
        // For example, "a/../b\c" first becomes "a_.._b_c" and then "a___b_c".
        return name.replaceAll("[/\\\\]", "_").replace("..", "_");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The loop uses a 64 KiB buffer and ends only at end of stream; flush pushes out any
        // buffered bytes before the caller's try-with-resources closes both streams.
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    /**
     * Короткое имя папки: последний сегмент пути из id дерева вида
     * "<том>:<путь>".
     */
    private static String folderLabel(Uri treeUri) {
        String docId;
        try {
            // For a URI that is not a tree URI, the last path segment is returned instead, or the
            // whole URI string if there is no segment.
            docId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (IllegalArgumentException e) {
            return treeUri.getLastPathSegment() != null
                ? treeUri.getLastPathSegment()
                : treeUri.toString();
        }
        // For example, "primary:Download/Chat" gives "Chat", "primary:" has an empty tail and
        // returns the whole id, and an id without a colon is treated entirely as path.
        int colon = docId.lastIndexOf(':');
        String tail = colon >= 0 ? docId.substring(colon + 1) : docId;
        if (tail.isEmpty()) return docId;
        int slash = tail.lastIndexOf('/');
        return slash >= 0 ? tail.substring(slash + 1) : tail;
    }
}
