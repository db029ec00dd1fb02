package com.garvora.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Отдаёт WebView адрес службы узла ({@link RekNodeService}), ключ службы,
 * настройку зеркала журнала, и сообщает службе, на переднем ли плане приложение.
 */
@CapacitorPlugin(name = "RekNode")
public class RekNodePlugin extends Plugin {

    /** Сколько ждём ответа службы по адресу, прежде чем ответить WebView 'starting'. */
    private static final long ANSWER_TIMEOUT_MS = 2000;

    /** Сколько ждём саму привязку ({@link #bind}). */
    private static final long BIND_TIMEOUT_MS = 10_000;

    /**
     * Both timeouts below run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Вызовы, спросившие адрес и ещё не получившие ответа. */
    private final RekEndpointWaiters<PluginCall> waiting =
            new RekEndpointWaiters<>((call, url, reason) -> {
                JSObject ret = new JSObject();
                ret.put("url", url);
                if (url == null) ret.put("reason", reason);
                call.resolve(ret);
                // The bridge saved the kept-alive call; answered, it is released.
                call.release(getBridge());
            });

    /** Трубка для ответов службы; разбирается на главной нити. */
    private final Messenger replies = new Messenger(
            new Handler(Looper.getMainLooper()) {
                @Override public void handleMessage(Message m) {
                    // Only MSG_HERE is an address reply; anything else goes to the default handling.
                    if (m.what != RekNodeService.MSG_HERE) {
                        super.handleMessage(m);
                        return;
                    }
                    Bundle b = m.getData();
                    // One reply answers every waiting call, not just the one that asked.
                    resolveWaiting(b.getString(RekNodeService.KEY_URL),
                            b.getString(RekNodeService.KEY_REASON));
                }
            });

    /** Состояние привязки к службе. */
    private boolean binding;
    private Messenger service;

    /**
     * unbindService throws IllegalArgumentException when nothing is bound. Every waiting call is
     * answered "crashed".
     */
    private void forgetBinding(String reason) {
        binding = false;
        service = null;
        RekNodeLink.set(null);
        try {
            getContext().unbindService(connection);
        } catch (IllegalArgumentException ignored) {
            // Привязки уже нет.
        }
        Logger.error("RekNode", "узел: " + reason, null);
        resolveWaiting(null, "crashed");
    }

    /** Запустить службу узла с адресом сайта из конфига. */
    private void launch() {
        // site is null when the config has no entry.
        String site = getConfig().getString("site", null);
        RekNodeService.launch(getContext(), site);
    }

    /** Публичный ключ службы в SPKI и его id. */
    @PluginMethod
    public void serviceKey(PluginCall call) {
        try {
            String key = RekServiceKey.publicSPKI();
            JSObject ret = new JSObject();
            ret.put("key", key);
            ret.put("id", RekClientName.idOf(key));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("ключ службы не заведён: " + e);
        }
    }

    /** Сообщить службе, что страница поручилась за неё. */
    @PluginMethod
    public void serviceVouched(PluginCall call) {
        Messenger m = service;
        if (m == null) {
            call.reject("служба не привязана");
            return;
        }
        // Односторонне и без ответа.
        try {
            // MSG_GRANTED carries no data and no replyTo, so nothing comes back.
            m.send(Message.obtain(null, RekNodeService.MSG_GRANTED));
            call.resolve();
        } catch (RemoteException e) {
            // Служба умерла между проверкой и отправкой.
            service = null;
            RekNodeLink.set(null);
            call.reject("служба ушла: " + e);
        }
    }

    /** Включено ли зеркало вывода узла в логкат и выбрано ли оно явно. */
    @PluginMethod
    public void logMirror(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("on", RekNodeLogMirror.on(getContext()));
        ret.put("chosen", RekNodeLogMirror.chosen(getContext()));
        call.resolve(ret);
    }

    /** Сохранить выбор: писать ли вывод узла в логкат. */
    @PluginMethod
    public void setLogMirror(PluginCall call) {
        Boolean on = call.getBoolean("on");
        if (on == null) {
            call.reject("не названо, включать или выключать");
            return;
        }
        RekNodeLogMirror.set(getContext(), on);
        JSObject ret = new JSObject();
        ret.put("on", on);
        call.resolve(ret);
    }

