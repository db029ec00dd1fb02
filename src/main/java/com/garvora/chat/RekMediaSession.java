/*
 * Mirrors a player's state into an Android MediaSession and a media-style notification, and routes
 * the session's buttons back to Commands. update and artwork can be called from any thread:
 * parsing and image decoding run on the caller, and the results are posted to the main looper.
 * There, apply, applyArtwork, clear and release work on the shared session, shown, artwork and
 * noticeShown. apply creates the session lazily, publishes metadata and playback state, then shows
 * the notification through the playback service while playing and directly otherwise. clear drops
 * the state and the notification but keeps the session, while release also frees it.
 */
package com.garvora.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.util.Set;

import org.json.JSONObject;

/**
 * Сеанс воспроизведения REK: экран блокировки, шторка, наушники. Показывает то,
 * что сейчас играет, и передаёт команды с устройства в [Commands].
 *
 * Всё состояние меняется только на главном потоке.
 */
final class RekMediaSession {

    /** Команда с устройства и позиция в мсек (для seek). */
    interface Commands {
        /**
         * command is one of the RekNowPlaying command constants; ms means something only for SEEK
         * and is 0 for the others.
         */
        void onCommand(String command, long ms);
    }

    /** Канал уведомления управления, тихий и без значка. */
    private static final String CHANNEL = "rek-now-playing";
    private static final int NOTICE_ID = 0x524B4E50; // "RKNP"

    /** Сторона квадрата, на котором рисуется значок вместо обложки. */
    private static final int ICON_SIDE = 512;

    private static final String TAG = "RekNowPlaying";

    private final Context context;
    private final Commands commands;
    /**
     * Posts work to the main looper, where all state changes happen.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private MediaSession session;
    /** Декодированная обложка: приходит отдельным событием. */
    private Bitmap artwork;
    /**
     * Last state applied, kept so that a later artwork can rebuild the metadata; null while
     * nothing is shown.
     */
    private RekNowPlaying.State shown;
    /**
     * Whether NOTICE_ID has been posted, either through the service or through the manager, so
     * that hideNotice knows to cancel it.
     */
    private boolean noticeShown;

    RekMediaSession(Context context, Commands commands) {
        this.context = context.getApplicationContext();
        this.commands = commands;
    }

    //region Жизненный цикл

    /** Новое состояние воспроизведения; применяется на главном потоке. */
    void update(JSONObject state) {
        // Parsing runs on the calling thread; only the parsed value is handed to the main thread.
        RekNowPlaying.State parsed = RekNowPlaying.from(state);
        main.post(() -> apply(parsed));
    }

    /** Новая обложка: декодируется здесь, применяется на главном потоке. */
    void artwork(JSONObject state) {
        RekNowPlaying.Artwork item = RekNowPlaying.artworkFrom(state);
        // Decoding and cropping run on the caller's thread. A null result clears the artwork once
        // applied.
        Bitmap rendered = render(item);
        main.post(() -> applyArtwork(rendered));
    }

    private void applyArtwork(Bitmap bitmap) {
        artwork = bitmap;
        // Without a session or a shown state, the bitmap is only stored for the next describe
        // call, and clear can still discard it.
        if (session != null && shown != null) session.setMetadata(describe(shown));
    }

    private Bitmap render(RekNowPlaying.Artwork item) {
        // A non-empty picture wins over the icon. If it fails to decode, the result is null and
        // the icon is not used as a fallback.
        if (!item.picture.isEmpty()) return squared(decode(item.picture));
        if (RekNowPlaying.ICON_MIC.equals(item.icon)) return icon(R.drawable.ic_mic);
        return null;
    }

    private Bitmap decode(String base64) {
        try {
            // Base64.decode throws IllegalArgumentException on bad input, which is caught below;
            // decodeByteArray returns null for bytes that are not an image.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) Log.w(TAG, "обложка не разобралась как картинка");
            return bitmap;
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            Log.w(TAG, "обложка не разобралась: " + e);
            return null;
        }
    }

    /** Центр-кроп до квадрата. */
    private Bitmap squared(Bitmap bitmap) {
        if (bitmap == null) return null;
        // The three values serve as the left offset, the top offset and the side of the square.
        int[] crop = RekNowPlaying.squareCrop(bitmap.getWidth(), bitmap.getHeight());
        int side = crop[2];
        // A side of zero or less gives no artwork instead of letting createBitmap throw.
        if (side <= 0) return null;
        try {
            return Bitmap.createBitmap(bitmap, crop[0], crop[1], side, side);
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            Log.w(TAG, "обложка не обрезалась: " + e);
            return null;
        }
    }

    /** Значок вместо обложки: по центру квадрата цвета colorPrimary. */
    private Bitmap icon(int id) {
        Drawable drawable = context.getDrawable(id);
        if (drawable == null) return null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(ICON_SIDE, ICON_SIDE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(context.getColor(R.color.colorPrimary));
            // With a side of 512 the pad is 128, so the icon fills the central 256 by 256 area on
            // the colored background.
            int pad = ICON_SIDE / 4;
            drawable.setBounds(pad, pad, ICON_SIDE - pad, ICON_SIDE - pad);
            drawable.draw(canvas);
            return bitmap;
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            Log.w(TAG, "значок обложки не нарисовался: " + e);
            return null;
        }
    }

    //region Состояние

