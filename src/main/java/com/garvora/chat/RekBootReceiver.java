/*
 * Starts the node service after a device boot or an app update, first recording the boot so
 * RekAutostart.current can report it as handled.
 */
package com.garvora.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class RekBootReceiver extends BroadcastReceiver {

    private static final String TAG = "RekBoot";

    static final String BOOT = "android.intent.action.BOOT_COMPLETED";
    static final String REPLACED = "android.intent.action.MY_PACKAGE_REPLACED";

    /**
     * Accepts only the two actions above; a null action gives false.
     */
    static boolean shouldStart(String action) {
        return BOOT.equals(action) || REPLACED.equals(action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !shouldStart(intent.getAction())) return;
        Log.i(TAG, "поднимаем узел после " + intent.getAction());
        RekAutostart.markBootHandled(context);
        RekNodeService.launch(context, null);
    }
}
