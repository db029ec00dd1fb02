/*
 * Keeps the CPU awake across the gap between one record ending and the next one starting, capped
 * at CEILING_MS (ten minutes). ended() takes the hold, and playing() or stopped() drops it. The
 * constructor accepts any Lock, while of() builds one backed by a partial WakeLock that is not
 * reference-counted.
 */
package com.garvora.chat;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Держит процессор от конца записи до начала следующей, но не дольше
 * CEILING_MS.
 */
final class RekAdvanceHold {
    private static final String TAG = "RekVideo";

    /** Потолок удержания. */
    static final long CEILING_MS = 10L * 60_000L;

    private final @NonNull Lock lock;

    interface Lock {
        void acquire(long timeoutMs);

        void release();

        boolean isHeld();
    }

    /** Запись кончилась: держим процессор до следующей. */
    void ended() {
        // Each call re-arms the timeout. It does not stack, because the wake lock is not
        // reference-counted.
        lock.acquire(CEILING_MS);
    }

    /** Следующая запись пошла: удержание больше не нужно. */
    void playing(boolean soundStarted) {
        // A record that has started but has not produced sound yet keeps the hold. Only the first
        // real sound ends it.
        if (soundStarted && lock.isHeld()) {
            lock.release();
        }
    }

    /** Остановка: снимаем удержание. */
    void stopped() {
        if (lock.isHeld()) {
            lock.release();
        }
    }

    static @NonNull RekAdvanceHold of(@NonNull Context context) {
        PowerManager.WakeLock wake = ((PowerManager) context
                .getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rek:next-record");
        // Without this, every ended() would need its own release. Non-counted, a single release
        // frees the lock however many times it was acquired.
        wake.setReferenceCounted(false);
        return new RekAdvanceHold(new Lock() {
            @Override
            public void acquire(long timeoutMs) {
                wake.acquire(timeoutMs);
                Log.i(TAG, "запись кончилась: держим процессор до следующей,"
                        + " не дольше " + timeoutMs + " мс");
            }

            @Override
            public void release() {
                // The timeout may already have dropped the lock. This check keeps the log line to
                // real releases.
                if (wake.isHeld()) {
                    wake.release();
                    Log.i(TAG, "стык записей пройден: удержание снято");
                }
            }

            @Override
            public boolean isHeld() {
                return wake.isHeld();
            }
        });
    }

    RekAdvanceHold(@NonNull Lock lock) {
        this.lock = lock;
    }
}
