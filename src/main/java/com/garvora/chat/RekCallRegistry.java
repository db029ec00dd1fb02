package com.garvora.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every live voice call the device knows about, kept in line with the node.
 */
final class RekCallRegistry {

    /** Node state mapped from snapshots and device actions. */
    enum State {
        RINGING,
        ACTIVE,
        /** The node says the call ended, or the UI withdrew it. */
        GONE
    }

    enum Decision {
        /** User picked up, joins the call. */
        ANSWER,
        /** User rejected the ringing call. */
        REJECT,
        /** User left the call, should issue call.leave. */
        HANGUP,
        /** The system muted the call; mirror it to the node. */
        MUTE,
        /** The system lifted the mute. */
        UNMUTE
    }

    /** One live call in the node protocol. */
    static final class Call {
        final String chatId;
        final String callerName;
        final long startedAt;
        final boolean incoming;

        State state;
        /** Whether the system has muted this call. */
        boolean mutedBySystem;

        Call(String chatId, String callerName, long startedAt, boolean incoming, State state) {
            this.chatId = chatId;
            this.callerName = callerName;
            this.startedAt = startedAt;
            this.incoming = incoming;
            this.state = state;
        }
    }

    /** Receives state changes and the decisions to send to the node. */
    interface Listener {
        void onDecision(String chatId, Decision decision);

        void onState(String chatId, State state);
    }

    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final Listener listener;

    RekCallRegistry(Listener listener) {
        this.listener = listener;
    }

    // New calls and device actions.

    /** A node incoming call appeared. False for duplicate snapshots. */
    boolean incoming(String chatId, String callerName, long startedAt) {
        if (chatId == null || chatId.isEmpty()) return false;
        Call existing = calls.get(chatId);
        if (existing != null) {
            if (existing.startedAt == startedAt || startedAt == 0) return false;
            // Same chat, new call generation, replace the stale one.
            endedByNode(chatId);
        }
        Call call = new Call(chatId, callerName, startedAt, true, State.RINGING);
        calls.put(chatId, call);
        listener.onState(chatId, State.RINGING);
        return true;
    }

    /** An outgoing or already active call appeared. */
    boolean outgoing(String chatId, String callerName, long startedAt) {
        if (chatId == null || chatId.isEmpty()) return false;
        if (calls.containsKey(chatId)) return false;
        calls.put(chatId, new Call(chatId, callerName, startedAt, false, State.ACTIVE));
        listener.onState(chatId, State.ACTIVE);
        return true;
    }

    /**
     * Answer becomes active at once, not after a node round-trip.
     */
    void answered(String chatId) {
        Call call = calls.get(chatId);
        if (call == null || call.state != State.RINGING) return;
        call.state = State.ACTIVE;
        listener.onState(chatId, State.ACTIVE);
        listener.onDecision(chatId, Decision.ANSWER);
    }

    /** Reject withdraws the UI optimistically and tells the node. */
    void rejected(String chatId) {
        Call call = calls.remove(chatId);
        if (call == null) return;
        listener.onState(chatId, State.GONE);
        listener.onDecision(chatId, Decision.REJECT);
    }

    void mutedBySystem(String chatId, boolean muted) {
        Call call = calls.get(chatId);
        if (call == null || call.mutedBySystem == muted) return;
        call.mutedBySystem = muted;
        listener.onDecision(chatId, muted ? Decision.MUTE : Decision.UNMUTE);
    }

    /** Active hang-up must leave the node call now, not wait for the next snapshot. */
    void hungUp(String chatId) {
        Call call = calls.remove(chatId);
        if (call == null) return;
        listener.onState(chatId, State.GONE);
        listener.onDecision(chatId, Decision.HANGUP);
    }

    // Node to device: snapshots are the truth.

    /** The node ended the call, tear down without issuing another command. */
    void endedByNode(String chatId) {
        Call call = calls.remove(chatId);
        if (call == null) return;
        listener.onState(chatId, State.GONE);
    }

    /** The node reports the call active. */
    void activeByNode(String chatId) {
        Call call = calls.get(chatId);
        if (call == null || call.state == State.ACTIVE) return;
        call.state = State.ACTIVE;
        listener.onState(chatId, State.ACTIVE);
    }

    /** Brings the registry in line with the calls the node reports. */
    void reconcile(List<Call> truth) {
        List<String> known = new ArrayList<>(calls.keySet());
        for (String chatId : known) {
            boolean stillLive = false;
            for (Call call : truth) {
                if (chatId.equals(call.chatId)) {
                    stillLive = true;
                    break;
                }
            }
            if (!stillLive) endedByNode(chatId);
        }
        for (Call call : truth) {
            if (!calls.containsKey(call.chatId)) {
                if (call.incoming && call.state == State.RINGING) {
                    incoming(call.chatId, call.callerName, call.startedAt);
                } else {
                    // Outgoing and already active calls are both tracked as outgoing.
                    outgoing(call.chatId, call.callerName, call.startedAt);
                }
            } else if (call.state == State.ACTIVE) {
                activeByNode(call.chatId);
            }
        }
    }

    State stateOf(String chatId) {
        Call call = calls.get(chatId);
        return call == null ? State.GONE : call.state;
    }

    boolean knows(String chatId) {
        return calls.containsKey(chatId);
    }

    int size() {
        return calls.size();
    }

    List<Call> all() {
        return new ArrayList<>(calls.values());
    }

    void clear() {
        // Ends each call through the normal path so the listener hears GONE.
        List<String> ids = new ArrayList<>(calls.keySet());
        for (String chatId : ids) endedByNode(chatId);
    }
}
