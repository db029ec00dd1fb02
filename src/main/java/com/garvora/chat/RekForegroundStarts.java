package com.garvora.chat;

/**
 * Учёт запусков фонового сервиса: сколько запусков ещё в полёте и нужен ли
 * сервис сейчас.
 *
 * Потокобезопасно.
 */
final class RekForegroundStarts {

    /** Запусков, которые ещё не подтвердились и не были отвергнуты. */
    private int inFlight;

    /** Нужен ли сервис сейчас. */
    private boolean wanted;

    synchronized void held() {
        wanted = true;
        inFlight++;
    }

    synchronized void refused() {
        wanted = false;
        // The guard keeps the count from going below zero when a refusal has no matching held().
        if (inFlight > 0) inFlight--;
    }

    /** @return нет ли запусков в полёте. */
    synchronized boolean released() {
        // True only with nothing pending. Otherwise the pending start's started() returns false,
        // because wanted was just cleared.
        wanted = false;
        return inFlight == 0;
    }

    /** @return нужен ли ещё сервис. Один запуск в полёте гасится в любом случае. */
    synchronized boolean started() {
        if (inFlight > 0) inFlight--;
        return wanted;
    }
}
