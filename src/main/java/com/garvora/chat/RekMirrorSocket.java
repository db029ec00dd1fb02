package com.garvora.chat;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Зеркало: исходящий WebSocket-канал к узлу над {@link RekMirrorProtocol}.
 * Здесь только сокет и переподключение; формат провода, состояние пары и
 * разбор ответов — в протоколе.
 *
 * <p>После обрыва повтор ставится на отдельный поток с паузой; узлу, который
 * не знает этой службы, повторяем раз в 30 минут.
 */
final class RekMirrorSocket implements RekCallDriver.Facade {

    private static final String TAG = "RekMirror";
    /** Первая пауза между попытками. */
    private static final long RETRY_FIRST_MS = 1_000;
    private static final long PING_SECONDS = 20;

    interface Listener {
        /** Канал с узлом открыт и готов. */
        void onReady();

        /** Снимок звонка от узла. */
        void onView(int tag, JSONObject view);

        /** Ответ на команду. */
        void onReply(int tag, boolean ok, String code, String message);

        /** Узел назвал своё состояние. */
        void onNodeState(String state);

        /** Канал упал; повтор уже запланирован. */
        void onLost();
    }

    private final String endpoint;
    private final String grant;
    private final Listener listener;
    private final OkHttpClient http;
    /**
     * One daemon thread, so pending retries never keep the process alive. After stop() calls
     * shutdownNow(), schedule() throws RejectedExecutionException, which dropped() catches.
     */
    private final ScheduledExecutorService retries =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "rek-mirror-retry");
                t.setDaemon(true);
                return t;
            });

    /** Под замком всё, что читают и меняют и колбэки сокета, и повтор. */
    private RekMirrorProtocol protocol;
    private WebSocket socket;
    private boolean stopped;
    private long pause = RETRY_FIRST_MS;
    /** Про обрыв уже сказали; новый сокет снимает отметку. */
    private boolean announcedLoss;
    /** Последний узел не знает этой службы: следующий повтор — через 30 минут. */
    private boolean notAdmitted;

    /**
     * The constructor opens nothing; the first socket is opened by start().
     */
    RekMirrorSocket(String endpoint, String grant, Listener listener) {
        this.endpoint = endpoint;
        this.grant = grant;
        this.listener = listener;
        this.http = new OkHttpClient.Builder()
                .pingInterval(PING_SECONDS, TimeUnit.SECONDS)
                .build();
    }

    /**
     * This does nothing after stop() or while a socket exists, so repeated calls never open a
     * second socket.
     */
    synchronized void start() {
        if (stopped || socket != null) return;
        connect();
    }

    /**
     * stopped is never reset, so after this start(), retryNow() and any queued retry do nothing.
     * With protocol null, live() returns null and commands return -1.
     */
    synchronized void stop() {
        stopped = true;
        retries.shutdownNow();
        if (socket != null) {
            socket.cancel();
            socket = null;
        }
        protocol = null;
    }

    @Override
    public int watch(String name, JSONObject args) {
        RekMirrorProtocol p = live();
        return p == null ? -1 : p.watch(name, args);
    }

    @Override
    public int command(String name, JSONObject args) {
        RekMirrorProtocol p = live();
        if (p == null) {
            Log.w(TAG, "канала нет, команда не ушла: " + name);
            return -1;
        }
        return p.command(name, args);
    }

    /** Как {@link #command(String, JSONObject)}, но ответ ещё и отдаётся вызвавшему. */
    public int command(String name, JSONObject args, RekMirrorProtocol.Result result) {
        RekMirrorProtocol p = live();
        if (p == null) {
            Log.w(TAG, "канала нет, команда не ушла: " + name);
            return -1;
        }
        return p.command(name, args, result);
    }

    /** Готовый канал или {@code null}. */
    private RekMirrorProtocol live() {
        // The field is read under the lock, but ready() is called outside it, so this lock is
        // never held across a protocol call.
        RekMirrorProtocol p;
        synchronized (this) { p = protocol; }
        return p == null || !p.ready() ? null : p;
    }

    /**
     * start() calls this under the lock; retryNow() and the retry task call it without the lock.
     * It takes the lock itself (the lock is reentrant) for the fields it changes.
     */
    private void connect() {
        // Колбэкам протокола нужна ссылка на сам протокол, чтобы отличать
        // свой канал от сменившего его; она заполняется сразу после создания.
        final RekMirrorProtocol[] self = new RekMirrorProtocol[1];
        final RekMirrorProtocol fresh = new RekMirrorProtocol(
                grant,
                new RekMirrorProtocol.Sink() {
                    // Sends through the current socket only while this protocol is the live one; a
                    // replaced protocol (e.g. a handshake still signing when retryNow() came) would
                    // otherwise write into its successor's channel. With no socket the text is dropped.
                    @Override public void send(String text) {
                        WebSocket s;
                        synchronized (RekMirrorSocket.this) {
                            s = speaksForLive(self[0], protocol) ? socket : null;
                        }
                        if (s != null) s.send(text);
                    }
                    @Override public void onReady() {
                        synchronized (RekMirrorSocket.this) {
                            // Only a channel that became ready resets the backoff. Without this,
                            // the next drop would wait the grown pause.
                            pause = RETRY_FIRST_MS;
                            notAdmitted = false;
                        }
                        Log.i(TAG, "канал с узлом открыт");
                        listener.onReady();
                    }
                    @Override public void onView(int tag, JSONObject view) {
                        // A null view or one without a phase is not logged but is still passed on.
                        String phase = view == null ? "" : view.optString("phase", "");
                        if (!phase.isEmpty()) {
                            Log.i(TAG, "снимок звонка: tag=" + tag
                                    + " фаза=" + phase
                                    + (view.has("caller")
                                        ? " звонит=" + view.optString("caller") : ""));
                        }
                        listener.onView(tag, view);
                    }
                    @Override public void onReply(int tag, boolean ok, String code, String message) {
                        listener.onReply(tag, ok, code, message);
                    }
                    @Override public void onNotice(String message) { Log.i(TAG, message); }
                    @Override public void onNodeState(String state) {
                        Log.i(TAG, "узел назвал состояние: " + state);
                        listener.onNodeState(state);
                    }
                    @Override public void onNotAdmitted(String code, String message) {
                        Log.w(TAG, "узел не знает этой службы ("
                                + code + "): " + message
                                + "; вход откроет поручительство страницы " +
                                "паролем блокировки, до него возвращаемся " +
                                "раз в 30 мин");
                        // Флаг ставит только нынешний канал, а не сменённый.
                        synchronized (RekMirrorSocket.this) {
                            if (speaksForLive(self[0], protocol)) {
                                notAdmitted = true;
                            }
                        }
                        dropped(self[0]);
                    }
                    @Override public void onBroken(String why) {
                        Log.w(TAG, "канал непригоден: " + why);
                        dropped(self[0]);
                    }
                });
        // This is set before the socket exists, so no protocol callback can see an empty slot.
        self[0] = fresh;
        // protocol, announcedLoss and socket change together under one lock. A late drop from the
        // previous channel then sees the new protocol and is ignored.
        synchronized (this) {
            protocol = fresh;
            announcedLoss = false;
            socket = http.newWebSocket(
                    new Request.Builder().url(endpoint).build(),
                    new WebSocketListener() {
                        // The listeners hold their own fresh, not the field, so an old socket's
                        // messages and failures stay tied to its own protocol.
                        @Override public void onMessage(WebSocket w, String text) {
                            fresh.incoming(text);
                        }
                        @Override public void onFailure(WebSocket w, Throwable t, Response r) {
                            Log.i(TAG, named(fresh, "оборвано, " + t));
                            dropped(fresh);
                        }
                        @Override public void onClosed(WebSocket w, int code, String reason) {
                            Log.i(TAG, named(fresh, code + " " + reason));
                            dropped(fresh);
                        }
                    }
            );
        }
    }

    /**
     * Подключение с нуля немедленно, не дожидаясь плановой паузы:
     * пауза и отметка об отказе сбрасываются, прежний сокет закрывается.
     */
    void retryNow() {
        // The old socket is cancelled outside the lock. Its resulting onFailure calls dropped()
        // with the old protocol, which speaksForLive rejects, so a channel still standing is
        // announced lost here: the listener drops its subscriptions before the fresh onReady.
        WebSocket old;
        boolean lost;
        synchronized (this) {
            if (stopped) return;
            pause = RETRY_FIRST_MS;
            notAdmitted = false;
            lost = protocol != null;
            old = socket;
            socket = null;
            protocol = null;
            announcedLoss = false;
        }
        if (old != null) old.cancel();
        if (lost) listener.onLost();
        connect();
    }

    /** Строка для журнала с состоянием протокола: ждёт ли доказательства, готов ли. */
    private static String named(RekMirrorProtocol p, String message) {
        return RekChannelLoss.name(p.awaitingProof(), p.ready(), message);
    }

    /**
     * Обрыв любой причиной ведёт сюда. Действует только от нынешнего канала
     * ({@link #speaksForLive}): обрыв прежнего лишь пишется в журнал.
     */
    private void dropped(RekMirrorProtocol fresh) {
        // announcedLoss makes a repeat report for the same channel a no-op, for example onBroken
        // and then onFailure caused by the cancel below. So onLost and the retry happen once per
        // channel.
        final long wait;
        synchronized (this) {
            if (stopped || announcedLoss) return;
            if (!speaksForLive(fresh, protocol)) {
                Log.i(TAG, "беда прежнего соединения, нынешнее не трогаем");
                return;
            }
            announcedLoss = true;
            if (socket != null) {
                socket.cancel();
                socket = null;
            }
            protocol = null;
            // Узел не знает службы — возвращаемся через 30 минут.
            wait = notAdmitted ? RekAdmission.UNKNOWN_LIMIT_MS : pause;
            pause = RekAdmission.nextPause(pause, notAdmitted);
        }
        // Called outside the lock, like the other listener calls.
        listener.onLost();
        try {
            retries.schedule(() -> {
                synchronized (this) {
                    // retryNow() or start() may already have opened a socket during the wait; the
                    // task then steps aside.
                    if (stopped || socket != null) return;
                }
                connect();
            }, wait, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // Исполнитель уже остановлен в stop().
            Log.i(TAG, "возврат отменён: провод отпущен");
        }
    }

    /** Канал, о котором речь, — нынешний (и нынешний вообще есть). */
    static boolean speaksForLive(Object fresh, Object bound) {
        return bound != null && fresh == bound;
    }

}
