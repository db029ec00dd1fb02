package com.garvora.chat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Выбор: писать ли вывод узла в общий логкат.
 *
 * <p>Выбор хранится в {@link SharedPreferences}, чтобы доживать до
 * перезапуска службы и телефона.
 */
final class RekNodeLogMirror {

    private static final String PREFS = "rek-node-log";
    private static final String MIRROR = "mirror";

    private RekNodeLogMirror() {}

    /**
     * Дублировать ли вывод узла в логкат.
     *
     * <p>Явный выбор берётся как есть; без него — по отладочности сборки.
     */
    static boolean on(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // FLAG_DEBUGGABLE is set only in debuggable builds.
        boolean debug = (ctx.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // contains() tells "never chosen" apart from an explicit false. The getBoolean default is
        // used only when decide ignores it.
        return decide(p.contains(MIRROR), p.getBoolean(MIRROR, false), debug);
    }

    /** Чистое ядро выбора по умолчанию — без Android. */
    static boolean decide(boolean chosen, boolean stored, boolean debug) {
        // decide(false, false, true) gives true; decide(true, false, true) gives false.
        return chosen ? stored : debug;
    }

    static void set(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(MIRROR, on).apply();
    }

    /** Сделан ли явный выбор, а не взято умолчание. */
    static boolean chosen(Context ctx) {
        return prefs(ctx).contains(MIRROR);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
