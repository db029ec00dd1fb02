package com.garvora.chat;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/** Turns the loudspeaker on and off during a call through AudioManager. */
final class RekCallSpeaker {

    private static final String TAG = "RekCallSpeaker";

    private RekCallSpeaker() {}

    // ── the ear: what is happening out there ────────────────────────────

    /** Whether headphones are connected — wired, Bluetooth or USB. */
    static boolean headsetConnected(AudioManager am) {
        // A missing AudioManager counts as no headset.
        if (am == null) return false;
        // Only output devices are examined.
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (d.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                // Both Bluetooth SCO and A2DP links count as a headset.
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_USB_HEADSET: return true;
            }
        }
        return false;
    }

    // ── the hand: where the sound flies ─────────────────────────────────

    /** Picks the route for the call and applies it. */
    static synchronized void apply(Context context, boolean inCall, boolean wantSpeaker) {
        if (context == null) return;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            Log.w(TAG, "звука у площадки нет — маршрут не трогаем");
            return;
        }
        // The method is synchronized on the class, so one caller's route choice and apply cannot
        // interleave with another's. The headset state is read fresh on each call.
        RekSpeakerRoute.Route dest = RekSpeakerRoute.choose(inCall, headsetConnected(am), wantSpeaker);
        if (dest == RekSpeakerRoute.Route.SPEAKER) toSpeaker(am);
        else toSystem(am);
    }

    /** Android 12+ selects the built-in speaker as communication device;
     *  older versions use the speakerphone switch. */
    private static void toSpeaker(AudioManager am) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only devices the system lists for communication can be selected. If the built-in
            // speaker is not listed, the route is left unchanged.
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    boolean ok = am.setCommunicationDevice(d);
                    Log.i(TAG, "громкая связь: " + (ok ? "включена" : "площадка отказала"));
                    return;
                }
            }
            Log.w(TAG, "громкая связь: встроенного динамика в списке нет");
            return;
        }
        // The speakerphone switch is used only below Android 12.
        am.setSpeakerphoneOn(true);
        Log.i(TAG, "громкая связь включена прежним вызовом площадки");
    }

    /** Leaves the route to the system. */
    private static void toSystem(AudioManager am) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // This clears whatever setCommunicationDevice chose, handing routing back to the
            // system.
            am.clearCommunicationDevice();
        } else {
            am.setSpeakerphoneOn(false);
        }
    }

    /** Whether the sound currently goes to the loudspeaker, as the system reports it. */
    static boolean isSpeakerNow(Context context) {
        if (context == null) return false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A null communication device counts as not on the speaker.
            AudioDeviceInfo dev = am.getCommunicationDevice();
            return dev != null && dev.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }
        return am.isSpeakerphoneOn();
    }
}
