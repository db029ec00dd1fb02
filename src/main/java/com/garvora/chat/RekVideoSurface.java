/*
 * Plays a stream through libVLC, either as sound only or with a picture set in a black holder just
 * beneath a WebView whose background is made transparent while the picture is shown. Most commands
 * are posted to a main-looper Handler, so start, stop, seek and the picture changes run one after
 * another on the UI thread in the order they were called; where(), playing(), the track queries
 * and the selection calls read the player directly. start() either lets the current player go on
 * or builds a new Media, parses it asynchronously and then, in begin(), picks hardware or software
 * decoding from the first video track's fourcc before playing. Player events are turned into
 * Events callbacks, and stop() removes the pending parse, the picture, the player and the LibVLC
 * instance, in that order.
 */
package com.garvora.chat;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Показ видео и звука через libVLC. Картинка ставится в вёрстку под WebView,
 * фон которого на время показа делается прозрачным.
 */
final class RekVideoSurface {

    /** События плеера наружу. */
    interface Events {
        /**
         * isPlaying is true on Playing and false on Paused or Stopped; videoTracks is -1 when
         * there is no player or the count can't be read, and videoTrackSelected is false in the
         * same cases.
         */
        void onPlaying(boolean isPlaying, int videoTracks, boolean videoTrackSelected);
        void onBuffering(float percent);
        /**
         * Sent on every TimeChanged and LengthChanged event with the player's current time and
         * length, both in ms.
         */
        void onPosition(long positionMs, long durationMs);
        void onTracksChanged();
        /** Появился вывод видео. */
        void onFrame();
        void onEnded();
        /** libVLC сообщил об ошибке показа. */
        void onError();
    }

    private final Activity host;
    private final Events events;
    /**
     * Every posted task runs on the main looper, so parsing, layout, holder, shownUrl and view are
     * changed from that one thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * libVlc and player are created together in attach() on the first start and released together
     * in stop(); a non-null player marks a live session.
     */
    private LibVLC libVlc;
    private MediaPlayer player;
    /**
     * layout is non-null exactly while a picture is built; holder is the black FrameLayout that
     * wraps it and is inserted into the view tree.
     */
    private VLCVideoLayout layout;
    private FrameLayout holder;
    /**
     * The page view whose background was made transparent, and the colour dropPicture puts back;
     * webViewColor stays white when the original background was not a ColorDrawable.
     */
    private View webView;
    private int webViewColor;

    /** Какой адрес играет сейчас (null — ничего). */
    private String shownUrl;
    /** Положение и масштаб картинки на экране. */
    private RekShellView view = RekShellView.IDENTITY;
    /** Срок разбора потока перед пуском. */
    private static final int PARSE_TIMEOUT_MS = 3000;
    /** Насколько запрошенная позиция может отличаться от текущей, чтобы считаться тем же местом. */
    static final long SAME_PLACE_MS = 1500;
    /** Разбор не запустился — решаем как есть. */
    static final int PARSE_NOT_STARTED = -1;
    /** Видеодорожки в потоке нет. */
    static final int NO_VIDEO = 0;
    /** Поток, который сейчас разбирается перед пуском. */
    private Media parsing;
    /**
     * Passed as the third argument of every attachViews call here.
     */
    private static final boolean SUBTITLES_OWN_SURFACE = true;

    /** Кадр выключен потому, что окно ушло из вида; pictureBack() его вернёт. */
    private boolean pictureOffForLeave;

    /**
     * Nothing is created until the first play or playAudio; the LibVLC instance and the player
     * come from attach().
     */
    RekVideoSurface(Activity host, Events events) {
        this.host = host;
        this.events = events;
    }

    /** Адрес того, что играет сейчас. */
    String shownUrl() {
        return shownUrl;
    }

    /** Показ с картинкой под [webView]. */
    void play(String url, long positionMs, View webView) {
        // A non-null webView is what asks start() to build the picture.
        start(url, positionMs, webView);
    }

    /** Звук без картинки. */
    void playAudio(String url, long positionMs) {
        start(url, positionMs, null);
    }

