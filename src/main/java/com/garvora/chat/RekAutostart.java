/*
 * Records the wall-clock boot time in private preferences through markBootHandled. current
 * compares that record with the present boot's time and uptime to tell whether the mark was made
 * during this boot.
 */
package com.garvora.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

final class RekAutostart {

    enum State { WORKED, MISSED, UNKNOWN }

    static final long SAME_BOOT_MS = 5_000L;

    static final long DECIDE_AFTER_MS = 120_000L;

    private static final String PREFS = "rek-autostart";
    private static final String BOOT_AT = "boot-at";

    private RekAutostart() {}

    /**
     * Times within 5 s count as one boot, since bootAt shifts slightly between calls: saved
     * 1000000 against now 1003000 gives WORKED. With no match, 120 s of uptime gives MISSED and
     * less gives UNKNOWN; a saved 0 means the boot was never marked.
     */
    static State state(long bootNow, long bootSaved, long uptime) {
        if (bootSaved > 0 && Math.abs(bootNow - bootSaved) < SAME_BOOT_MS) return State.WORKED;
        if (uptime >= DECIDE_AFTER_MS) return State.MISSED;
        return State.UNKNOWN;
    }

    static void markBootHandled(Context context) {
        prefs(context).edit().putLong(BOOT_AT, bootAt()).apply();
    }

    static State current(Context context) {
        return state(bootAt(), prefs(context).getLong(BOOT_AT, 0L), SystemClock.elapsedRealtime());
    }

    // Wall-clock time at which the current boot happened.
    private static long bootAt() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
