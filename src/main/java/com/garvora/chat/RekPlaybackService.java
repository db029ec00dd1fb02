/*
 * Runs a foreground service that carries a caller-supplied notification while audio plays. hold
 * stores the notification and its id in static fields and then starts the service, whose
 * onStartCommand reads them to enter the foreground; release stops it. STARTS is told of each
 * event: hold, refusal, start and release. Its answers decide whether release really stops the
 * service and whether onStartCommand stops itself right after going foreground.
 */
package com.garvora.chat;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/** Служба переднего плана для фонового воспроизведения. */
public final class RekPlaybackService extends Service {
    private static final String TAG = "RekPlayback";

    private static final RekForegroundStarts STARTS = new RekForegroundStarts();
    private static volatile Notification pending;
    private static volatile int pendingId;

    /**
     * The notification and id are stored before the start call because onStartCommand reads
     * pending and pendingId when it runs.
     */
    static boolean hold(Context context, int notificationId, Notification notification) {
        pending = notification;
        pendingId = notificationId;
        STARTS.held();
        try {
            Intent intent = new Intent(context, RekPlaybackService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (RuntimeException e) {
            // Система вправе отказать в запуске службы.
            Log.w(TAG, "служба воспроизведения не поднялась: " + e);
            STARTS.refused();
            return false;
        }
    }

    static void release(Context context) {
        if (!STARTS.released()) return;
        try {
            context.stopService(new Intent(context, RekPlaybackService.class));
        } catch (RuntimeException e) {
            Log.w(TAG, "служба воспроизведения не остановилась: " + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = pending;
        if (notification == null) {
            STARTS.started();
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The three-argument startForeground with a media-playback type exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(pendingId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(pendingId, notification);
        }
        if (!STARTS.started()) {
            // Останов уже пришёл: снимаем передний план и останавливаем службу.
            stopForegroundDetached();
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForegroundDetached();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    private void stopForegroundDetached() {
        stopForeground(STOP_FOREGROUND_DETACH);
    }

    @Override
    public IBinder onBind(Intent unusedIntent) {
        return null;
    }
}