    /** Положение картинки; применяется сразу или при её построении. */
    void setView(RekShellView view) {
        // Posted, so it runs after any start queued earlier; the view is stored even with no
        // layout, and buildPicture applies it later.
        ui.post(() -> {
            this.view = view;
            applyView();
        });
    }

    /**
     * Scale is the same on both axes and is taken around the given pivot; translation is applied
     * after it.
     */
    private void applyView() {
        if (layout == null) {
            return;
        }
        layout.setPivotX(view.pivotX);
        layout.setPivotY(view.pivotY);
        layout.setScaleX(view.scale);
        layout.setScaleY(view.scale);
        layout.setTranslationX(view.translationX);
        layout.setTranslationY(view.translationY);
    }

    /** Скорость на ходу. */
    void setRate(float rate) {
        ui.post(() -> {
            // A rate of zero or below is ignored without any signal to the caller.
            if (player != null && rate > 0f) {
                player.setRate(rate);
            }
        });
    }

    /**
     * Worked example: the same url with the player at 60000 ms and a request for 61000 differs by
     * 1000, which is within SAME_PLACE_MS, so only player.play() runs and nothing is re-parsed; a
     * request for 70000 rebuilds the Media, and a request for 0 just continues.
     */
    private void start(String url, long positionMs, View webView) {
        ui.post(() -> {
            Log.i("RekVideo", "пуск: с " + positionMs + " мс, "
                    + (webView == null ? "звук" : "кино")
                    + (url.equals(shownUrl) && player != null ? ", тот же адрес — продолжение" : ""));
            // A matching url only counts while a player exists; stop() also clears shownUrl.
            boolean sameUrl = url.equals(shownUrl) && player != null;
            if (startStep(sameUrl, player == null ? 0 : player.getTime(),
                    positionMs) == StartStep.CONTINUE) {
                player.play();
                return;
            }
            // attach() must run before new Media because on the first start it is what creates
            // libVlc.
            attach(webView);
            shownUrl = url;
            Media m = new Media(libVlc, Uri.parse(url));
            // The option takes seconds: 1234 ms becomes ":start-time=1.234"; Locale.ROOT keeps a
            // dot as the decimal separator.
            if (positionMs > 0) {
                // Позиция старта в секундах.
                m.addOption(String.format(Locale.ROOT,
                        ":start-time=%.3f", positionMs / 1000.0));
            }
            // Прежний разбор больше не нужен.
            if (parsing != null) {
                // The listener is cleared before release so the old parse can't reach begin();
                // begin() also ignores any Media that is no longer the one in parsing.
                parsing.setEventListener(null);
                parsing.release();
            }
            parsing = m;
            // The status is read inside the callback, and begin() is posted so that it runs on the
            // UI thread among the other queued commands.
            m.setEventListener(e -> {
                // 3 — разбор завершён (ParsedChanged).
                if (e.type == 3) {
                    int status = e.getParsedStatus();
                    ui.post(() -> begin(m, status));
                }
            });
            // 1 — разбор с сетью.
            if (!m.parseAsync(1, PARSE_TIMEOUT_MS)) {
                begin(m, PARSE_NOT_STARTED);
            }
        });
    }

    /** Пустить разобранный поток: выбрать декодер по кодеку видео. */
    private void begin(Media m, int status) {
        // Only the most recent parse may start playback.
        if (m != parsing) {
            return; // сменили адрес, пока разбирали — этот уже не надо
        }
        parsing = null;
        m.setEventListener(null);
        // With no player left, the parsed Media is released and nothing plays.
        if (player == null) {
            m.release();
            return;
        }
        int fourcc = videoFourccOf(m);
        boolean hardware = hardwareFits(fourcc);
        Log.i("RekVideo", "разбор: " + parsedStatusName(status)
                + ", дорожек " + m.getTrackCount()
                + ", видео " + (fourcc == NO_VIDEO ? "нет" : fourccName(fourcc))
                + " → " + (hardware ? "железо, если умеет"
                        : "процессор (MPEG-4 Part 2: железо раскладывает его квадратами)"));
        // Only the first flag depends on the codec; the second is always false here.
        m.setHWDecoderEnabled(hardware, false);
        player.setMedia(m);
        // The local reference is released once the Media has been handed to the player.
        m.release();
        player.play();
    }