    /** Отдаёт новое состояние системе или снимает сеанс, если показывать нечего. */
    private void apply(RekNowPlaying.State state) {
        // When nothing should show, the session is deactivated and the notice removed instead.
        if (!RekNowPlaying.shouldBeActive(state)) {
            clear();
            return;
        }
        MediaSession mediaSession = ensureSession();
        // If the session can't be created, this state is dropped and shown keeps its previous
        // value.
        if (mediaSession == null) return;
        shown = state;

        mediaSession.setMetadata(describe(state));
        Set<String> actions = RekNowPlaying.actionsFor(state);
        // Position and speed let the system advance the progress on its own between updates.
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setState(
                        state.playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        state.positionMs,
                        RekNowPlaying.speedFor(state))
                .setActions(RekNowPlaying.flagsFor(actions))
                .build());
        // Activated only after metadata and playback state are set, so the session already has
        // both when it goes active.
        mediaSession.setActive(true);
        showNotice(state, mediaSession);
    }

    /** Деактивировать сеанс, забыть состояние и убрать уведомление. */
    void clear() {
        // When called from another thread, clear reposts itself and returns, and the real work
        // runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::clear);
            return;
        }
        if (session != null) session.setActive(false);
        artwork = null;
        // Once shown is forgotten, a later artwork event no longer rewrites the metadata.
        shown = null;
        hideNotice();
    }

    /** Полное выключение: сеанс освобождается. */
    void release() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::release);
            return;
        }
        // clear runs first, so the notice and the service are dropped before the session is freed.
        clear();
        if (session != null) {
            session.release();
            session = null;
        }
    }

    private MediaSession ensureSession() {
        // The session is created once and reused until release sets it to null.
        if (session != null) return session;
        try {
            session = new MediaSession(context, "REK");
            // Buttons on the device reach Commands through this callback.
            session.setCallback(new Callback());
            return session;
        } catch (RuntimeException e) {
            Log.w(TAG, "сеанс воспроизведения не заведён: " + e);
            return null;
        }
    }

    private MediaMetadata describe(RekNowPlaying.State state) {
        // The title is always put, even when empty; the other fields are put only when set.
        MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, state.title);
        // Пустые и нулевые поля не кладём.
        if (!state.author.isEmpty())
            meta.putString(MediaMetadata.METADATA_KEY_ARTIST, state.author);
        if (!state.album.isEmpty())
            meta.putString(MediaMetadata.METADATA_KEY_ALBUM, state.album);
        if (state.track > 0)
            meta.putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, state.track);
        if (state.durationMs > 0)
            meta.putLong(MediaMetadata.METADATA_KEY_DURATION, state.durationMs);
        if (artwork != null)
            meta.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
        return meta.build();
    }

    //region Уведомление

    /** Уведомление управления; во время игры оно держится сервисом воспроизведения. */
    private void showNotice(RekNowPlaying.State state, MediaSession mediaSession) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every call, with low importance so that the notice stays
            // quiet.
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    "Воспроизведение", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Управление записью, которая сейчас играет");
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }

        // A tap opens MainActivity without a chat extra; request code 0 is the same for every
        // notice posted here.
        Intent open = new Intent(context, MainActivity.class);
        PendingIntent content = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing only while playing, so a paused notice can be swiped away.
        Notification.Builder b = RekIncomingCallNotice.builder(context, CHANNEL)
                .setContentTitle(state.title)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentIntent(content)
                .setOngoing(state.playing)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken()));
        if (!state.author.isEmpty()) b.setContentText(state.author);
        Notification notification = b.build();

        // Во время игры уведомление показывает сервис воспроизведения; на паузе
        // сервис отпускается, и уведомление показывается обычным способом.
        if (state.playing && RekPlaybackService.hold(context, NOTICE_ID, notification)) {
            // While the service holds the notice, the manager is not used for it.
            noticeShown = true;
            return;
        }
        // On pause the service is let go first. When playing but hold returned false, the service
        // is not released, and the notice is posted directly below.
        if (!state.playing) RekPlaybackService.release(context);

        // Разрешения на уведомления может и не быть: сеанс остаётся без уведомления.
        try {
            // If posting throws SecurityException, noticeShown keeps its earlier value.
            manager.notify(NOTICE_ID, notification);
            noticeShown = true;
        } catch (SecurityException e) {
            Log.w(TAG, "уведомление воспроизведения не показано: " + e);
        }
    }

    private void hideNotice() {
        // Сервис отпускается, даже если уведомление не показывалось.
        RekPlaybackService.release(context);
        // Nothing was posted, so there is nothing to cancel.
        if (!noticeShown) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(NOTICE_ID);
        // Reset so that the next hideNotice only releases the service.
        noticeShown = false;
    }

    //region Команды с устройства

    private final class Callback extends MediaSession.Callback {
        @Override public void onPlay() { commands.onCommand(RekNowPlaying.PLAY, 0); }
        @Override public void onPause() { commands.onCommand(RekNowPlaying.PAUSE, 0); }
        @Override public void onStop() { commands.onCommand(RekNowPlaying.STOP, 0); }
        @Override public void onSkipToNext() { commands.onCommand(RekNowPlaying.NEXT, 0); }
        @Override public void onSkipToPrevious() { commands.onCommand(RekNowPlaying.PREVIOUS, 0); }
        /**
         * Negative seek positions are clamped to 0 before they reach Commands; the other buttons
         * pass 0.
         */
        @Override public void onSeekTo(long pos) { commands.onCommand(RekNowPlaying.SEEK, Math.max(0, pos)); }
    }
}
