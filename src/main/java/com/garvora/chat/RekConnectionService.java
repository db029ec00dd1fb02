/*
 * Registers a self-managed phone account and hands the Android telecom stack one RekConnection per
 * chat, so REK calls appear in the system call UI. showIncoming and showOutgoing send requests
 * that carry the chat id and caller name in extras and in a "rek" address. The system answers
 * through onCreateIncomingConnection or onCreateOutgoingConnection, and both run create, which
 * stores the connection in a static map keyed by chat id. setState later drives a stored
 * connection to ringing, active or disconnected. If the system refuses an incoming call, the app
 * shows it in its own window instead.
 */
package com.garvora.chat;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Самоуправляемая служба связи Android: звонки REK показывает и ведёт
 * системный стек звонков, а не наши собственные окна.
 */
public final class RekConnectionService extends ConnectionService {
    private static final String TAG = "RekConnection";

    /**
     * The chat id travels as the scheme-specific part of the call address. For example, chat "abc"
     * becomes rek:abc, and chatOf reads "abc" back from it.
     */
    static final String SCHEME = "rek";
    /**
     * Extras keys written by showIncoming and showOutgoing and read back by chatOf and create.
     */
    static final String EXTRA_CHAT = "com.garvora.chat.CHAT";
    static final String EXTRA_NAME = "com.garvora.chat.NAME";
    /** Один учётный аккаунт REK в системных настройках телефонии. */

    private static final String ACCOUNT_ID = "rek-calls";

    /** Наши живые соединения: чат -> звонок системы. */

    private static final Map<String, RekConnection> connections = new ConcurrentHashMap<>();

    /** Система отдаёт управлением телефонией только с 26-го уровня. */
    static boolean available(Context context) {
        // VERSION_CODES.O is API level 26; below it register only logs and returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        return context.getSystemService(Context.TELECOM_SERVICE) != null;
    }

    /**
     * The component and the ID are fixed, so handles built in register, showIncoming and
     * showOutgoing all name the same account.
     */
    static PhoneAccountHandle account(Context context) {
        return new PhoneAccountHandle(
                new ComponentName(context, RekConnectionService.class), ACCOUNT_ID);
    }

    /** Регистрирует самоуправляемую учётную запись звонков REK. */
    static void register(Context context) {
        if (!available(context)) {
            Log.i(TAG, "системный стек звонков недоступен: Android " + Build.VERSION.SDK_INT);
            return;
        }
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (tm == null) return;
        // The account accepts only addresses in the "rek" scheme.
        PhoneAccount account = PhoneAccount.builder(account(context), "REK")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .addSupportedUriScheme(SCHEME)
                .build();
        tm.registerPhoneAccount(account);
        Log.i(TAG, "учётная запись звонков зарегистрирована");
    }