    /** Состояние разбора — строчка для журнала. */
    static String parsedStatusName(int s) {
        // Used only in the log line; any value not listed is printed as its number.
        return switch (s) {
            case PARSE_NOT_STARTED -> "не запущен";
            case 4 -> "готов";
            case 1 -> "пропущен";
            case 2 -> "не удался";
            case 3 -> "срок вышел";
            default -> "статус " + s;
        };
    }

    /** Код кодека первой видеодорожки, либо {@link #NO_VIDEO}. */
    private static int videoFourccOf(Media m) {
        // Null tracks are skipped and the first track of type 1 wins; a failed or skipped parse
        // leaves no tracks, so the result is NO_VIDEO.
        int n = m.getTrackCount();
        for (int i = 0; i < n; i++) {
            IMedia.Track t = m.getTrack(i);
            // 1 — видеодорожка.
            if (t != null && t.type == 1) {
                return t.fourcc;
            }
        }
        return NO_VIDEO;
    }

    /** fourcc из четырёхбуквенной записи («mp4v», «avc1»). */
    static int fourcc(String s) {
        // Packs the letters low byte first: "avc1" gives 0x31637661. A string shorter than four
        // chars throws StringIndexOutOfBoundsException, and a char above 0xFF spills into the next
        // byte.
        return s.charAt(0) | s.charAt(1) << 8 | s.charAt(2) << 16 | s.charAt(3) << 24;
    }

    /** fourcc назад в буквы. */
    static String fourccName(int fourcc) {
        // Reverses fourcc(): each byte, lowest first, becomes one char, so 0x31637661 turns back
        // into "avc1".
        char[] c = new char[4];
        for (int i = 0; i < 4; i++) {
            c[i] = (char) (fourcc >>> (8 * i) & 0xFF);
        }
        return new String(c);
    }

    /** Коды MPEG-4 Part 2: их разбираем процессором. */
    private static final Set<String> MPEG4_PART2 = new HashSet<>(Arrays.asList(
            "mp4v", "xvid", "xvix", "divx",
            "div1", "dx50", "mp4s", "m4s2",
            "fmp4", "3iv2", "ump4", "blz0",
            "dxgm", "wv1f", "sedg", "rmp4",
            "hdx4", "smp4", "lmp4", "fvfw",
            "ffds"));

    /**
     * The match ignores case: "XVID" lowers to "xvid", which is in the set, so decoding goes to
     * the processor. NO_VIDEO turns into four NUL chars, which is not in the set, so it counts as
     * fitting hardware.
     */
    static boolean hardwareFits(int fourcc) {
        return !MPEG4_PART2.contains(fourccName(fourcc).toLowerCase(Locale.ROOT));
    }

    /** Картинка стоит в вёрстке. */
    boolean showsPicture() {
        // Read without posting, so it shows only what the tasks already run on the UI thread have
        // set.
        return layout != null;
    }

    /** Окно ушло из вида: выключаем кадр, звук продолжает играть. */
    void pictureOff() {
        ui.post(() -> {
            // Acts only while a picture exists; the flag lets pictureBack turn on only a video
            // track that this method turned off.
            if (player != null && layout != null) {
                player.setVideoTrackEnabled(false);
                pictureOffForLeave = true;
                Log.i("RekVideo", "окно ушло из вида: кадр выключен, звук идёт");
            }
        });
    }

    /** Окно вернулось — если кадр гасили на уход, включаем. */
    void pictureBack() {
        ui.post(() -> {
            if (player != null && pictureOffForLeave) {
                player.setVideoTrackEnabled(true);
                pictureOffForLeave = false;
                Log.i("RekVideo", "окно вернулось: кадр включён");
            }
        });
    }

    void pause() {
        ui.post(() -> {
            // Pausing is skipped when the player is not playing.
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        });
    }

    void resume() {
        ui.post(() -> {
            if (player != null) {
                player.play();
            }
        });
    }

    /** {позиция, длина} в мс. */
    long[] where() {
        // Read directly rather than posted; {0, 0} when there is no player.
        if (player == null) {
            return new long[]{0, 0};
        }
        return new long[]{player.getTime(), player.getLength()};
    }

