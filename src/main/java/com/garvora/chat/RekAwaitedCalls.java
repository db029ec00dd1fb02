/*
 * Tracks awaited calls in a thread-safe map. take removes an entry so each call is claimed once,
 * and systemShowed answers IN_TIME only when the call was still awaited.
 */
package com.garvora.chat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class RekAwaitedCalls {

    enum Answer { IN_TIME, LATE }

    private final Map<String, String> awaited = new ConcurrentHashMap<>();

    void awaits(String callKey, String withPeer) {
        if (callKey == null) return;
        // Storing the key for a null peer keeps a null from take meaning only "not awaited".
        awaited.put(callKey, withPeer == null ? callKey : withPeer);
    }

    String take(String call) {
        if (call == null) return null;
        return awaited.remove(call);
    }

    Answer systemShowed(String call) {
        return take(call) != null ? Answer.IN_TIME : Answer.LATE;
    }
}
