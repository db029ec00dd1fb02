package com.garvora.chat;

import androidx.annotation.NonNull;

final class RekAdmission {
    /** Верхняя граница паузы при обычном сбое. */
    static final long RETRY_LIMIT_MS = 30_000L;

    /** Пауза, когда узел нас не знает. */
    static final long UNKNOWN_LIMIT_MS = 30L * 60_000L;

    private RekAdmission() {}

    /** Означает ли ошибка узла, что он нас не знает. */
    static boolean nodeDoesNotKnowUs(@NonNull String error) {
        return "unknown_client".equals(error) || "bad_signature".equals(error);
    }

    /**
     * Следующая пауза после очередной неудачи: удвоение прежней, но не больше
     * RETRY_LIMIT_MS; если узел нас не знает — сразу UNKNOWN_LIMIT_MS.
     */
    static long nextPause(long pause, boolean unknownKey) {
        if (unknownKey) {
            return UNKNOWN_LIMIT_MS;
        }
        // The pause doubles up to the cap, e.g. 4000 → 8000 → 16000 → 30000. A pause of 0 stays 0.
        return Math.min(pause * 2, RETRY_LIMIT_MS);
    }
}
