/*
 * Runs the client side of a mirror link: node frames enter through incoming, get decoded and
 * routed, and replies, views and state changes go out through Sink callbacks. A hello frame starts
 * the key exchange, which creates a RekFacadeSession and sends session.open with tag 0. From then
 * on write seals every outgoing command into an {"enc": …} frame, and incoming rejects any frame
 * that is not sealed. An ok reply to tag 0 marks the link ready, then starts either device
 * unsealing or device enrollment and subscribes to the vault view. Every entry point is
 * synchronized, so the flags, tag counter and pending callbacks are all guarded by the instance
 * lock.
 */
package com.garvora.chat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Клиентский протокол зеркала: рукопожатие с узлом, шифрованный канал, команды
 * и подписки. Кадры узла приходят в {@link #incoming(String)}, исходящие уходят
 * через {@link Sink#send(String)}, после обмена ключами — шифрованными.
 *
 * <p>Служебные тэги: 0 — {@code session.open}, {@code 900001} — {@code vault.unseal}
 * ключом устройства, {@code 900002} — {@code access.device}, {@code 900003} —
 * подписка на вид замка; её кадры {@code view} меняют состояние узла, а не
 * уходят в {@link Sink#onView}.
 */
final class RekMirrorProtocol {

    /** Что зеркало сообщает встраивателю. */
    interface Sink {
        /**
         * Receives the finished frame text: plain JSON before the session exists, and an {"enc":
         * …} wrapper after it.
         */
        void send(String what);
        /** можно говорить: узел принял соединение или открылся. */
        void onReady();
        /** session.open отклонён: узел нас не знает. */
        void onNotAdmitted(String code, String message);
        /** смена видимого состояния узла. */
        void onNodeState(String state);
        /**
         * Gets views for every tag except 900003; state is null when the frame has no "state"
         * object.
         */
        void onView(int view, JSONObject state);
        /**
         * Called for ok/err replies to tags other than 0 (before ready), 900001 and 900002, after
         * any registered Result has run.
         */
        void onReply(int tag, boolean ok, String code, String message);
        /** соединение непригодно. */
        void onBroken(String why);
        /** сообщение, не обрывающее соединение. */
        void onNotice(String why);
    }

    /** Место ключа устройства на этой площадке — см. {@link #KEYSTORE_DEVICE}. */
    interface DeviceKeys {
        /**
         * An empty string means the platform has no device key, and enrollDevice then only posts a
         * notice.
         */
        String publicSpki() throws Exception;
        /**
         * Takes the ephemeral key from device.epk in the session.open result; the returned string
         * becomes the "key" of vault.unseal.
         */
        String wrapping(String ephemeralSpki) throws Exception;
    }

    /** Подпись рукопожатия передаётся внутрь, а не берётся из {@code RekServiceKey} напрямую. */
    interface Signer {
        String id() throws Exception;
        String sign(String label, byte[] nodeKey, byte[] clientKey) throws Exception;
    }

    /**
     * Derives the client id from the service key's public SPKI through RekClientName.idOf and
     * delegates signing unchanged.
     */
    static final Signer KEYSTORE = new Signer() {
        @Override public String id() throws Exception {
            return RekClientName.idOf(RekServiceKey.publicSPKI());
        }

        @Override public String sign(String label, byte[] nodeKey, byte[] clientKey) throws Exception {
            return RekServiceKey.sign(label, nodeKey, clientKey);
        }
    };

    /**
     * Ключ устройства для {@code vault.unseal}/{@code access.device}; без него
     * площадка отдаёт пустой открытый ключ.
     */
    static final DeviceKeys KEYSTORE_DEVICE = new DeviceKeys() {
        @Override
        public String publicSpki() throws Exception {
            // Checking supported() first makes an unsupported platform yield "" instead of calling
            // publicKey.
            return RekDeviceKey.supported() ? RekDeviceKey.publicKey() : "";
        }

        @Override
        public String wrapping(String ephemeralSpki) throws Exception {
            return RekDeviceKey.wrapping(ephemeralSpki);
        }
    };

    private static final int SESSION_TAG = 0;
    private static final int UNSEAL_TAG = 900001;
    private static final int DEVICE_TAG = 900002;
    private static final int VAULT_TAG = 900003;
    /**
     * The label passed to Signer.sign together with the decoded node and client public keys.
     */
    static final String CLIENT_SIGN_LABEL = "rek-mirror/1 client";

    private final String grant;
    private final Sink sink;
    private final Signer signer;
    private final DeviceKeys deviceKeys;

    /**
     * Null until greeted succeeds; once set, write seals every frame and incoming requires "enc"
     * on every frame.
     */
    private RekFacadeSession session;
    /**
     * Set just before session.open is sent, so any later hello only updates the node state.
     */
    private boolean handshakeSent;
    /**
     * Becomes true on the first ok reply to tag 0, after which tag 0 replies fall through to the
     * generic path.
     */
    private boolean ready;
    private boolean deviceEnrolled;
    private String nodeState = "";
    /**
     * Holds sorted field lists that were already reported, so each unknown frame shape produces
     * one notice.
     */
    private final Set<String> namedUnknown = new HashSet<>();

    /** Ожидающий ответа вызов. */
    interface Result {
        /**
         * result is never null (an empty object replaces a missing one), and code is "" when
         * absent.
         */
        void on(boolean ok, JSONObject result, String code);
    }

    private int nextTag = 1;
    /**
     * An entry is removed by its first ok or err reply; tags without a reply keep their entry.
     */
    private final Map<Integer, Result> waiting = new HashMap<>();

    RekMirrorProtocol(String grant, Sink sink) {
        this(grant, sink, KEYSTORE);
    }

    RekMirrorProtocol(String grant, Sink sink, Signer signer) {
        this(grant, sink, signer, KEYSTORE_DEVICE);
    }

    RekMirrorProtocol(String grant, Sink sink, Signer signer, DeviceKeys deviceKeys) {
        this.grant = grant == null ? "" : grant;
        this.sink = sink;
        this.signer = signer;
        this.deviceKeys = deviceKeys;
    }

    synchronized boolean ready() {
        return ready;
    }

    synchronized boolean awaitingProof() {
        return handshakeSent && !ready;
    }

    /** Подписаться на {@code name}; возвращает тэг подписки. */
    synchronized int watch(String name, JSONObject args) {
        // The tag is used up even when building the frame fails and nothing is sent.
        int tag = nextTag++;
        try {
            // Copying leaves the caller's args untouched; "watch" and "tag" overwrite same-named
            // keys, so args {"tag":5} still carries the counter tag.
            JSONObject cmd = args == null ? new JSONObject() : copy(args);
            cmd.put("watch", name);
            cmd.put("tag", tag);
            write(cmd);
        } catch (JSONException e) {
            sink.onBroken("подписка не собралась: " + e);
        }
        return tag;
    }

    synchronized int command(String op, JSONObject args, Result onResult) {
        int tag = command(op, args);
        // The callback is registered after the frame is written, but incoming holds the same lock,
        // so a reply on another thread cannot be handled in between.
        if (onResult != null) waiting.put(tag, onResult);
        return tag;
    }

    synchronized int command(String op, JSONObject args) {
        int tag = nextTag++;
        try {
            JSONObject cmd = args == null ? new JSONObject() : copy(args);
            cmd.put("do", op);
            cmd.put("tag", tag);
            write(cmd);
        } catch (JSONException e) {
            sink.onBroken("команда не собралась: " + e);
        }
        return tag;
    }

    synchronized void incoming(String frame) {
        JSONObject msg;
        try {
            msg = new JSONObject(frame);
        } catch (JSONException e) {
            sink.onBroken("кадр узла не разобран: " + e);
            return;
        }
        // Before the key exchange, a sealed frame cannot be opened, so the link is declared
        // broken.
        if (session == null && !msg.optString("enc", "").isEmpty()) {
            sink.onBroken("шифрованный кадр до обмена ключами");
            return;
        }
        if (session != null) {
            String enc = msg.optString("enc", "");
            if (enc.isEmpty()) {
                sink.onBroken("открытый кадр в шифрованном канале");
                return;
            }
            try {
                // Decryption failures surface as RuntimeException and are reported like JSON parse
                // failures.
                String plain = new String(session.open(enc), StandardCharsets.UTF_8);
                msg = new JSONObject(plain);
            } catch (RuntimeException | JSONException e) {
                sink.onBroken("кадр узла не расшифровался: " + e);
                return;
            }
        }
        // Keys are checked in order hello, view, ok, err, so a frame carrying both ok and err is
        // treated as ok.
        if (msg.has("hello")) {
            greeted(msg.optJSONObject("hello"));
        } else if (msg.has("view")) {
            // optInt gives 0 when "view" is missing or not numeric.
            int whose = msg.optInt("view");
            if (whose == VAULT_TAG) {
                // вид замка приходит объектом {"state": "<состояние>", …}.
                JSONObject payload = msg.optJSONObject("state");
                nodeChanged(payload == null ? "" : payload.optString("state", ""));
            } else {
                sink.onView(whose, msg.optJSONObject("state"));
            }
        } else if (msg.has("ok")) {
            // The value of "ok" or "err" is the tag of the command being answered.
            answered(msg.optInt("ok"), true, msg);
        } else if (msg.has("err")) {
            answered(msg.optInt("err"), false, msg);
        } else {
            unknown(msg);
        }
    }

    /**
     * Builds a key signature for the frame: for example {"z":1,"a":2} becomes "a, z", and a later
     * frame with the same keys is silently ignored.
     */
    private void unknown(JSONObject msg) {
        List<String> names = new ArrayList<>();
        Iterator<String> keys = msg.keys();
        while (keys.hasNext()) names.add(keys.next());
        Collections.sort(names);
        String fields = String.join(", ", names);
        if (!namedUnknown.add(fields)) return;
        sink.onNotice("узел прислал кадр, которого этот клиент не знает: поля " + fields);
    }

    private void greeted(JSONObject hello) {
        if (hello == null) {
            sink.onBroken("кадр hello пуст");
            return;
        }
        if (handshakeSent) {
            // повторный hello после обмена: важно только пришедшее состояние.
            nodeChanged(hello.optString("state", ""));
            return;
        }
        // The first state is assigned directly rather than through nodeChanged, so even "unsealed"
        // here triggers no re-subscribe notice.
        nodeState = hello.optString("state", "");
        sink.onNodeState(nodeState);
        JSONObject kex = hello.optJSONObject("kex");
        if (kex == null) {
            sink.onBroken("узел не назвал обмен ключами: говорить с ним нечем");
            return;
        }
        if (!RekFacadeSession.KEX_ALGORITHM.equals(kex.optString("alg", ""))) {
            sink.onBroken("узел предлагает обмен ключами " + kex.optString("alg", "")
                    + ", эта оболочка его не знает");
            return;
        }
        try {
            String nodeKey = kex.optString("key", "");
            // The session is assigned before the announce is built, and both catch blocks reset it
            // to null, so a failed handshake leaves the link plain.
            session = RekFacadeSession.start(nodeKey);
            String clientKey = session.publicKeyB64();
            JSONObject announce = new JSONObject()
                    .put("method", "client")
                    .put("id", signer.id())
                    .put("sig", signer.sign(CLIENT_SIGN_LABEL,
                            Base64.getDecoder().decode(nodeKey), Base64.getDecoder().decode(clientKey)));
            JSONObject msg = new JSONObject()
                    .put("do", "session.open")
                    .put("tag", SESSION_TAG)
                    .put("key", clientKey)
                    .put("proof", session.seal(announce.toString()
                            .getBytes(StandardCharsets.UTF_8)));
            handshakeSent = true;
            sink.send(msg.toString());
        } catch (RuntimeException | JSONException e) {
            session = null;
            sink.onBroken("рукопожатие не собралось: " + e);
        } catch (Exception e) {
            session = null;
            sink.onBroken("ключ службы не дал подписи: " + e);
        }
    }

    private void answered(int tag, boolean ok, JSONObject msg) {
        // Only the first reply to tag 0 counts as admission; on failure
        // RekAdmission.nodeDoesNotKnowUs separates "unknown client" from other refusals.
        if (tag == SESSION_TAG && !ready) {
            if (!ok) {
                String code = msg.optString("code");
                String message = msg.optString("message");
                if (RekAdmission.nodeDoesNotKnowUs(code)) {
                    sink.onNotAdmitted(code, message);
                } else {
                    sink.onBroken("узел не пустил (" + code + "): " + message);
                }
                return;
            }
            // Order matters: the link is marked ready and announced before the device and vault
            // frames that admitWithoutPerson and watchVault send.
            ready = true;
            sink.onReady();
            admitWithoutPerson(msg.optJSONObject("result"));
            watchVault();
            return;
        }
        if (tag == UNSEAL_TAG) {
            if (ok) {
                sink.onNotice("узел отперт ключом устройства: служба работает без человека");
                // A successful unseal signals onReady again, because the node is now usable
                // without a person.
                sink.onReady();
            } else {
                sink.onNotice("ключ устройства не отпер узел ("
                        + msg.optString("code") + "): " + msg.optString("message"));
            }
            return;
        }
        if (tag == DEVICE_TAG) {
            if (ok) {
                deviceEnrolled = true;
                sink.onNotice("конверт устройства заведён: после перезагрузки узел отопрём сами");
            } else {
                sink.onNotice("конверт устройства не заведён ("
                        + msg.optString("code") + "): " + msg.optString("message"));
            }
            return;
        }
        // The pending Result, if any, runs first; onReply is then called whether or not a Result
        // was waiting.
        Result pending = waiting.remove(tag);
        if (pending != null) {
            JSONObject r = msg.optJSONObject("result");
            pending.on(ok, r == null ? new JSONObject() : r, msg.optString("code"));
        }
        sink.onReply(tag, ok, msg.optString("code"), msg.optString("message"));
    }

    /**
     * Reads result.device: a non-empty epk leads to vault.unseal with the wrapped key, and if it
     * is empty and enrolled is false, the device is enrolled. {"device":{"enrolled":true}} sends
     * nothing.
     */
    private void admitWithoutPerson(JSONObject result) {
        JSONObject device = result == null ? null : result.optJSONObject("device");
        if (device == null) return;
        deviceEnrolled = device.optBoolean("enrolled", false);
        String ephemeral = device.optString("epk", "");
        if (!ephemeral.isEmpty()) {
            try {
                write(new JSONObject()
                        .put("do", "vault.unseal")
                        .put("tag", UNSEAL_TAG)
                        .put("origin", "auto")
                        .put("key", deviceKeys.wrapping(ephemeral)));
            } catch (Exception e) {
                sink.onNotice("ключ устройства недоступен: " + e);
            }
        } else if (!deviceEnrolled) {
            enrollDevice();
        }
    }

    private void nodeChanged(String state) {
        // Empty or unchanged states are ignored, so repeated views with the same state fire no
        // callbacks.
        if (state.isEmpty() || state.equals(nodeState)) return;
        String from = nodeState;
        nodeState = state;
        sink.onNodeState(state);
        // Only the transition into "unsealed" posts a notice, calls onReady so the embedder can
        // re-subscribe, and enrolls the device if it is not yet enrolled.
        if ("unsealed".equals(state)) {
            sink.onNotice("узел открылся ("
                    + (from.isEmpty() ? "неизвестно" : from)
                    + " → unsealed): подписки заново");
            sink.onReady();
            if (!deviceEnrolled) enrollDevice();
        }
    }

    /**
     * Uses the reserved tag 900003, so its view frames update nodeState instead of reaching
     * Sink.onView.
     */
    private void watchVault() {
        try {
            write(new JSONObject()
                    .put("watch", "vault")
                    .put("tag", VAULT_TAG)
                    .put("origin", "auto"));
        } catch (JSONException e) {
            sink.onNotice("подписка на вид замка не собралась: " + e);
        }
    }

    /**
     * Sends the device public key as access.device with tag 900002; an empty key or any exception
     * only produces a notice, never a broken link.
     */
    private void enrollDevice() {
        try {
            String spki = deviceKeys.publicSpki();
            if (spki.isEmpty()) {
                sink.onNotice("ключа устройства на этой площадке нет: узел отпирается паролем");
                return;
            }
            write(new JSONObject()
                    .put("do", "access.device")
                    .put("tag", DEVICE_TAG)
                    .put("origin", "auto")
                    .put("key", spki));
        } catch (Exception e) {
            sink.onNotice("ключ устройства не назван узлу: " + e);
        }
    }

    private void write(JSONObject cmd) {
        // Reads the session into a local once, so the choice between plain and sealed and the
        // sealing itself use the same session.
        RekFacadeSession s = session;
        if (s == null) {
            sink.send(cmd.toString());
            return;
        }
        String enc = s.seal(cmd.toString().getBytes(StandardCharsets.UTF_8));
        try {
            sink.send(new JSONObject().put("enc", enc).toString());
        } catch (JSONException e) {
            sink.onBroken("кадр не собрался: " + e);
        }
    }

    /**
     * Makes a shallow copy: top-level keys are new, but nested objects and arrays are shared with
     * src.
     */
    private static JSONObject copy(JSONObject src) throws JSONException {
        JSONObject out = new JSONObject();
        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            out.put(k, src.get(k));
        }
        return out;
    }
}
