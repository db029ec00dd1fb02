package com.garvora.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * Снос данных приложения вне узла: куски файлов, мелодия звонка, кэш,
 * постоянные доступы к папкам, настройки узла и ключ устройства.
 */

public final class RekDeviceData {
    private static final String TAG = "RekDeviceData";

    /** Файл настроек узла. */

    static final String NODE_PREFS = "rek-node";

    private RekDeviceData() {}

    /**
     * Сносит куски файлов, мелодию звонка, кэш, доступы к папкам, настройки
     * узла и ключ устройства. Блокирующе и неатомарно.
     */

    public static void wipe(Context context) throws IOException {
        // Куски файлов; симлинки сносятся как ссылки, без их цели.
        if (!deleteTree(new File(context.getFilesDir(), "chunks"))) {
            // Each failed step throws, so later steps do not run and the steps already done stay
            // done.
            throw new IOException("куски файлов снесены не полностью");
        }
        // Мелодия звонка.
        if (!deleteTree(RekCallRingtone.file(context))) {
            throw new IOException("мелодия звонка осталась");
        }
        // Кэш целиком, каждый корень по своей ветке.
        File cache = context.getCacheDir();
        // listFiles returns null when the cache directory cannot be listed, and then nothing is
        // deleted. The cache directory itself is always kept.
        File[] roots = cache.listFiles();
        if (roots != null) {
            for (File root : roots) {
                if (!deleteTree(root)) {
                    throw new IOException("кэш снесён не полностью: " + root.getName());
                }
            }
        }
        // Постоянные доступы к папкам.
        ContentResolver resolver = context.getContentResolver();
        for (UriPermission grant : resolver.getPersistedUriPermissions()) {
            // Only the modes this grant actually holds are released.
            int modes = 0;
            if (grant.isReadPermission()) modes |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
            if (grant.isWritePermission()) modes |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            resolver.releasePersistableUriPermission(grant.getUri(), modes);
        }
        // Настройки узла вместе с файлом на диске.
        context.deleteSharedPreferences(NODE_PREFS);
        // Ключ устройства.
        try {
            RekDeviceKey.forget();
        } catch (Exception e) {
            throw new IOException("ключ устройства не забыт: " + e.getMessage(), e);
        }
        Log.i(TAG, "данные приложения вне узла снесены");
    }

    /** Рекурсивный снос: симлинку сносит только как ссылку, не трогая её цель.
     * null считается уже снесённым. */
    static boolean deleteTree(File root) {
        if (root == null) return true;
        Path path = root.toPath();
        if (!Files.isSymbolicLink(path) && root.isDirectory()) {
            File[] kids = root.listFiles();
            // A failed child does not stop the walk. The delete of the now non-empty directory
            // then returns false, so the result still reports the failure.
            if (kids != null) for (File kid : kids) deleteTree(kid);
        }
        // Без следования по ссылкам: симлинка видна по своему имени, а не по цели.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return true;
        return root.delete();
    }
}
