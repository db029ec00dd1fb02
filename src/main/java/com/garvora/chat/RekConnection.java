package com.garvora.chat;

import android.content.Context;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.util.Log;

/** One call as the system's Telecom service sees it. It carries no voice;
 *  it reports the call's state and passes the user's actions to
 *  {@link RekCallRegistry}. */
final class RekConnection extends Connection {

    private static final String TAG = "RekConnection";

    private final Context context;
    private final RekCallRegistry registry;
    private final String chatId;
    private final String callerName;

    RekConnection(Context context, String chatId, String callerName, RekCallRegistry registry) {
        this.context = context;
        this.chatId = chatId;
        this.callerName = callerName;
        this.registry = registry;
        /* A self-managed VoIP call: the app draws its own call UI. */
        setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        // Telecom is told the call's audio is VoIP.
        setAudioModeIsVoip(true);
        setConnectionCapabilities(Connection.CAPABILITY_HOLD
                | Connection.CAPABILITY_SUPPORT_HOLD
                | Connection.CAPABILITY_MUTE);
    }

    String chatId() { return chatId; }

    // ── the connection from the system to us ──────────────────────────

    /** The system asks us to show the incoming call. */
    @Override
    public void onShowIncomingCallUi() {
        // Telecom asks the app to draw its own UI. Here that is the same notice the path without
        // Telecom uses.
        Log.i(TAG, "показываем входящий: " + chatId);
        RekIncomingCallNotice.show(context, chatId, callerName);
    }

    /** The user answered: the notice goes and the registry is told. */
    @Override
    public void onAnswer() {
        Log.i(TAG, "человек ответил: " + chatId);
        RekIncomingCallNotice.cancel(context, chatId);
        registry.answered(chatId);
    }

    /**
     * A video answer is handled as a plain answer; videoState is ignored.
     */
    @Override
    public void onAnswer(int videoState) { onAnswer(); }

    @Override
    public void onReject() {
        Log.i(TAG, "человек отклонил: " + chatId);
        RekIncomingCallNotice.cancel(context, chatId);
        registry.rejected(chatId);
    }

    @Override
    public void onReject(String replyMessage) { onReject(); }

    @Override
    public void onDisconnect() {
        Log.i(TAG, "человек положил трубку: " + chatId);
        RekIncomingCallNotice.cancel(context, chatId);
        registry.hungUp(chatId);
    }

    @Override
    public void onAbort() {
        // An abort ends the call in the registry exactly like a user hang-up.
        Log.i(TAG, "система прервала звонок: " + chatId);
        RekIncomingCallNotice.cancel(context, chatId);
        registry.hungUp(chatId);
    }

    /** The system changed the audio route or mute; the mute state goes to the registry. */
    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        Log.i(TAG, "маршрут звука: " + state);
        // Only the mute state is passed on. Route changes are only logged.
        registry.mutedBySystem(chatId, state.isMuted());
    }

    // ── our move into the system ───────────────────────────────

    /** The call is ringing. */
    void ringing() { setRinging(); }

    /** The conversation is on. */
    void active() { setActive(); }

    /** The call is over with the given disconnect cause code. */
    void gone(int code) {
        // The connection is marked disconnected before destroy releases it. It must not be used
        // after gone.
        RekIncomingCallNotice.cancel(context, chatId);
        setDisconnected(new DisconnectCause(code));
        destroy();
    }
}
