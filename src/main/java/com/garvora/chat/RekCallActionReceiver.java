/*
 * Turns answer and decline taps on the incoming call notice into registry calls for the chat named
 * in the intent, then removes the notice.
 */
package com.garvora.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class RekCallActionReceiver extends BroadcastReceiver {

    private static final String TAG = "RekCallNotice";

    @Override
    public void onReceive(Context context, Intent intent) {
        String chat = intent.getStringExtra(RekIncomingCallNotice.EXTRA_CHAT);
        if (chat == null || chat.isEmpty()) return;
        RekCallRegistry registry = RekCalls.registry();
        // Without a registry the tap cannot be passed on, but the notice is still cancelled so it
        // does not stay up.
        if (registry == null) {
            Log.w(TAG, "решение пришло без реестра: " + chat);
            RekIncomingCallNotice.cancel(context, chat);
            return;
        }
        String action = intent.getAction();
        if (RekIncomingCallNotice.ACTION_ANSWER.equals(action)) {
            registry.answered(chat);
        } else if (RekIncomingCallNotice.ACTION_DECLINE.equals(action)) {
            registry.rejected(chat);
        }
        // Runs for any other action too, so the notice goes away whenever a chat is given.
        RekIncomingCallNotice.cancel(context, chat);
    }
}
