/*
 * Posts and removes a full-screen call notification for each chat. show makes sure the silent
 * high-importance channel exists, then builds one PendingIntent that serves both a tap and the
 * full-screen launch, plus two broadcast actions. cancel removes the notification again. id turns
 * the chat id into both the notification id and the request code, so show and cancel for one chat
 * always address the same notification.
 */
package com.garvora.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Полноэкранное уведомление о входящем звонке с кнопками «Ответить» и
 * «Отклонить».
 */
final class RekIncomingCallNotice {

    static final String CHANNEL = "calls-v2";
    /** Прежний канал со звуком; удаляется при создании нового. */
    private static final String CHANNEL_WITH_SOUND = "calls";
    static final String EXTRA_CHAT = "com.garvora.chat.CHAT";
    /** Кнопки уведомления: broadcast в [RekCallActionReceiver]. */
    static final String ACTION_ANSWER = "com.garvora.chat.CALL_ANSWER";
    static final String ACTION_DECLINE = "com.garvora.chat.CALL_DECLINE";

    private static final String TAG = "RekCallNotice";

    private RekIncomingCallNotice() {}

    /**
     * Показать уведомление о входящем звонке.
     *
     * @param topic заголовок уведомления; пустой или null заменяется на "REK"
     */
    static void show(Context context, String chatId, String topic) {
        // With no NotificationManager, show returns quietly: nothing is posted and nothing is
        // thrown.
        NotificationManager manager = manager(context);
        if (manager == null) return;
        ensureChannel(manager);

        String title = topic == null || topic.isEmpty() ? "REK" : topic;

        // Тап открывает MainActivity через MAIN/LAUNCHER, как значок лаунчера.
        Intent open = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra(EXTRA_CHAT, chatId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the chat, so calls in different chats keep separate intents,
        // and FLAG_UPDATE_CURRENT refreshes the extras when the same chat calls again.
        PendingIntent content = PendingIntent.getActivity(
                context, id(chatId), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing and not auto-cancelled, so the notice stays until cancel is called for this
        // chat.
        Notification.Builder b = builder(context, CHANNEL)
                .setContentTitle(title)
                .setContentText("Звонок REK")
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(content)
                .setFullScreenIntent(content, true)
                .setOngoing(true)
                .setAutoCancel(false)
                .addAction(action(context, chatId, ACTION_ANSWER, "Ответить"))
                .addAction(action(context, chatId, ACTION_DECLINE, "Отклонить"));

        // До Android 8 важность задаётся самим уведомлением, а не каналом.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_VIBRATE);
        }
        // Same id as the content intent and as cancel, so a second call in the same chat replaces
        // the notice instead of adding a new one.
        manager.notify(id(chatId), b.build());
        Log.i(TAG, "входящий показан уведомлением: " + chatId);
    }

    /** Погасить уведомление о звонке в этом чате. */
    static void cancel(Context context, String chatId) {
        NotificationManager manager = manager(context);
        if (manager != null) manager.cancel(id(chatId));
    }

    static int id(String chatId) {
        // Masking the sign bit keeps the id non-negative: a hash of -1 becomes 0x7fffffff.
        // Different chats share an id when their hashes collide.
        return chatId == null ? 0 : chatId.hashCode() & 0x7fffffff;
    }

    /** Builder под SDK устройства: с каналом начиная с Android 8. */
    static Notification.Builder builder(Context context, String channelId) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
    }

    private static Notification.Action action(Context context, String chatId,
                                              String act, String label) {
        Intent intent = new Intent(context, RekCallActionReceiver.class)
                .setAction(act)
                .putExtra(EXTRA_CHAT, chatId);
        // Adding the action's hash gives Answer and Decline different request codes within one
        // chat; the int sum can wrap around.
        PendingIntent pending = PendingIntent.getBroadcast(
                context, id(chatId) + act.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // No icon is passed, so only the label identifies the button.
        return new Notification.Action.Builder(null, label, pending).build();
    }

    /** Создать канал звонков, если его ещё нет, и удалить прежний звуковой. */
    private static void ensureChannel(NotificationManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Creating the new channel and deleting the old one both happen only while the new channel
        // is missing, so later calls skip both steps.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "Звонки REK", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Входящие звонки");
            // With a null sound the channel rings silently, and the notice relies on its
            // importance and full-screen intent.
            ch.setSound(null, null);
            manager.createNotificationChannel(ch);
            manager.deleteNotificationChannel(CHANNEL_WITH_SOUND);
        }
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