    void seek(long positionMs) {
        ui.post(() -> {
            if (player != null) {
                // Position in ms, passed to libVLC's setTime as it is.
                player.setTime(positionMs);
            }
        });
    }

    boolean playing() {
        return player != null && player.isPlaying();
    }

    /** Дорожка без типов libVLC. */
    static final class Track {
        /**
         * libVLC's track id; negative ids never reach this class, because describeTracks drops
         * them.
         */
        final int id;
        final String name;
        /** Код языка, null если поток его не объявил. */
        final String language;
        final boolean selected;

        Track(int id, String name, String language, boolean selected) {
            this.id = id;
            this.name = name;
            this.language = language;
            this.selected = selected;
        }
    }

    /** Аудиодорожки. */
    List<Track> audioTracks() {
        if (player == null) {
            return new ArrayList<>();
        }
        // The track names come from the player's descriptions; the languages come from the
        // player's Media, matched by track id.
        return describe(
                player.getAudioTracks(), player.getAudioTrack(), languagesOf(player));
    }

    /** Дорожки субтитров. */
    List<Track> subtitleTracks() {
        if (player == null) {
            return new ArrayList<>();
        }
        return describe(
                player.getSpuTracks(), player.getSpuTrack(), languagesOf(player));
    }

    /**
     * Языки дорожек по их номерам. {@code TrackDescription} языка не несёт,
     * поэтому он берётся из медиа плеера, которое потом освобождается.
     */
    static Map<Integer, String> languagesOf(MediaPlayer player) {
        // Keyed by track id, and tracks with a null or empty language are left out; the Media from
        // getMedia() is released in finally, even if reading the tracks throws.
        Map<Integer, String> langs = new HashMap<>();
        IMedia media = player.getMedia();
        if (media == null) {
            return langs;
        }
        try {
            int n = media.getTrackCount();
            for (int i = 0; i < n; i++) {
                IMedia.Track t = media.getTrack(i);
                if (t != null && t.language != null && !t.language.isEmpty()) {
                    langs.put(t.id, t.language);
                }
            }
        } finally {
            media.release();
        }
        return langs;
    }

    private static List<Track> describe(MediaPlayer.TrackDescription[] descs,
                                        int activeId,
                                        Map<Integer, String> langs) {
        // A null description becomes id -1, which describeTracks then drops.
        if (descs == null) {
            return new ArrayList<>();
        }
        int[] ids = new int[descs.length];
        String[] names = new String[descs.length];
        String[] languages = new String[descs.length];
        for (int i = 0; i < descs.length; i++) {
            ids[i] = descs[i] == null ? -1 : descs[i].id;
            names[i] = descs[i] == null ? null : descs[i].name;
            languages[i] = descs[i] == null ? null : langs.get(descs[i].id);
        }
        return describeTracks(ids, names, languages, activeId);
    }

    /**
     * Same as the four-argument form, with no languages, so every Track gets a null language.
     */
    static List<Track> describeTracks(int[] ids, String[] names, int activeId) {
        return describeTracks(ids, names, null, activeId);
    }