    @PluginMethod
    public void endpoint(PluginCall call) {
        // Службу запускаем всегда.
        launch();
        // The call is resolved later from another callback; keepAlive keeps it open until then.
        call.setKeepAlive(true);
        waiting.add(call);
        // Если служба не ответила вовремя, отвечаем 'starting'.
        main.postDelayed(() -> {
            // expire is true only if the call was still waiting, so an already answered call is
            // not logged.
            if (waiting.expire(call, "starting")) {
                Logger.info("RekNode",
                        "служба не ответила об адресе за " + ANSWER_TIMEOUT_MS + " мс ("
                        + silenceStep(service != null, binding)
                        + ") — отвечаю starting");
            }
        }, ANSWER_TIMEOUT_MS);
        // When already bound, ask now; otherwise onServiceConnected asks once the binding is up.
        if (service != null) {
            ask();
            return;
        }
        bind();
    }

    /** Где остановился вопрос об адресе — для журнала. */
    static String silenceStep(boolean service, boolean binding) {
        if (service) return "вопрос ушёл службе";
        if (binding) return "привязка к службе ещё не встала — вопроса не было";
        return "привязки к службе нет — вопроса не было";
    }

    /** Начать привязку к службе, если её ещё нет. */
    private void bind() {
        // This keeps a pending binding from being started twice.
        if (service != null || binding) return;
        binding = true;
        Intent i = new Intent(getContext(), RekNodeService.class);
        // BIND_AUTO_CREATE — создать службу, если ее еще нет.
        if (!getContext().bindService(i, connection, Context.BIND_AUTO_CREATE)) {
            binding = false;
            Logger.error("RekNode", "служба узла не привязалась", null);
            resolveWaiting(null, "crashed");
            return;
        }
        // Зависшую привязку отпускаем сами.
        main.postDelayed(() -> {
            if (service == null && binding) {
                forgetBinding("служба не привязалась за " + BIND_TIMEOUT_MS + " мс");
            }
        }, BIND_TIMEOUT_MS);
    }

    /** Спросить службу об адресе. Ответ придёт асинхронно на {@link #replies}. */
    private void ask() {
        Messenger m = service;
        if (m == null) return;
        Message msg = Message.obtain(null, RekNodeService.MSG_WHERE);
        // The service answers with MSG_HERE to replies.
        msg.replyTo = replies;
        try {
            m.send(msg);
        } catch (RemoteException e) {
            // Служба умерла между проверкой и отправкой — ожидающим отвечаем crashed.
            service = null;
            RekNodeLink.set(null);
            resolveWaiting(null, "crashed");
        }
    }

    private void resolveWaiting(String url, String reason) {
        waiting.answerAll(url, reason);
    }

    // Службе передаётся, на переднем ли плане приложение.

    @Override
    protected void handleOnStart() {
        super.handleOnStart();
        inFront = true;
        tellFront();
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        inFront = false;
        tellFront();
    }

    /** На переднем ли плане приложение. */
    private boolean inFront = true;

    private void tellFront() {
        Messenger m = service;
        if (m == null) return;
        try {
            // MSG_FRONT with arg1 1 for foreground, 0 for background.
            m.send(Message.obtain(null, RekNodeService.MSG_FRONT, inFront ? 1 : 0, 0));
        } catch (RemoteException e) {
            // Служба ушла: забываем её.
            service = null;
            RekNodeLink.set(null);
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            binding = false;
            service = new Messenger(binder);
            RekNodeLink.set(service);
            ask();
            // HOME мог случиться ещё до того, как служба привязалась, а второго onStart не будет.
            tellFront();
        }

        // The system keeps the binding and may call onServiceConnected again when the service
        // restarts, so the binding counts as pending: bind() makes no second one and
        // handleOnDestroy still releases it.
        @Override public void onServiceDisconnected(ComponentName name) {
            // Ожидающим отвечаем crashed.
            binding = true;
            service = null;
            RekNodeLink.set(null);
            resolveWaiting(null, "crashed");
        }

        // After onBindingDied the system does not reconnect; the binding must be released, as
        // forgetBinding does.
        @Override public void onBindingDied(ComponentName name) {
            forgetBinding("привязка к службе умерла");
        }

        // onBind returned null; no Messenger can be built, so the binding is released.
        @Override public void onNullBinding(ComponentName name) {
            forgetBinding("служба не отдала интерфейс");
        }
    };

    @Override
    protected void handleOnDestroy() {
        // Unbind only when a binding exists or is pending.
        if (service != null || binding) {
            try {
                getContext().unbindService(connection);
            } catch (IllegalArgumentException gone) {
                Logger.info("RekNode", "служба уже отвязана");
            }
            service = null;
            RekNodeLink.set(null);
            binding = false;
        }
        super.handleOnDestroy();
    }
}
