package com.garvora.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Вызовы одного эндпоинта, которые ещё ждут ответа.
 *
 * Ответ отдаётся либо всем сразу (answerAll), либо одному вызову по истечении
 * срока (expire). Как именно отдать ответ, решает переданный {@link Answer}.
 */
final class RekEndpointWaiters<C> {

    /** Как отдать ответ этого эндпоинта: результат, либо причина отказа. */
    interface Answer<C> {
        void give(C ctx, String result, String err);
    }

    private final Answer<C> answer;
    private final List<C> waiting = new ArrayList<>();

    RekEndpointWaiters(Answer<C> answer) {
        this.answer = answer;
    }

    /** Вызов встал в очередь ожидания. */
    void add(C ctx) {
        synchronized (waiting) {
            waiting.add(ctx);
        }
    }

    /** Ответить всем ожидающим одним и тем же и очистить очередь. */
    void answerAll(String result, String err) {
        List<C> rest;
        synchronized (waiting) {
            if (waiting.isEmpty()) return;
            // Copy and clear under the lock, then answer outside it. A slow or re-entrant give()
            // never runs while the lock is held, and each waiter is taken out exactly once.
            rest = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (C ctx : rest) answer.give(ctx, result, err);
    }

    /** Отказать одному вызову, если он ещё ждёт; false — ответ уже был отдан. */
    boolean expire(C ctx, String err) {
        synchronized (waiting) {
            // The removal uses the same lock as answerAll, so a waiter gets either the shared
            // answer or this refusal, never both.
            if (!waiting.remove(ctx)) return false;
        }
        answer.give(ctx, null, err);
        return true;
    }
}