    /** Показать входящий — настоящий, системный. */
    static void showIncoming(Context context, String chatId, String name) {
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (tm == null) return;
        Bundle extras = new Bundle();
        extras.putString(EXTRA_CHAT, chatId);
        extras.putString(EXTRA_NAME, name);
        // The address duplicates the chat id so chatOf still finds it if the extras lack
        // EXTRA_CHAT.
        extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                Uri.fromParts(SCHEME, chatId, null));
        try {
            Log.i(TAG, "заявка входящего ушла в систему: чат " + chatId);
            // The system replies later by calling onCreateIncomingConnection or
            // onCreateIncomingConnectionFailed on this service.
            tm.addNewIncomingCall(account(context), extras);
        } catch (SecurityException e) {
            Log.w(TAG, "заявка входящего отклонена системой: " + e.getMessage());
        }
    }

    /** Начать исходящий через системный стек звонков. */
    static void showOutgoing(Context context, String chatId, String name) {
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (tm == null) return;
        Bundle extras = new Bundle();
        Bundle outgoing = new Bundle();
        outgoing.putString(EXTRA_CHAT, chatId);
        outgoing.putString(EXTRA_NAME, name);
        // placeCall takes the account from this extra; the chat markers sit in a nested bundle,
        // which extrasOf unwraps.
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account(context));
        extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, outgoing);
        try {
            tm.placeCall(Uri.fromParts(SCHEME, chatId, null), extras);
        } catch (SecurityException e) {
            Log.w(TAG, "заявка исходящего отклонена системой: " + e.getMessage());
        }
    }

    /** Звонок этого разговора у системы уже есть. */
    static boolean shown(String chatId) {
        // The null check matters because ConcurrentHashMap throws on a null key, even in
        // containsKey.
        return chatId != null && connections.containsKey(chatId);
    }

    /** Переключить состояние уже показанного звонка; нет такого — false. */
    static synchronized boolean setState(String chatId, RekCallRegistry.State state) {
        RekConnection c = connections.get(chatId);
        if (c == null) return false;
        // RINGING and ACTIVE update the live call; any other state ends it. The entry is removed
        // before disconnecting, so shown() already reports false.
        switch (state) {
            case RINGING -> c.ringing();
            case ACTIVE -> c.active();
            default -> {
                connections.remove(chatId);
                c.gone(DisconnectCause.LOCAL);
            }
        }
        // True means a connection existed for the chat, not that its state changed.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "служба связи поднята системой");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "служба связи остановлена");
        super.onDestroy();
    }

    @Override
    public Connection onCreateIncomingConnection(
            PhoneAccountHandle handle, ConnectionRequest request) {
        // Incoming and outgoing requests share create; the flag only chooses the starting state.
        return create(request, true);
    }

    @Override
    public Connection onCreateOutgoingConnection(
            PhoneAccountHandle handle, ConnectionRequest request) {
        return create(request, false);
    }

    @Override
    public void onCreateIncomingConnectionFailed(
            PhoneAccountHandle handle, ConnectionRequest request) {
        // Система отказала — входящий показываем своим окном.
        String chat = chatOf(request);
        Log.w(TAG, "система не приняла входящий, показываем своим окном: " + chat);
        // With no chat id, nothing is shown.
        if (chat != null) {
            RekCallScreen screen = RekCalls.screen();
            RekCallRegistry registry = RekCalls.registry();
            if (screen != null && registry != null) {
                // The chat id serves as the name unless the registry holds a call for this chat;
                // the first match wins.
                String name = chat;
                for (RekCallRegistry.Call c : registry.all())
                    if (chat.equals(c.chatId)) {
                        name = c.callerName;
                        break;
                    }
                screen.showIncomingFallback(chat, name, false);
            }
        }
    }

    private synchronized Connection create(ConnectionRequest request, boolean incoming) {
        RekCallRegistry registry = RekCalls.registry();
        String chat = chatOf(request);
        Log.i(TAG, "система спрашивает соединение: входящий=" + incoming + ", чат " + chat);
        // Without a registry or a chat id, the system receives a connection that has already
        // failed with cause ERROR.
        if (registry == null || chat == null) {
            Log.w(TAG, "соединение не выдано: "
                    + (registry == null ? "реестра звонков нет" : "в заявке нет чата"));
            return Connection.createFailedConnection(
                    new DisconnectCause(DisconnectCause.ERROR));
        }
        Bundle extras = extrasOf(request);
        String name = extras != null ? extras.getString(EXTRA_NAME) : null;
        // A missing or empty name falls back to "REK" for the system display.
        if (name == null || name.isEmpty()) name = "REK";
        RekConnection c = new RekConnection(
                getApplicationContext(), chat, name, registry);
        c.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
        c.setAddress(Uri.fromParts(SCHEME, chat, null),
                TelecomManager.PRESENTATION_ALLOWED);
        // A second request for the same chat replaces the map entry, so setState reaches only the
        // newest connection.
        connections.put(chat, c);
        // An outgoing call is set active at once, with no dialing state in between.
        if (incoming) c.setRinging(); else c.setActive();
        Log.i(TAG, "соединение выдано системе: чат " + chat + ", "
                + (incoming ? "звонит" : "разговор"));
        // Входящий показан системой — сообщаем об этом экрану звонков.
        if (incoming) {
            RekCallScreen screen = RekCalls.screen();
            if (screen != null) screen.systemShowedCall(chat);
        }
        return c;
    }

    /** Чат из заявки: сначала из extras, иначе из адреса. */
    private static String chatOf(ConnectionRequest request) {
        // Extras win over the address. For example, extras with EXTRA_CHAT "x" and address rek:y
        // yield "x"; extras with an empty value yield "y".
        Bundle extras = extrasOf(request);
        if (extras != null) {
            String chat = extras.getString(EXTRA_CHAT);
            if (chat != null && !chat.isEmpty()) return chat;
        }
        Uri address = request.getAddress();
        return address == null ? null : address.getSchemeSpecificPart();
    }

    /** Наши метки едут в extras: напрямую для приёма, вложено — для placeCall. */
    private static Bundle extrasOf(ConnectionRequest request) {
        Bundle extras = request.getExtras();
        if (extras == null) return null;
        Bundle outgoing = extras.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS);
        // For placeCall the nested outgoing bundle holds EXTRA_CHAT and is returned. For incoming
        // calls there is no such bundle, so the top-level extras are used.
        return outgoing != null && outgoing.containsKey(EXTRA_CHAT) ? outgoing : extras;
    }
}
