package com.garvora.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Узел REK: служба переднего плана, которая держит процесс узла и клиента
 * оболочки, пока страница свёрнута. Страница общается с узлом через Messenger:
 * спрашивает адрес фасада и следующие дорожки очереди.
 */
public class RekNodeService extends Service {

    /**
     * The same string is also the preferences key under which the site is remembered.
     */
    public static final String EXTRA_SITE = "site";

    public static final int MSG_WHERE = 1;
    public static final int MSG_HERE = 2;
    public static final int MSG_GRANTED = 3;
    public static final int MSG_FRONT = 4;
    /** Просьба страницы: подай следующую дорожку в очереди. */
    public static final int MSG_QUEUE_NEXT = 5;
    /** Ответ узла: data — следующая дорожка с url, либо end, либо error. */
    public static final int MSG_QUEUE_ANSWER = 6;
    public static final String KEY_URL = "url";
    public static final String KEY_REASON = "reason";
    public static final String KEY_END = "end";
    public static final String KEY_ERROR = "error";
    public static final String KEY_CHAT = "chat";
    public static final String KEY_FILE = "file";
    public static final String KEY_NAME = "name";
    public static final String KEY_MIME = "mime";

    /** Ожидание или ответ дольше этого попадают в лог. */
    static final long SLOW_ANSWER_MS = 500;

    /**
     * Redraws use the same id as startForeground, so they replace the persistent notification
     * instead of adding one.
     */
    static final int NOTIFICATION_ID = 4710;
    static final String CHANNEL = "node";

    private static final String TAG = "RekNodeService";
    private static final String PREFS = "rek-node";

    private final RekNodeProcess node = new RekNodeProcess();
    private Messenger messenger;
    private volatile String lastAnswer; // что уже сказали странице — чтобы не шуметь в логе

    /** Состояние узла, присланное по каналу оболочки. */
    private volatile String nodeState = "";
    private volatile boolean channelOpen;
    private volatile Boolean pageFront;
    /** Со звуком ли показывать уведомления о сообщениях — по настройкам учётки. */
    private volatile boolean noticeSound = true;
    private final RekMessageAlerts alerts = new RekMessageAlerts();

    /** Канал клиента оболочки к фасаду узла. */
    private RekMirrorSocket facade;
    /** Адрес фасада, к которому подключён клиент оболочки; null, пока клиента нет. */
    private String shellEndpoint;
    private RekCallDriver calls;
    private RekScreenWatch screenWatcher;
    /** Сервер звука для звонков. */
    private RekCallAudioServer audio;

    /** Запустить службу узла; site может быть null — тогда возьмётся запомненный. */
    public static void launch(Context context, String site) {
        Intent intent = new Intent(context, RekNodeService.class);
        if (site != null) {
            intent.putExtra(EXTRA_SITE, site);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
            return;
        }
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler runs on the main looper, so every page message is handled on the main
        // thread. That is also why the address question measures how long it waited for that
        // thread.
        messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_FRONT) {
                    // Only arg1 == 1 means front; any other value means the page left the front.
                    pageFront = msg.arg1 == 1;
                    Log.i(TAG, "страница: " + (pageFront
                            ? "на переднем плане" : "ушла с переднего плана"));
                    tellFront();
                    return;
                }
                if (msg.what == MSG_QUEUE_NEXT) {
                    queueNext(msg.getData(), msg.replyTo);
                    return;
                }
                if (msg.what == MSG_GRANTED) {
                    // Страница поручилась за службу: не ждём следующей попытки — стучимся сейчас.
                    Log.i(TAG, "страница поручилась за службу: пробуем войти сейчас");
                    RekMirrorSocket socket = socketNow();
                    if (socket != null) {
                        // socketNow() is null while there is no shell client, and then there is
                        // nothing to retry.
                        socket.retryNow();
                    }
                    return;
                }
                if (msg.what != MSG_WHERE) {
                    super.handleMessage(msg);
                    return;
                }

