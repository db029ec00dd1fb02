package com.garvora.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Мост видео — тонкая обёртка над {@link RekVideoSurface}.
 *
 * <p>От веба: {@code play({url[,startMs]})}, {@code playAudio}, {@code stop}, {@code pause}, {@code resume},
 * {@code seek({timeMs})}, {@code where} → {@code {timeMs, durationMs, playing}}, дорожки, громкость,
 * обложка и карточка лок-скрина.
 *
 * <p>Обратно слушателями: {@code frame} — первый кадр, {@code position} {@code {timeMs,durationMs}},
 * {@code playing} {@code {playing}}, {@code ended}, {@code buffering} {@code {percent}},
 * {@code error} {@code {bytes}} (отдаёт ли адрес ещё байты), {@code tracks}, {@code command},
 * {@code advanced}.
 */
@CapacitorPlugin(name = "RekVideo")
public class RekVideoPlugin extends Plugin {

    private RekVideoSurface surface;
    /** Карточка воспроизведения для лок-скрина и шторки. */
    private RekMediaSession nowPlaying;

    // ── зум ──────────────────────────────────────────────────────────────────────
    @PluginMethod
    public void view(PluginCall call) {
        float density = getBridge().getWebView().getResources().getDisplayMetrics().density;
        RekShellView v = RekShellView.of(
            call.getDouble("scale"), call.getDouble("x"), call.getDouble("y"),
            call.getDouble("pivotX"), call.getDouble("pivotY"), density);
        // The numbers are checked before the surface, so malformed input is rejected even when
        // nothing is shown.
        if (v == null) {
            // Битая команда отклоняется, прошлый зум остаётся.
            call.reject("увеличение без годных чисел: применять нечего");
            return;
        }
        // Без показа увеличивать нечего.
        if (surface == null) {
            call.reject("увеличивать нечего: показа нет");
            return;
        }
        surface.setView(v);
        call.resolve();
    }

