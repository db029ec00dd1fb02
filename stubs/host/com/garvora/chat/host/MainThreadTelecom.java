/*
 * Host session part: Android's Telecom takes addNewIncomingCall and placeCall from any thread and
 * later calls the app's ConnectionService on its main thread. Robolectric's ShadowTelecomManager
 * (ALLOW_ALL) would create the service on the calling thread, which Robolectric refuses off the
 * main thread, so the request is handed to the main looper first.
 */
package com.garvora.chat.host;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

@Implements(TelecomManager.class)
public class MainThreadTelecom extends ShadowTelecomManager {
    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    @Implementation
    @Override
    protected void addNewIncomingCall(PhoneAccountHandle handle, Bundle extras) {
        onMain(() -> super.addNewIncomingCall(handle, extras));
    }

    @Implementation
    @Override
    protected void placeCall(Uri address, Bundle extras) {
        onMain(() -> super.placeCall(address, extras));
    }
}