    /**
     * Worked example: ids {-1, 0, 2} with activeId 2 give two Tracks, 0 and 2, and only 2 is
     * selected. A names or languages array shorter than ids, or null, yields null for the missing
     * entries.
     */
    static List<Track> describeTracks(int[] ids, String[] names, String[] languages,
                                      int activeId) {
        List<Track> list = new ArrayList<>();
        if (ids == null) {
            return list;
        }
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] < 0) {
                continue; // отрицательный номер — «выключено»
            }
            String name = names != null && i < names.length ? names[i] : null;
            String language = languages != null && i < languages.length
                    ? languages[i] : null;
            // Пустой код — то же, что не объявлен.
            if (language != null && language.isEmpty()) {
                language = null;
            }
            list.add(new Track(ids[i], name, language, ids[i] == activeId));
        }
        return list;
    }

    /** Что цеплять дополнительной дорожкой. */
    enum SlaveKind {
        SUBTITLE, AUDIO;
    }

    /** Тип дополнительной дорожки в терминах libVLC (0 — субтитры, 1 — аудио). */
    static int slaveType(SlaveKind kind) {
        // Any value other than AUDIO maps to 0.
        return kind == SlaveKind.AUDIO ? 1 : 0;
    }

    /** Приклеить внешнюю дорожку; [select] — сразу её выбрать. */
    boolean addSlave(SlaveKind kind, String uri, boolean select) {
        // false when there is no player; otherwise whatever libVLC's addSlave returns.
        return player != null
                && player.addSlave(slaveType(kind), Uri.parse(uri), select);
    }

    /** Громкость плеера, 0–200. */
    boolean volume(int percent) {
        // The percent is clamped first: 250 becomes 200 and -5 becomes 0; the result is true only
        // when setVolume returns 0.
        return player != null && player.setVolume(Math.max(0, Math.min(200, percent))) == 0;
    }

    /** То, что нужно от плеера для смены аудиодорожки. */
    interface AudioSwitch {
        /**
         * Narrows the player to the three calls switchAudio uses, so its order of steps can be run
         * against any implementation.
         */
        boolean setAudioTrack(int id);
        long getTime();
        void setTime(long ms);
    }

    /**
     * Сменить аудиодорожку и перескочить на ту же позицию.
     * Возвращает true, если setAudioTrack принял id.
     */
    boolean selectAudioTrack(int audioTrackId) {
        // Captured once so the anonymous class keeps using this player even if the field changes
        // later.
        MediaPlayer mp = player;
        if (mp == null) {
            return false;
        }
        return switchAudio(new AudioSwitch() {
            @Override
            public boolean setAudioTrack(int id) {
                return mp.setAudioTrack(id);
            }

            @Override
            public long getTime() {
                return mp.getTime();
            }

            @Override
            public void setTime(long ms) {
                mp.setTime(ms);
            }
        }, audioTrackId);
    }

    /** См. {@link #selectAudioTrack(int)}. */
    static boolean switchAudio(AudioSwitch audio, int audioTrackId) {
        // A rejected id returns false before any seek. On success the current time is set again,
        // which re-seeks to the same spot: getTime 42000 gives setTime(42000). A time of 0 or
        // below skips the seek.
        if (!audio.setAudioTrack(audioTrackId)) {
            return false;
        }
        long timeMs = audio.getTime();
        if (timeMs > 0) {
            audio.setTime(timeMs);
        }
        return true;
    }

    /** Выбрать субтитры ({@code null} — выключить). */
    boolean selectSubtitleTrack(Integer id) {
        // null maps to -1, which this class treats as "off", as in describeTracks.
        return player != null && player.setSpuTrack(id == null ? -1 : id);
    }

    void stop() {
        ui.post(() -> {
            // The view goes back to IDENTITY so the next picture does not inherit an old
            // placement.
            shownUrl = null;
            view = RekShellView.IDENTITY;
            // The parse is cancelled first, so any begin() still queued finds parsing null and
            // returns.
            if (parsing != null) {
                parsing.setEventListener(null);
                parsing.release();
                parsing = null;
            }
            if (player != null) {
                // The player is stopped before dropPicture detaches its views, and released only
                // after that.
                player.stop();
            }
            dropPicture("показ остановлен");
            if (player != null) {
                player.release();
                player = null;
            }
            if (libVlc != null) {
                libVlc.release();
                libVlc = null;
            }
        });
    }

    private void attach(View webView) {
        if (player == null) {
            // Created once per session; a later start reuses this player and its event listener.
            libVlc = new LibVLC(host, options());
            player = new MediaPlayer(libVlc);
            player.setEventListener(this::onPlayerEvent);
        }
        // Sound only with a picture present drops it, a picture asked for with none built builds
        // one, and every other case keeps things as they are.
        switch (pictureStep(layout != null, webView != null)) {
            case BUILD:
                Log.i("RekVideo", "разметка кадра заводится: показ с картинкой");
                buildPicture(webView);
                break;
            case DROP:
                dropPicture("показ без картинки");
                break;
            case KEEP:
                break;
        }
    }

    /** Что делать с плеером на этом показе. */
    enum StartStep {
        /** Тот же адрес — проигрыватель продолжает на прежней позиции. */
        CONTINUE,
        /** Новый адрес или другая позиция — пересобираем Media. */
        RESTART;
    }

    static StartStep startStep(boolean sameUrl, long currentMs, long positionMs) {
        if (!sameUrl) {
            return StartStep.RESTART;
        }
        // A position of zero or below means "carry on wherever it is".
        if (positionMs <= 0) {
            return StartStep.CONTINUE;
        }
        // The bound is inclusive: a gap of exactly 1500 ms still continues.
        return Math.abs(currentMs - positionMs) > SAME_PLACE_MS
                ? StartStep.RESTART : StartStep.CONTINUE;
    }

    /** Что делать со слоем кадра. */
    enum PictureStep {
        BUILD, DROP, KEEP;
    }

    static PictureStep pictureStep(boolean shown, boolean requested) {
        // shown false with requested true builds, shown true with requested false drops, and both
        // equal keeps.
        if (requested && !shown) {
            return PictureStep.BUILD;
        }
        if (!requested && shown) {
            return PictureStep.DROP;
        }
        return PictureStep.KEEP;
    }

    private void dropPicture(String why) {
        // Read only so the log can show whether the flag was set before it is cleared below.
        boolean keepScreenOn = (host.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        Log.i("RekVideo", "разметка кадра снята (" + why
                + "), разметка была: " + (layout != null)
                + ", флаг окна наш до снятия: " + keepScreenOn);
        // Views are detached from the player before the holder leaves the tree.
        if (player != null && layout != null) {
            player.detachViews();
        }
        if (holder != null && holder.getParent() instanceof ViewGroup) {
            ((ViewGroup) holder.getParent()).removeView(holder);
        }
        holder = null;
        layout = null;
        pictureOffForLeave = false;
        if (webView != null) {
            // Puts back the colour saved in buildPicture.
            webView.setBackgroundColor(webViewColor);
            webView = null;
        }
        // Clears the flag that buildPicture set when the picture appeared.
        host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void buildPicture(View webView) {
        // Экран не гаснет, пока показывается картинка.
        host.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        layout = new VLCVideoLayout(host);
        layout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder = new FrameLayout(host);
        holder.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Black shows around the video and wherever it does not cover the holder.
        holder.setBackgroundColor(Color.BLACK);
        holder.addView(layout);
        // Положение могло прийти раньше картинки.
        applyView();
        // Inserting at the WebView's index puts the holder before it in drawing order, so the page
        // draws on top; without a ViewGroup parent, the holder is added over the activity content
        // instead.
        ViewGroup parent = webView.getParent() instanceof ViewGroup
                ? (ViewGroup) webView.getParent() : null;
        if (parent == null) {
            host.addContentView(holder, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // Прямо под webView.
            parent.addView(holder, parent.indexOfChild(webView));
        }
        this.webView = webView;
        // Falls back to white when the background can't be read as a single colour.
        this.webViewColor = Color.WHITE;
        if (webView.getBackground() instanceof ColorDrawable) {
            webViewColor = ((ColorDrawable) webView.getBackground()).getColor();
        }
        // Прозрачный фон, чтобы картинка под страницей была видна.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The layout may not be in a window yet, so handing it to the player can wait for
        // attachment.
        attachWhenInWindow();
    }

    /** Отдать разметку плееру сразу или, если её ещё нет в окне, по прикреплению. */
    private void attachWhenInWindow() {
        // The target is captured so the listener attaches this layout even if the field changes;
        // the listener removes itself and so runs at most once, and it skips the work if the
        // player is gone by then.
        VLCVideoLayout target = layout;
        if (target == null || player == null) {
            return;
        }
        if (target.isAttachedToWindow()) {
            player.attachViews(target, null, SUBTITLES_OWN_SURFACE, false);
            Log.i("RekVideo", "поверхности отданы: разметка уже в окне");
            watchSurface(target);
        } else {
            target.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    target.removeOnAttachStateChangeListener(this);
                    if (player == null) {
                        return;
                    }
                    player.attachViews(target, null, SUBTITLES_OWN_SURFACE, false);
                    Log.i("RekVideo", "поверхности отданы по прикреплению к окну");
                    watchSurface(target);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    /** Следить за холстом поверхности и перепривязывать при его пересоздании. */
    private void watchSurface(VLCVideoLayout layout) {
        // Only the first SurfaceView found depth-first is watched; each later surfaceCreated asks
        // for a reattach.
        SurfaceView sv = findSurface(layout);
        if (sv == null) {
            Log.w("RekVideo", "в разметке проигрывателя нет поверхности: перепривязывать нечего");
            return;
        }
        sv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("RekVideo", "холст поверхности появился: перепривязываем");
                reattach();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {
                Log.i("RekVideo", "холст поверхности: " + width + "x" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i("RekVideo", "холст поверхности исчез");
            }
        });
    }

    /** Повторная привязка после пересоздания холста: detach + attach заново. */
    private void reattach() {
        // A snapshot is taken now and compared after the post, so a reattach meant for an old
        // player or layout does nothing.
        MediaPlayer mp = player;
        VLCVideoLayout target = layout;
        if (mp == null || target == null) {
            return;
        }
        // К моменту выполнения плеер или разметка могли смениться.
        ui.post(() -> {
            if (player != mp || layout != target) {
                return;
            }
            // A RuntimeException during detach or attach is only logged, and playback goes on
            // without a picture surface.
            try {
                mp.detachViews();
                mp.attachViews(target, null, SUBTITLES_OWN_SURFACE, false);
                Log.i("RekVideo", "поверхности перепривязаны по холсту");
            } catch (RuntimeException e) {
                Log.w("RekVideo", "перепривязка не удалась: " + e);
            }
        });
    }

    /**
     * Depth-first in child order; null when the tree holds no SurfaceView.
     */
    private SurfaceView findSurface(View v) {
        if (v instanceof SurfaceView) {
            return (SurfaceView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                SurfaceView found = findSurface(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private List<String> options() {
        List<String> args = new ArrayList<>();
        // libVLC options: network caching in ms, reconnecting on HTTP drops, and no title overlay
        // on the video.
        args.add("--network-caching=5000");
        args.add("--http-reconnect");
        args.add("--no-video-title-show");
        return args;
    }

    /**
     * -1 means no player, or that the query threw.
     */
    private int videoTracks() {
        try {
            return player == null ? -1 : player.getVideoTracksCount();
        } catch (RuntimeException e) {
            Log.w("RekVideo", "число видеодорожек не спросить: " + e);
            return -1;
        }
    }

    private boolean videoSelected() {
        if (player == null) {
            return false;
        }
        try {
            // A negative id means no video track is selected.
            return player.getVideoTrack() >= 0;
        } catch (RuntimeException e) {
            Log.w("RekVideo", "выбранная видеодорожка не спрашивается: " + e);
            return false;
        }
    }

    /**
     * Paused and Stopped both report isPlaying false, Vout notifies only when at least one output
     * exists, and the time events read the player field at the time of the event.
     */
    private void onPlayerEvent(MediaPlayer.Event e) {
        Log.i("RekVideo", "событие проигрывателя " + e.type);
        switch (e.type) {
            case MediaPlayer.Event.Playing:
                events.onPlaying(true, videoTracks(), videoSelected());
                break;
            case MediaPlayer.Event.Paused:
            case MediaPlayer.Event.Stopped:
                events.onPlaying(false, videoTracks(), videoSelected());
                break;
            case MediaPlayer.Event.Buffering:
                events.onBuffering(e.getBuffering());
                break;
            case MediaPlayer.Event.ESAdded:
            case MediaPlayer.Event.ESDeleted:
                events.onTracksChanged();
                break;
            case MediaPlayer.Event.EncounteredError:
                Log.w("RekVideo", "показ оборвался: libVLC сообщил об ошибке");
                events.onError();
                break;
            case MediaPlayer.Event.Vout:
                if (e.getVoutCount() > 0) {
                    events.onFrame();
                }
                break;
            case MediaPlayer.Event.EndReached:
                events.onEnded();
                break;
            case MediaPlayer.Event.TimeChanged:
            case MediaPlayer.Event.LengthChanged:
                    MediaPlayer mp = player;
                    if (mp != null) {
                        events.onPosition(mp.getTime(), mp.getLength());
                    }
                break;
            default:
                break;
        }
    }
}