    // ── показ ────────────────────────────────────────────────────────────────────

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("показ без адреса: нечего открывать");
            return;
        }
        AppCompatActivity act = getActivity();
        if (act == null) {
            call.reject("показ без окна: экрана приложения нет");
            return;
        }
        // The surface and its listener are created once. Later play and playAudio calls reuse them
        // until destroy clears the surface.
        if (surface == null) surface = new RekVideoSurface(act, new Listener());
        surface.play(url, startMsOf(call), getBridge().getWebView());
        // Факт показа подтверждается сразу в ответе, не дожидаясь событий плеера.
        JSObject out = new JSObject();
        out.put("shown", true);
        call.resolve(out);
    }

    // ── фоновое аудио ────────────────────────────────────────────────────────────

    @PluginMethod
    public void playAudio(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("звук без адреса: нечего играть");
            return;
        }
        AppCompatActivity act = getActivity();
        if (act == null) {
            call.reject("звук без окна: экрана приложения нет");
            return;
        }
        if (surface == null) surface = new RekVideoSurface(act, new Listener());
        // Очередь ведём, только если заданы и чат, и файл.
        String chat = call.getString("queueChat", "");
        String file = call.getString("queueFile", "");
        queueLed = chat != null && !chat.isEmpty() && file != null && !file.isEmpty();
        queueChat = queueLed ? chat : "";
        queueFile = queueLed ? file : "";
        // Новый запуск сдвигает поколение: поздний ответ прошлой очереди отбрасывается.
        queueGeneration++;
        surface.playAudio(url, startMsOf(call));
        JSObject out = new JSObject();
        out.put("shown", true);
        call.resolve(out);
    }

    /** Скорость воспроизведения; ноль, отрицательное число или его отсутствие отклоняются. */
    @PluginMethod
    public void rate(PluginCall call) {
        Double rate = call.getDouble("rate");
        if (rate == null || rate <= 0) {
            call.reject("скорость без числа: менять нечего");
            return;
        }
        // Without playback the rate is accepted and dropped.
        if (surface != null) surface.setRate(rate.floatValue());
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // stop, pause, resume and seek resolve even when nothing is playing.
        if (surface != null) surface.stop();
        // Явный стоп отменяет очередь.
        queueLed = false;
        queueGeneration++;
        call.resolve();
    }

    @PluginMethod
    public void pause(PluginCall call) {
        if (surface != null) surface.pause();
        // На паузе удержание отпускаем.
        advance().stopped();
        call.resolve();
    }

    @PluginMethod
    public void resume(PluginCall call) {
        if (surface != null) surface.resume();
        call.resolve();
    }

    /** Число из данных вызова как миллисекунды; не число — null. */
    static Long millis(Object v) {
        // Fractions are truncated, e.g. 1500.9 becomes 1500. A numeric string such as "1500" is
        // not a Number and gives null.
        return v instanceof Number ? ((Number) v).longValue() : null;
    }

    private static long startMsOf(PluginCall call) {
        return startMsOf(call, "startMs");
    }

    /** Точка старта из указанного поля вызова; без числа — 0. */
    private static long startMsOf(PluginCall call, String field) {
        Long ms = millis(call.getData().opt(field));
        // So play and playAudio without startMs, or with a non-numeric one, start from 0.
        return ms == null ? 0 : ms;
    }

    // ── обложка файла: один снимок кадра ─────────────────────────────────────────
    //
    // Снимок идёт по сети, поэтому выполняется на отдельном фоновом потоке.
    private final ExecutorService posters =
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "rek-poster");
            t.setDaemon(true);
            return t;
        });

    @PluginMethod
    public void poster(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("обложка без адреса: снимать нечего");
            return;
        }
        long atMs = startMsOf(call, "atMs");
        // The single daemon thread runs snapshots one after another and does not keep the process
        // alive. The call is resolved from that thread.
        posters.execute(() -> {
            RekVideoPoster.Shot shot = RekVideoPoster.take(getContext(), url, atMs);
            JSObject out = new JSObject();
            // A failed snapshot still resolves, with ok=false and the reason, so the web side
            // never sees a rejection for it.
            if (!shot.ok()) {
                out.put("ok", false);
                out.put("why", shot.why);
                Log.i("RekVideo", "обложка не снята: " + shot.why);
                call.resolve(out);
                return;
            }
            out.put("ok", true);
            out.put("jpeg", shot.jpegBase64);
            out.put("width", shot.width);
            out.put("height", shot.height);
            out.put("durationMs", shot.durationMs);
            Log.i("RekVideo", "обложка снята: " + shot.width + "x" + shot.height
                + ", " + shot.jpegBase64.length() + " знаков base64");
            call.resolve(out);
        });
    }

    @PluginMethod
    public void seek(PluginCall call) {
        Long ms = millis(call.getData().opt("timeMs"));
        if (ms == null) {
            call.reject("перемотка без места: некуда переводить");
            return;
        }
        if (surface != null) surface.seek(ms);
        call.resolve();
    }

    @PluginMethod
    public void where(PluginCall call) {
        JSObject out = new JSObject();
        // Without playback the answer is 0 ms of 0 ms and not playing, never a rejection.
        long[] t = surface != null ? surface.where() : new long[] { 0, 0 };
        out.put("timeMs", t[0]);
        out.put("durationMs", t[1]);
        out.put("playing", surface != null && surface.playing());
        call.resolve(out);
    }

    // ── дорожки ──────────────────────────────────────────────────────────────────
    //
    // Списки отдаются целиком на каждый запрос; без показа — no-playback.

    @PluginMethod
    public void tracks(PluginCall call) {
        if (surface == null) {
            call.reject("показа нет: дорожек не у кого спросить", "no-playback");
            return;
        }
        JSObject out = new JSObject();
        out.put("audio", listOf(surface.audioTracks()));
        out.put("subtitle", listOf(surface.subtitleTracks()));
        call.resolve(out);
    }

    private JSArray listOf(List<RekVideoSurface.Track> tracks) {
        JSArray arr = new JSArray();
        for (RekVideoSurface.Track t : tracks) {
            JSObject o = new JSObject();
            o.put("id", t.id);
            // The name is omitted when empty and the language when null; id and selected are
            // always sent.
            if (t.name != null && !t.name.isEmpty()) o.put("name", t.name);
            if (t.language != null) o.put("language", t.language);
            o.put("selected", t.selected);
            arr.put(o);
        }
        return arr;
    }

    @PluginMethod
    public void audioTrack(PluginCall call) {
        Integer id = call.getInt("id");
        // The id is checked first, so a missing id reports bad-request even without playback.
        if (id == null) {
            call.reject("дорожка не названа: переключать нечего", "bad-request");
            return;
        }
        if (surface == null) {
            call.reject("показа нет: переключать нечего", "no-playback");
            return;
        }
        if (!surface.selectAudioTrack(id)) {
            call.reject("площадка не переключила звуковую дорожку", "track-refused");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void subtitleTrack(PluginCall call) {
        if (surface == null) {
            call.reject("показа нет: переключать нечего", "no-playback");
            return;
        }
        // id может отсутствовать: null передаётся плееру как есть.
        if (!surface.selectSubtitleTrack(call.getInt("id"))) {
            call.reject("площадка не переключила субтитры", "track-refused");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void addSlave(PluginCall call) {
        String kind = call.getString("kind");
        String url = call.getString("url");
        // The kind must be exactly "subtitle" or "audio"; anything else, including null, is
        // rejected before the surface check.
        if (url == null || url.isEmpty() || (!"subtitle".equals(kind) && !"audio".equals(kind))) {
            call.reject("дорожка не названа: нужен род subtitle или audio и адрес", "bad-request");
            return;
        }
        if (surface == null) {
            call.reject("показа нет: прикладывать не к чему", "no-playback");
            return;
        }
        RekVideoSurface.SlaveKind slaveKind = "audio".equals(kind)
            ? RekVideoSurface.SlaveKind.AUDIO : RekVideoSurface.SlaveKind.SUBTITLE;
        // select defaults to false, and Boolean.TRUE.equals also treats a null as false.
        if (!surface.addSlave(slaveKind, url, Boolean.TRUE.equals(call.getBoolean("select", false)))) {
            call.reject("площадка не взяла дорожку", "track-refused");
            return;
        }
        call.resolve();
    }

    // ── громкость ────────────────────────────────────────────────────────────────

    @PluginMethod
    public void volume(PluginCall call) {
        Integer percent = call.getInt("percent");
        if (percent == null) {
            call.reject("громкость не названа", "bad-request");
            return;
        }
        if (surface == null) {
            call.reject("показа нет: громкость ставить некому", "no-playback");
            return;
        }
        if (!surface.volume(percent)) {
            call.reject("площадка не взяла громкость", "volume-refused");
            return;
        }
        call.resolve();
    }

    // ── лок-скрин / шторка ───────────────────────────────────────────────────────

    @PluginMethod
    public void session(PluginCall call) {
        // The lock-screen card is created on first use here; sessionClear never creates one.
        nowPlaying().update(call.getData());
        call.resolve();
    }

    @PluginMethod
    public void sessionArtwork(PluginCall call) {
        nowPlaying().artwork(call.getData());
        call.resolve();
    }

    @PluginMethod
    public void sessionClear(PluginCall call) {
        if (nowPlaying != null) nowPlaying.clear();
        call.resolve();
    }

    // ── жизненный цикл ───────────────────────────────────────────────────────────

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        if (nowPlaying != null) {
            nowPlaying.release();
            nowPlaying = null;
        }
        if (surface != null) {
            // The surface is cleared so the next play builds a new one with the current activity.
            surface.stop();
            surface = null;
        }
        // Активность уходит насовсем — удержание отпускаем.
        if (advance != null) advance.stopped();
        // Поток обложек больше не нужен.
        posters.shutdown();
    }

    /**
     * Оболочка уходит на фон. Показ не останавливается; если на экране была картинка,
     * остаётся только звук. Выбор делает {@link #onLeave}.
     */
    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        if (surface == null) return;
        // A surface without a picture is left untouched.
        LeaveAction leave = onLeave(surface.showsPicture());
        if (leave == LeaveAction.SOUND_ONLY) surface.pictureOff();
    }

    /** Возврат на экран: картинку включаем обратно. */
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // This is called on every return, whether or not the picture was switched off.
        if (surface != null) surface.pictureBack();
    }

    /** Что делать с показом, когда приложение уходит в фон. */
    enum LeaveAction { NOTHING, SOUND_ONLY }

    static LeaveAction onLeave(boolean showsPicture) {
        // Без картинки на экране делать нечего.
        return showsPicture ? LeaveAction.SOUND_ONLY : LeaveAction.NOTHING;
    }

    /** Карточка создаётся лениво; её команды уходят вебу событием command. */
    private RekMediaSession nowPlaying() {
        if (nowPlaying == null) {
            nowPlaying = new RekMediaSession(getContext(), (command, seekMs) -> {
                JSObject js = new JSObject();
                js.put("command", command);
                // seekMs is sent only for seek commands.
                if ("seek".equals(command)) js.put("seekMs", seekMs);
                notifyListeners("command", js);
            });
        }
        return nowPlaying;
    }

    // ── очередь воспроизведения через службу (Messenger, данные в Bundle) ────────
    private String queueChat = "";
    private String queueFile = "";
    private volatile boolean queueLed;
    /** Поколение запроса: новый запуск или стоп сдвигают его, устаревший ответ отбрасывается. */
    private volatile int queueGeneration;
    private final Handler queueDeadline = new Handler(Looper.getMainLooper());

    /**
     * Файл кончился при ведомой очереди: просим у службы следующий. Без ответа за
     * {@link #QUEUE_ANSWER_DEADLINE_MS} очередь встаёт.
     */
    private void askQueueNext() {
        Messenger service = RekNodeLink.service();
        // The generation is taken before the channel check, so even a request that fails at once
        // invalidates any earlier pending reply.
        int generation = ++queueGeneration;
        if (service == null) {
            queueStalled("no_channel");
            return;
        }
        Message m = Message.obtain(null, RekNodeService.MSG_QUEUE_NEXT);
        Bundle data = new Bundle();
        data.putString("chat", queueChat);
        data.putString("file", queueFile);
        m.setData(data);
        // Each request gets a fresh reply handler that carries its own generation. The handler and
        // the deadline both run on the main looper; playAudio and stop change queueGeneration and
        // queueLed on the plugin thread, so both fields are volatile.
        Messenger me = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
                if (msg.what == RekNodeService.MSG_QUEUE_ANSWER) {
                    onQueueAnswer(generation, msg.getData());
                }
            }
        });
        m.replyTo = me;
        try {
            service.send(m);
        } catch (RemoteException e) {
            queueStalled("no_channel");
            return;
        }
        // Страховка на случай, если служба так и не ответит.
        queueDeadline.postDelayed(() -> {
            // This fires only if no answer, stop or new start has moved the generation since this
            // request. For example, it fires 30 000 ms after sending when the service stays
            // silent.
            if (generation == queueGeneration && queueLed) {
                Log.w("RekVideo", "очередь: служба не ответила за "
                    + QUEUE_ANSWER_DEADLINE_MS + " мс");
                queueStalled("timeout");
            }
        }, QUEUE_ANSWER_DEADLINE_MS);
    }

    /** Сколько ждать ответа службы о следующем файле. */
    static final long QUEUE_ANSWER_DEADLINE_MS = 30_000;

    /** Очередь встала: сброс и событие ended с причиной. */
    private void queueStalled(String reason) {
        Log.w("RekVideo", "очередь встала: " + reason);
        queueLed = false;
        // Сдвиг поколения, чтобы опоздавший ответ службы не продолжил очередь.
        queueGeneration++;
        advance().stopped();
        JSObject out = new JSObject();
        out.put("queue", "stalled");
        out.put("reason", reason);
        notifyListeners("ended", out);
    }

    /** Ответ службы: следующий файл, конец очереди или ошибка. Ответ чужого поколения отбрасывается. */
    private void onQueueAnswer(int generation, Bundle answer) {
        // Only the reply to the latest request counts, and only while the queue is still led.
        // Replies that arrive after a stop, a new playAudio or a stall are dropped.
        if (generation != queueGeneration || !queueLed) return;
        // Bumping the generation here turns a repeated reply to the same request into a no-op. It
        // also keeps the pending deadline check from stalling a queue that has already moved on.
        queueGeneration++;
        String url = answer == null ? null : answer.getString("url");
        // A missing url, or a surface gone since the request, is treated as an end or a failure.
        // Only an explicit "end" flag counts as a normal finish.
        if (url == null || url.isEmpty() || surface == null) {
            if (answer != null && answer.getBoolean("end", false)) {
                queueLed = false;
                // Очередь кончилась сама — удержание отпускаем.
                advance().stopped();
                JSObject out = new JSObject();
                out.put("queue", "end");
                notifyListeners("ended", out);
            } else {
                // The service's "error" string becomes the ended reason. A missing bundle or
                // missing error gives "internal".
                queueStalled(answer == null ? "internal" : answer.getString("error", "internal"));
            }
            return;
        }
        // Chat and file are replaced by the service's answer, so the next request continues from
        // this file.
        queueChat = answer.getString("chat", "");
        queueFile = answer.getString("file", "");
        Log.i("RekVideo", "очередь: следующая без страницы " + queueFile);
        surface.playAudio(url, 0L);
        JSObject out = new JSObject();
        out.put("chat", queueChat);
        out.put("file", queueFile);
        out.put("name", answer.getString("name", ""));
        out.put("mime", answer.getString("mime", ""));
        out.put("url", url);
        notifyListeners("advanced", out);
    }

    // ── удержание во время воспроизведения ───────────────────────────────────────

    private RekAdvanceHold advance;

    private RekAdvanceHold advance() {
        // The hold is created on first need and kept. On destroy only an existing hold is told to
        // stop.
        if (advance == null) advance = RekAdvanceHold.of(getContext());
        return advance;
    }

    /** Отдаёт ли адрес ещё байты: запрос первого байта. */
    private boolean bytesStillThere(String url) {
        if (url == null || url.isEmpty()) return false;
        // This asks for the first byte only. Any 2xx, whether 206 or a full 200, counts as yes;
        // any network or url failure counts as no.
        try (Response r = new OkHttpClient()
            .newCall(new Request.Builder().url(url).header("Range", "bytes=0-0").build())
            .execute()) {
            return r.isSuccessful();
        } catch (Exception e) {
            Log.w("RekVideo", "дверь байтов не ответила: " + e);
            return false;
        }
    }

    private final class Listener implements RekVideoSurface.Events {
        @Override public void onFrame() {
            notifyListeners("frame", new JSObject());
        }

        @Override public void onPosition(long timeMs, long durationMs) {
            JSObject out = new JSObject();
            out.put("timeMs", timeMs);
            out.put("durationMs", durationMs);
            notifyListeners("position", out);
        }

        @Override public void onPlaying(boolean playing, int videoTracks, boolean videoSelected) {
            JSObject out = new JSObject();
            out.put("playing", playing);
            // videoTracks < 0 — число видеодорожек неизвестно, полей не шлём.
            if (videoTracks >= 0) {
                out.put("videoTracks", videoTracks);
                out.put("videoSelected", videoSelected);
            }
            notifyListeners("playing", out);
            // The hold follows each playing change, after the web has been notified.
            advance().playing(playing);
        }

        @Override public void onEnded() {
            // The hold is told about the end before the queue check, so it hears about both queued
            // and plain endings.
            advance().ended();
            if (queueLed) {
                // При ведомой очереди сначала спрашиваем следующий файл у службы.
                askQueueNext();
                return;
            }
            notifyListeners("ended", new JSObject());
        }

        @Override public void onTracksChanged() {
            notifyListeners("tracks", new JSObject());
        }

        @Override public void onBuffering(float percent) {
            JSObject out = new JSObject();
            out.put("percent", percent);
            notifyListeners("buffering", out);
        }

        @Override public void onError() {
            // Проверка байтов идёт по сети, поэтому на отдельном потоке.
            String url = surface != null ? surface.shownUrl() : null;
            new Thread(() -> {
                JSObject out = new JSObject();
                out.put("bytes", bytesStillThere(url));
                notifyListeners("error", out);
            }, "rek-video-probe").start();
        }
    }
}