                // Страница спрашивает адрес фасада: отвечаем отправителю и замеряем задержку.
                long askedAt = SystemClock.uptimeMillis();
                answer(msg.replyTo);
                // Both values are on the uptime clock, as msg.getWhen() is. For example, a message
                // queued at 1000 and handled at 1700 waited 700 ms and is logged.
                long waited = askedAt - msg.getWhen();
                long answeredIn = SystemClock.uptimeMillis() - askedAt;
                String line = slowAnswerLine(waited, answeredIn);
                if (line != null) {
                    // Медленный ответ оставляет след в логе.
                    Log.i(TAG, line);
                }
            }
        });
    }

    /**
     * Строка для лога о медленном вопросе об адресе, или null, если и ожидание,
     * и ответ уложились в SLOW_ANSWER_MS.
     *
     * waitedMs — сколько сообщение ждало главного потока, answeredMs — сколько
     * занял сам ответ.
     */
    static String slowAnswerLine(long waitedMs, long answeredMs) {
        // The comparison is strict, so 499 and 0 return null, but 500 on either side produces a
        // line.
        if (waitedMs < SLOW_ANSWER_MS && answeredMs < SLOW_ANSWER_MS) {
            return null;
        }
        return "вопрос об адресе ждал главного потока " + waitedMs
            + " мс, ответ " + answeredMs + " мс";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before any early return. A service started with startForegroundService must
        // call startForeground, even if it stops right after.
        startForegroundNotification();
        // Поднимаем сервер звука для звонков.
        startAudioServer();

        // Сайт из намерения или из памяти; запоминаем его для следующих запусков.
        String site = siteToUse(intent == null ? null : intent.getStringExtra(EXTRA_SITE), recallSite());
        rememberSite(site);

        // The endpoint listener is registered before the site check, so it is set even on a start
        // that stops the service.
        node.onEndpoint(endpoint -> {
            Log.i(TAG, "узел назвал адрес фасада: " + endpoint);
            redrawNotification();
            // Узел назвал адрес фасада — поднимаем клиента оболочки.
            startShellClient(endpoint);
        });

        // Без сайта узел не запускаем: гасим службу, пока страница не придёт сама.
        if (!shouldStartNode(site)) {
            Log.i(TAG, "сайта нет ни в намерении, ни в памяти — узел ждёт страницу");
            // stopSelf(startId) stops only if no newer start request has arrived since.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        node.start(this, site);

        // Если система убьёт службу, она перезапустит её с тем же намерением.
        return START_REDELIVER_INTENT;
    }

    /** Узел поднимается только при известном сайте. */
    static boolean shouldStartNode(String site) {
        // An empty string counts as no site, the same as null.
        return site != null && !site.isEmpty();
    }

    /** Сайт из намерения, иначе запомненный; null, если нет ни того ни другого. */
    static String siteToUse(String fromIntent, String remembered) {
        // An empty extra falls back to the remembered site. For example, ("", "x") gives "x" and
        // ("", null) gives null.
        if (fromIntent != null && !fromIntent.isEmpty()) {
            return fromIntent;
        }
        if (remembered != null && !remembered.isEmpty()) {
            return remembered;
        }
        return null;
    }

    private String recallSite() {
        return getSharedPreferences(PREFS, MODE_PRIVATE).getString(EXTRA_SITE, null);
    }

    private void rememberSite(String site) {
        // Null or empty never overwrites the remembered site.
        if (site != null && !site.isEmpty()) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(EXTRA_SITE, site).apply();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Страница просит следующую дорожку очереди. Спрашиваем у ядра queue.next, а на
     * найденную дорожку сами открываем file.open и отдаём странице готовый url.
     * Любой отказ уходит странице как error, конец очереди — как end.
     */
    private void queueNext(Bundle data, Messenger back) {
        // Without replyTo there is nowhere to send an answer, so the request is dropped.
        if (back == null) return;
        // Missing keys become "", which the check below treats as a bad request.
        String chat = data == null ? "" : data.getString(KEY_CHAT, "");
        String afterFile = data == null ? "" : data.getString(KEY_FILE, "");

        RekMirrorSocket socket = socketNow();
        // The endpoint is read once, so the bytes URL in the second step is built against the
        // address that was current at request time.
        String endpoint = shellEndpoint;
        if (socket == null || endpoint == null || chat.isEmpty() || afterFile.isEmpty()) {
            // With a socket the fault is in the request (bad_request). Without one it is
            // no_channel, even if the request was also empty.
            queueAnswer(back, errorBundle(socket != null ? "bad_request" : "no_channel"));
            return;
        }

        JSONObject ask;
        try {
            ask = RekQueueAsk.nextAfter(chat, afterFile);
        } catch (JSONException e) {
            queueAnswer(back, errorBundle("bad_request"));
            return;
        }
        int tag = socket.command("queue.next", ask, (ok, body, code) -> {
            if (!ok) {
                Log.w(TAG, "очередь: узел не назвал следующую, код " + code);
                // A refusal without a code is reported as "internal".
                queueAnswer(back, errorBundle(code == null ? "internal" : code));
                return;
            }
            RekQueueAsk.Track next = RekQueueAsk.nextOf(body);
            // A null next track means the queue has ended: the reply carries KEY_END=true and no
            // url.
            if (next == null) {
                Bundle none = new Bundle();
                none.putBoolean(KEY_END, true); // конец очереди
                queueAnswer(back, none);
                return;
            }
            openTicket(socket, endpoint, next, back);
        });
        // A negative tag means the command did not go out, and the page gets no_channel at once.
        if (tag < 0) {
            queueAnswer(back, errorBundle("no_channel"));
        }
    }

    /** Второй шаг: file.open на следующую дорожку и url на её байты через фасад. */
    private void openTicket(RekMirrorSocket socket, String endpoint, RekQueueAsk.Track next, Messenger back) {
        JSONObject ask;
        try {
            ask = RekQueueAsk.openOf(next);
        } catch (JSONException e) {
            queueAnswer(back, errorBundle("bad_request"));
            return;
        }
        int tag = socket.command("file.open", ask, (ok, body, code) -> {
            // Both a refusal and a null body become a null URL, and so does a URL that bytesUrl
            // declines to build.
            String bytesUrl = !ok || body == null ? null
                : RekQueueAsk.bytesUrl(endpoint, body.optString("url", ""), body.optString("token", ""));
            if (bytesUrl == null) {
                Log.w(TAG, "очередь: билета на следующую нет, код " + code);
                queueAnswer(back, errorBundle(code == null ? "internal" : code));
                return;
            }
            Bundle reply = new Bundle();
            reply.putString(KEY_URL, bytesUrl);
            // The reply uses the same chat and file keys the request reads, so the page can send
            // it back to ask for the track after this one.
            reply.putString(KEY_CHAT, next.chat);
            reply.putString(KEY_FILE, next.file);
            reply.putString(KEY_NAME, next.name);
            reply.putString(KEY_MIME, next.mime);
            queueAnswer(back, reply);
        });
        if (tag < 0) {
            queueAnswer(back, errorBundle("no_channel"));
        }
    }

    private static Bundle errorBundle(String code) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ERROR, code);
        return bundle;
    }

    private static void queueAnswer(Messenger to, Bundle payload) {
        // The message has no target handler. It only travels through the page's Messenger.
        Message msg = Message.obtain(null, MSG_QUEUE_ANSWER);
        msg.setData(payload);
        try {
            to.send(msg);
        } catch (RemoteException e) {
            // Страница ушла, пока мы спрашивали — ответ некому.
            Log.w(TAG, "очередь: проигрыватель ушёл, ответ не доставлен: " + e);
        }
    }

    /** Сообщает ядру (device.front), смотрит ли человек сейчас на приложение. */
    private void tellFront() {
        // With no channel nothing is sent. onReady pushes the front state once a channel opens.
        RekMirrorSocket socket = socketNow();
        if (socket == null) {
            return;
        }
        JSONObject body;
        try {
            // pageFront may be null (unknown); lookingNow combines it with whether the app itself
            // is in front.
            body = new JSONObject().put("on",
                RekMessageAlerts.lookingNow(pageFront, RekMessageAlerts.appIsInFront(this)));
        } catch (JSONException e) {
            Log.w(TAG, "слово «смотрит» не собрано: " + e);
            return;
        }
        // The reply is not awaited, since no callback is given.
        socket.command("device.front", body, null);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Страница отвязалась: о её переднем плане больше ничего не известно.
        pageFront = null;
        tellFront();
        return super.onUnbind(intent);
    }

    private void answer(Messenger to) {
        if (to == null) return;
        Message reply = Message.obtain(null, MSG_HERE);
        // Answering also starts, or restarts, the shell client when the node already knows its
        // endpoint. So every address question is also a nudge to connect.
        String endpoint = node.endpoint();
        if (endpoint != null) {
            startShellClient(endpoint);
        }
        // KEY_URL is always present and may be null. KEY_REASON is added only in that case.
        reply.getData().putString(KEY_URL, endpoint);
        if (endpoint == null) {
            reply.getData().putString(KEY_REASON, node.reason());
        }
        // Страница спрашивает при каждом визите; в лог пишем, только когда ответ изменился.
        String said = endpoint != null ? endpoint : "нет: " + node.reason();
        // lastAnswer keeps repeated identical answers out of the log. A change of endpoint or
        // reason is logged once.
        if (!said.equals(lastAnswer)) {
            lastAnswer = said;
            Log.i(TAG, "адрес фасада спрошен, ответ " + said
                + ", поколение узла " + node.generation());
        }
        try {
            to.send(reply);
        } catch (RemoteException e) {
            // Страница ушла, пока мы думали. Не страшно.
            Log.i(TAG, "спросивший адрес уже ушёл");
        }
    }

    /** Текст постоянного уведомления по состоянию узла и канала оболочки. */
    static String noticeText(boolean running, String reason, String nodeState, boolean channelOpen) {
        // The order of checks sets priority: no-binary wins even while running. A stopped node is
        // either crashed or rising. An empty nodeState is not treated as locked. For example,
        // running with "" and an open channel gives the receiving text.
        if ("no-binary".equals(reason)) {
            return "Узла нет в этой сборке";
        }
        if (!running) {
            if ("crashed".equals(reason)) {
                return "Узел остановился: откройте приложение";
            }
            return "Узел поднимается";
        }
        // Узел сообщил состояние, отличное от "unsealed", — он заперт.
        if (!nodeState.isEmpty() && !"unsealed".equals(nodeState)) {
            return "Узел заперт: откройте приложение";
        }
        if (!channelOpen) {
            return "Узел поднимается";
        }
        return "Принимает сообщения, пока приложение свёрнуто";
    }

    /** Обновить текст постоянного уведомления. */
    private void redrawNotification() {
        Notification note = buildNotification();
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, note);
        }
    }

    /** Постоянное уведомление; нажатие открывает приложение. */
    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every redraw.
        // FLAG_IMMUTABLE is required from Android 12.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return RekIncomingCallNotice.builder(this, CHANNEL)
            .setContentTitle("REK на связи")
            .setContentText(noticeText(node.running(), node.reason(), nodeState, channelOpen))
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentIntent(tap)
            .setOngoing(true)
            .build();
    }

    /** Служба переднего плана обязана показать уведомление — иначе Android её погасит. */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before startForeground on Android 8+. Creating it again with
            // the same id is allowed. IMPORTANCE_LOW keeps the persistent notice silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    "Узел REK", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Связь и приём сообщений, пока приложение свёрнуто");
            channel.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        Notification note = buildNotification();
        // From Android 14 the type passed here must be one declared for the service in the
        // manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // С Android 14 тип службы переднего плана называется явно.
            startForeground(NOTIFICATION_ID, note,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            return;
        }
        startForeground(NOTIFICATION_ID, note);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "приложение убрано из недавних, узел остаётся");
        // Без stopSelf: служба для того и живёт.
    }

    @Override
    public void onDestroy() {
        // Сначала клиент оболочки и звук, затем сам узел.
        stopShellClient();
        // Audio stops after the shell client and before the node, following the order stated
        // above.
        if (audio != null) {
            audio.stop();
            audio = null;
        }
        node.stop();
        super.onDestroy();
    }

    /**
     * Нужно ли поднимать клиента оболочки заново: клиента ещё нет или узел назвал
     * другой адрес фасада. Пустой новый адрес перезапуска не вызывает.
     */
    static boolean shellNeedsRestart(String inUse, String asked) {
        // For example, (null, x) gives true, ("a", "") gives false, ("a", "b") gives true and
        // ("a", "a") gives false.
        if (inUse == null) return true;   // ещё и не стоял
        if (asked == null || asked.isEmpty()) return false; // нечего спросить — не дёргаем
        return !asked.equals(inUse);
    }

    /** Поднять оболочку по данному адресу фасада, если он изменился. */
    private synchronized void startShellClient(String endpoint) {
        // Уже сцеплены с этим адресом фасада — новых попыток не шлём.
        if (facade != null && !shellNeedsRestart(shellEndpoint, endpoint)) {
            Log.i(TAG, "клиент оболочки уже поднят");
            return;
        }
        if (facade != null) {
            Log.i(TAG, "адрес фасада сменился: " + shellEndpoint + " -> " + endpoint
                + ", поднимаю клиента оболочки заново");
            // The old watcher, socket and driver are torn down before the new client replaces
            // them.
            stopShellClient();
        }
        Log.i(TAG, "поднимаю клиента оболочки на " + endpoint);
        RekCallScreen screen = new RekCallScreen(this);
        screen.prepare();
        RekMirrorSocket client = new RekMirrorSocket(endpoint, "", new RekMirrorSocket.Listener() {
            @Override
            public void onReady() {
                Log.i(TAG, "канал оболочки открыт: узел нас пустил");
                channelOpen = true;
                redrawNotification();
                // Collaborators are read through the synchronized getters and may be null after
                // stopShellClient.
                RekCallDriver d = driver();
                if (d != null) {
                    d.onReady();
                }
                RekScreenWatch w = screenWatch();
                if (w != null) {
                    w.onChannelReady();
                }
                // Свежий канал не знает состояния приложения — слово проталкиваем
                // здесь, иначе страница на переднем висела бы ядру «свёрнутой».
                tellFront();
            }

            @Override
            public void onView(int channel, JSONObject frame) {
                RekCallDriver d = driver();
                if (d != null) {
                    d.onView(channel, frame);
                }
            }

            @Override
            public void onReply(int tag, boolean ok, String code, String text) {
                // Отказ узла пишем в лог, чтобы он не прошёл молча.
                if (!ok) {
                    Log.w(TAG, "узел отказал оболочке: тэг " + tag + ", код " + code + ", " + text);
                }
                RekCallDriver d = driver();
                if (d != null) {
                    d.onReply(tag, ok, code, text);
                }
            }

            @Override
            public void onLost() {
                Log.w(TAG, "канал оболочки потерян");
                channelOpen = false; // узел замолчал — дальше так не звать
                redrawNotification();
                RekCallDriver d = driver();
                if (d != null) {
                    d.onLost();
                }
            }

            @Override
            public void onNodeState(String state) {
                // Узел сообщил своё состояние — уведомление показывает его.
                nodeState = state;
                redrawNotification();
            }
        });
        RekCallDriver driver = new RekCallDriver(client, screen);
        // Снимки чатов, настройки учётки и профиль решают, какие сообщения
        // попадут в статус-бар и со звуком ли.
        driver.watchChats(new RekCallDriver.ChatsWatcher() {
            @Override
            public void chats(JSONObject frame) {
                // Whether the person is looking is recomputed for every chats snapshot, not
                // cached.
                boolean watching = RekMessageAlerts.lookingNow(pageFront,
                    RekMessageAlerts.appIsInFront(RekNodeService.this));
                alerts.personIsLooking(watching);
                List<RekMessageAlerts.Notice> arrived = alerts.arrived(frame);
                Log.i(TAG, "снимок чатов: смотрит=" + watching
                    + ", сказать нужно о " + arrived.size());
                for (RekMessageAlerts.Notice notice : arrived) {
                    Log.i(TAG, "уведомление: чат " + notice.chatId
                        + ", ключ " + notice.key + ", звук "
                        + (noticeSound ? "да" : "нет"));
                    RekMessageNotice.show(RekNodeService.this, notice, noticeSound);
                }
            }

            @Override
            public void settings(JSONObject frame) {
                // Ядро прислало настройки учётки — по ним решаем, какие уведомления показывать.
                boolean everything = RekAccountSettings.notificationsEnabled(frame);
                boolean personal = RekAccountSettings.directMessagesEnabled(frame);
                boolean group = RekAccountSettings.groupMessagesEnabled(frame);
                // The sound flag is kept for later snapshots. Until settings arrive it stays true.
                noticeSound = RekAccountSettings.soundsEnabled(frame);
                Log.i(TAG, "настройки учётки: уведомления " + (everything ? "разрешены" : "выключены")
                    + ", личные " + (personal ? "да" : "нет") + ", групповые " + (group ? "да" : "нет")
                    + ", звук " + (noticeSound ? "да" : "нет"));
                alerts.personAllowsNotices(everything);
                alerts.personAllowsByForm(personal, group);
            }

            @Override
            public void profile(JSONObject frame) {
                JSONObject self = frame == null ? null : frame.optJSONObject("self");
                // Without a profile the self id is "".
                String selfId = self == null ? "" : self.optString("id", "");
                Log.i(TAG, "личность службе известна: " + (selfId.isEmpty() ? "нет" : "да"));
                alerts.selfIs(selfId);
            }
        });
        screen.attach(driver.registry());
        RekCalls.attach(driver.registry());
        RekCalls.attachScreen(screen);
        // The fields are set together under the lock, and client.start() runs after them. That way
        // callbacks reading through the getters find this client's driver and watcher.
        facade = client;
        calls = driver;
        shellEndpoint = endpoint;

        screenWatcher = new RekScreenWatch(this, client);
        screenWatcher.start();
        client.start();
        Log.i(TAG, "клиент оболочки поднят: " + endpoint);
    }

    private synchronized RekMirrorSocket socketNow() {
        return facade;
    }

    private synchronized RekScreenWatch screenWatch() {
        return screenWatcher;
    }

    private synchronized RekCallDriver driver() {
        return calls;
    }

    private synchronized void stopShellClient() {
        // Сначала наблюдение за экраном, потом канал, потом драйвер звонков.
        if (screenWatcher != null) {
            screenWatcher.stop();
            screenWatcher = null;
        }
        if (facade != null) {
            facade.stop();
            facade = null;
        }
        // Clearing the endpoint makes shellNeedsRestart return true on the next start.
        shellEndpoint = null;
        if (calls != null) {
            calls.onLost();
            calls = null;
        }
        // Detaching keeps RekCalls from holding the registry and screen of a torn-down driver.
        RekCalls.attach(null);
        RekCalls.attachScreen(null);
    }

    /** Поднять сервер звука звонков, если он ещё не поднят. */
    private void startAudioServer() {
        // Repeated start commands leave one server. After an IOException audio stays null, so the
        // next start tries again.
        if (audio != null) {
            return;
        }
        RekCallAudioServer server = new RekCallAudioServer(new RekAudioDevices(this));
        try {
            server.start();
            audio = server;
        } catch (IOException e) {
            Log.w(TAG, "приёмник звука не поднялся: " + e.getMessage());
        }
    }

}
