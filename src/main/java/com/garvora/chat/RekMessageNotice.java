package com.garvora.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** Posts incoming-message notifications through a sounding or a silent channel. */
final class RekMessageNotice {

    private static final String CHANNEL = "messages";
    private static final String CHANNEL_SILENT = "messages_silent";

    private RekMessageNotice() {}

    static void ensureChannel(Context context) {
        // Channels exist only from API 26, so older versions skip registration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        NotificationChannel loud = new NotificationChannel(
                CHANNEL, "Сообщения", NotificationManager.IMPORTANCE_HIGH);
        loud.setDescription("Новые сообщения в чатах");
        loud.setShowBadge(true);
        notifications.createNotificationChannel(loud);

        NotificationChannel silent = new NotificationChannel(
                CHANNEL_SILENT,
                "Сообщения без звука",
                NotificationManager.IMPORTANCE_LOW);
        silent.setDescription("Новые сообщения, когда звук уведомлений выключен");
        silent.setShowBadge(true);
        silent.setSound(null, null);
        silent.enableVibration(false);
        notifications.createNotificationChannel(silent);
    }

    static String channelFor(boolean personNoticesAllowed) {
        return personNoticesAllowed ? CHANNEL : CHANNEL_SILENT;
    }

    /**
     * Without a preference the sounding channel is used.
     */
    static void show(Context context, RekMessageAlerts.Notice notice) {
        show(context, notice, true);
    }
    static void show(Context context, RekMessageAlerts.Notice notice, boolean personNoticesAllowed) {
        // Channels are registered before every post, so the first notice does not depend on any
        // earlier setup call.
        ensureChannel(context);
        Intent open = new Intent(context, MainActivity.class);
        open.setAction(Intent.ACTION_VIEW);
        open.setData(Uri.parse("rek://chat/" + notice.chatId));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the chat id's hash, so each chat gets its own pending intent, and
        // FLAG_UPDATE_CURRENT refreshes an existing one for a repeat message.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                notice.chatId.hashCode(),
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // An empty chat title falls back to a generic new-message title.
        Notification notification = RekIncomingCallNotice.builder(context, channelFor(personNoticesAllowed))
                .setContentTitle(notice.title.isEmpty() ? "Новое сообщение" : notice.title)
                .setContentText(notice.text)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The chat id's hash is also the notification id, so a newer message in the same chat
        // replaces that chat's earlier notification rather than stacking.
        if (notifications != null) notifications.notify(notice.chatId.hashCode(), notification);
    }
}
