/*
 * Host session part for calls: what Android and the person do around a call. Telecom handles calls
 * (ShadowTelecomManager ALLOW_ALL) and shows a ringing self-managed call by asking the app for its
 * UI (onShowIncomingCallUi); the phone has an earpiece and a loudspeaker, every sound can be played
 * as a ringtone, AudioRecord hears a tone the run chooses, AudioTrack's output is counted. The
 * person answers the microphone permission dialog, presses a call notice's button, or answers,
 * rejects, hangs up or mutes through Telecom; the peer rings, answers or ends a call through the
 * stand-in node's control.
 */
package com.garvora.chat.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.service.notification.StatusBarNotification;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import com.garvora.chat.RekConnectionService;

import org.json.JSONObject;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class CallsHost {
    private static final String CHAT = "com.garvora.chat.CHAT";
    /** The last MediaPlayer made (the ringtone), and bytes AudioTrack has played. */
    public static volatile ShadowMediaPlayer lastPlayer;
    public static volatile long playedBytes;
    /** The microphone's tone: frequency (Hz) and level (0..1). */
    private static volatile double toneHz = 440, toneLevel = 0.5;

    private CallsHost() {
    }

    static void setUp(HostSession host) {
        shadowOf(host.app.getSystemService(TelecomManager.class))
                .setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        lastPlayer = null;
        PEER.clear();
        playedBytes = 0;
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> playedBytes += bytes.length);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long started, given;

            @Override
            public int readInShortArray(short[] into, int offset, int size, boolean blocking) {
                // Paced like a real microphone: 8000 samples a second.
                long now = System.nanoTime();
                if (started == 0) started = now;
                long due = started + given * 1_000_000_000L / 8000;
                if (due > now) {
                    try {
                        Thread.sleep((due - now) / 1_000_000, (int) ((due - now) % 1_000_000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return 0;
                    }
                }
                for (int i = 0; i < size; i++, given++) {
                    into[offset + i] = (short) (toneLevel * 32767
                            * Math.sin(2 * Math.PI * toneHz * given / 8000));
                }
                return size;
            }
        });
    }

    /** The phone's outputs (earpiece, loudspeaker) as this context's AudioManager lists them. */
    static void devices(Context context) {
        AudioManager audio = context.getSystemService(AudioManager.class);
        List<AudioDeviceInfo> outputs = Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build());
        shadowOf(audio).setOutputDevices(outputs);
        shadowOf(audio).setAvailableCommunicationDevices(outputs);
    }

    /** {"host":"permission","grant":true|false}: the person answers the open permission dialog. */
    static void permission(HostSession host, JSONObject line) {
        Activity activity = host.activity();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        ShadowActivity.IntentForResult dialog;
        do {
            dialog = shadowOf(activity).getNextStartedActivityForResult();
            if (dialog == null || asked == null) throw new IllegalStateException("no permission dialog is open");
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.intent.getAction()));
        boolean grant = line.optBoolean("grant", true);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(host.app).grantPermissions(asked.requestedPermissions);
        else shadowOf(host.app).denyPermissions(asked.requestedPermissions);
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        host.pump();
    }

    /** {"host":"microphone","hz":440,"level":0.5}: the sound AudioRecord hears. */
    static void microphone(JSONObject line) {
        toneHz = line.optDouble("hz", toneHz);
        toneLevel = line.optDouble("level", toneLevel);
    }

    /** Telecom's part on each turn: a ringing self-managed call it has not shown yet asks for the app's UI. */
    static void pump() {
        for (Connection c : connections().values()) {
            if (c.getState() == Connection.STATE_RINGING && SHOWN.add(c)) c.onShowIncomingCallUi();
        }
    }

    private static final Set<Connection> SHOWN = Collections.newSetFromMap(new WeakHashMap<>());

    /** The calls Telecom holds, by chat, as RekConnectionService handed them over. */
    @SuppressWarnings("unchecked")
    public static Map<String, Connection> connections() {
        return (Map<String, Connection>) ReflectionHelpers.getStaticField(RekConnectionService.class, "connections");
    }

    /** {"host":"notice","chat":"c","button":"answer"|"decline"}: the person presses a call notice's button. */
    static void notice(HostSession host, JSONObject line) throws Exception {
        String chat = line.getString("chat");
        int index = "decline".equals(line.optString("button", "answer")) ? 1 : 0;
        for (StatusBarNotification shown : host.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = shown.getNotification();
            if (n.actions != null && n.actions.length > index
                    && chat.equals(shadowOf(n.actions[index].actionIntent).getSavedIntent().getStringExtra(CHAT))) {
                host.print(new JSONObject().put("pressed", String.valueOf(n.actions[index].title)).put("chat", chat));
                n.actions[index].actionIntent.send();
                host.pump();
                return;
            }
        }
        throw new IllegalStateException("no call notice for " + chat);
    }

    /** {"host":"telecom","chat":"c","do":"answer"|"reject"|"hangup"|"mute"|"unmute"}: the system's call UI. */
    static void telecom(HostSession host, JSONObject line) throws Exception {
        String chat = line.getString("chat");
        Connection c = connections().get(chat);
        if (c == null) throw new IllegalStateException("Telecom holds no call for " + chat);
        String what = line.getString("do");
        host.print(new JSONObject().put("telecom", what).put("chat", chat));
        switch (what) {
            case "answer": c.onAnswer(); break;
            case "reject": c.onReject(); break;
            case "hangup": c.onDisconnect(); break;
            case "mute":
            case "unmute":
                c.onCallAudioStateChanged(new CallAudioState("mute".equals(what),
                        CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
                break;
            default: throw new IllegalArgumentException("Telecom cannot " + what);
        }
        host.pump();
    }

    /** The peer's call state per chat, as last given to the node. */
    private static final Map<String, JSONObject> PEER = new HashMap<>();

    /**
     * {"host":"call","chat":"c","do":"ring"|"ring_out"|"answer"|"end"[,"callerName":"..."]}: the peer rings
     * (ringing_in), is rung (ringing_out), answers (active) or ends the call, through the node's control.
     */
    static void call(HostSession host, JSONObject line) throws Exception {
        String chat = line.getString("chat");
        String what = line.getString("do");
        JSONObject call = "ring".equals(what) || "ring_out".equals(what) || !PEER.containsKey(chat)
                ? new JSONObject().put("chat", chat).put("callerName", line.optString("callerName", ""))
                        .put("startedAt", System.currentTimeMillis())
                : PEER.get(chat);
        call.put("phase", "ring".equals(what) ? "ringing_in" : "ring_out".equals(what) ? "ringing_out"
                : "answer".equals(what) ? "active" : "idle");
        PEER.put(chat, call);
        host.print(new JSONObject().put("node", "/control/call")
                .put("reply", host.node.control("/control/call", new JSONObject(call.toString()), HostSession.REPLY_MS)));
        host.idle(line.optLong("ms", 300));
    }
}
