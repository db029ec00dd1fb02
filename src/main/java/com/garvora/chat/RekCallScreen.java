package com.garvora.chat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

/** What Rek puts on the screen and how the phone rings for a call: the system
 *  call screen on the Telecom way, Rek's own notice where there is none. */
final class RekCallScreen implements RekCallDriver.Screen {

    private static final String TAG = "RekCallScreen";

    /** If the system has not shown the call by then, we show it ourselves. */
    private static final long SHOW_DEADLINE_MS = 2_500L;

    private final Context context;
    /** Incoming calls handed to the system and still waiting for it to show
     *  them; the rule for who is late lives in {@link RekAwaitedCalls}. */
    private final RekAwaitedCalls awaited = new RekAwaitedCalls();
    /** Deadlines run on the main thread. */
    private final Handler clock = new Handler(Looper.getMainLooper());

    /**
     * Set by attach. Until then refreshAudioFocus treats no call as active.
     */
    private RekCallRegistry calls;

    RekCallScreen(Context context) { this.context = context; }

    /** The registry whose calls decide the audio focus. */
    void attach(RekCallRegistry calls) { this.calls = calls; }

    /** Whether calls go through the system's Telecom service. */
    private boolean telecom() {
        // This is evaluated on every use, so each branch below follows the current answer of
        // RekConnectionService.available.
        return RekCallsPlugin.usesTelecom(Build.VERSION.SDK_INT,
                RekConnectionService.available(context));
    }

    /** Registers with Telecom when calls go through it. */
    void prepare() { if (telecom()) RekConnectionService.register(context); }

    // ── incoming ────────────────────────────────────────────────────────

    @Override
    public void showIncoming(String chatId, String callerName, boolean silent) {
        /* Ring right away unless told to stay silent. */
        if (!silent) RekCallRingtone.start(context);

        if (!telecom()) {
            RekIncomingCallNotice.show(context, chatId, callerName);
            return;
        }

        /* Hand the call to the system and wait for it to be shown; if it is
         * not shown in time, our own notice takes over. */
        awaited.awaits(chatId, callerName);
        // The call was recorded as awaited just before this hand-off, so a report from the system
        // that comes back at once already finds it.
        RekConnectionService.showIncoming(context, chatId, callerName);
        // The deadline is never cancelled. When it fires, deadlinePassed checks whether a notice
        // is still needed.
        clock.postDelayed(() -> deadlinePassed(chatId, silent), SHOW_DEADLINE_MS);
    }

    private void deadlinePassed(String chatId, boolean silent) {
        // take removes the entry, so the same call cannot fall back twice. A null name is treated
        // as a call that is no longer awaited.
        String name = awaited.take(chatId);
        boolean stillAwaited = name != null;
        boolean shown = RekConnectionService.shown(chatId);
        // A call the system showed, or one no longer awaited, only gets logged here.
        if (!RekCallFallback.needed(shown, stillAwaited)) {
            Log.i(TAG, "срок показа вышел, чат " + chatId + ": "
                    + (shown ? "звонок показан системой" : "вызова уже нет"));
            return;
        }
        /* The system did not show the call in time: we show our own notice. */
        Log.w(TAG, "система не показала звонок " + chatId
                + " за " + SHOW_DEADLINE_MS + " мс: показываем своим уведомлением");
        showIncomingFallback(chatId, name, silent);
    }

    /** The system reports that it showed the call. If that came after our
     *  deadline, the notice we showed ourselves is taken down. */
    void systemShowedCall(String chatId) {
        // Only a report that is not IN_TIME takes the notice down. Before the deadline, we have
        // shown no notice of our own.
        if (awaited.systemShowed(chatId) == RekAwaitedCalls.Answer.IN_TIME) return;
        Log.i(TAG, "система показала звонок " + chatId
                + " после нашего срока: убираем своё уведомление");
        RekIncomingCallNotice.cancel(context, chatId);
    }

    /** Shows the incoming call with our own ringtone and notice. */
    void showIncomingFallback(String chatId, String callerName, boolean silent) {
        // Taking the entry first means the pending deadline no longer finds this call awaited.
        awaited.take(chatId);
        // A call meant to be silent stays silent here too.
        if (!silent) RekCallRingtone.start(context);
        RekIncomingCallNotice.show(context, chatId, callerName);
    }

    // ── outgoing ────────────────────────────────────────────────────────

    @Override
    public void showOutgoing(String chatId, String calleeName) {
        // Without Telecom, an outgoing call gets nothing shown here.
        if (!telecom()) return;
        RekConnectionService.showOutgoing(context, chatId, calleeName);
    }

    // ── the lifecycle ──────────────────────────────────────────────────

    @Override
    public void onState(String chatId, RekCallRegistry.State state) {
        /* The ringtone belongs to RINGING only and stops at every other
         * state, including a call that ended before it was answered. */
        if (state != RekCallRegistry.State.RINGING) {
            // This runs on every state other than RINGING, so stop is also called when nothing is
            // ringing.
            RekCallRingtone.stop();
            /* The call no longer waits to be shown by the system. */
            awaited.take(chatId);
            // A call that no longer rings needs no incoming notice, on both paths: on the Telecom
            // path it is the fallback notice shown after the deadline.
            RekIncomingCallNotice.cancel(context, chatId);
        }
        if (!telecom()) {
            // Focus is refreshed after every state change, on both paths.
            refreshAudioFocus();
            return;
        }

        // The system may not know the call: it already left Telecom or never
        // reached it.
        if (!RekConnectionService.setState(chatId, state)
                && state != RekCallRegistry.State.RINGING)
            Log.w(TAG, "система не знает звонка " + chatId
                    + ": состояние " + state + " показать нечему");

        refreshAudioFocus();
    }

    @Override
    public void onTrouble(String detail) {
        Log.w(TAG, "узел отказал: " + detail);
    }

    /** Focus follows the call: it is held while at least one call is active. */
    private void refreshAudioFocus() {
        // Computed over every call in the registry, not just chatId. Ending one call therefore
        // keeps focus while another is still ACTIVE.
        boolean speaking = calls != null && calls.all().stream()
                .anyMatch(c -> c.state == RekCallRegistry.State.ACTIVE);
        boolean muted = calls != null && calls.all().stream()
                .filter(c -> c.state == RekCallRegistry.State.ACTIVE).allMatch(c -> c.mutedBySystem);
        RekCallAudioFocus.apply(context, muted, speaking);
    }

    /** Whether the microphone permission is granted. */
    boolean hasMicrophone() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }
}
