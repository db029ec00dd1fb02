/*
 * Host session part for calls: what Android and the person do around a call. Telecom handles calls
 * (ShadowTelecomManager ALLOW_ALL), the phone has an earpiece and a loudspeaker, every sound can be
 * played as a ringtone, AudioRecord hears a tone the run chooses, AudioTrack's output is counted,
 * and the person answers the microphone permission dialog.
 */
package com.garvora.chat.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.json.JSONObject;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.Arrays;
import java.util.List;

public final class CallsHost {
    /** The last MediaPlayer made (the ringtone), and bytes AudioTrack has played. */
    public static volatile ShadowMediaPlayer lastPlayer;
    public static volatile long playedBytes;
    /** The microphone's tone: frequency (Hz) and level (0..1). */
    private static volatile double toneHz = 440, toneLevel = 0.5;

    private CallsHost() {
    }

    static void setUp(HostSession host) {
        android.telecom.TelecomManager telecom = host.app.getSystemService(android.telecom.TelecomManager.class);
        ((ShadowTelecomManager) org.robolectric.shadow.api.Shadow.extract(telecom))
                .setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        lastPlayer = null;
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
}
