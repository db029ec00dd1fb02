/*
 * Android implementation of RekAudioSeam.Devices. It opens mono 16-bit PCM microphone capture
 * through AudioRecord and speaker playback through AudioTrack, both set up for voice
 * communication, and wraps them as Capture and Playback. Device identifiers are not consulted, and
 * inputs and outputs each report one entry with an empty id. Setup failures become IOException
 * with a readable reason, and the half-built object is released first. Closing sets a volatile
 * flag, so a read or write running on another thread can tell shutdown from a fault.
 */
package com.garvora.chat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.IOException;

final class RekAudioDevices implements RekAudioSeam.Devices {
    private final @NonNull Context context;

    RekAudioDevices(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public @NonNull RekAudioSeam.Capture openCapture(@NonNull String device, int sampleRate,
                                                     int frameSamples) throws IOException {
        int minBytes = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBytes <= 0) {
            throw new IOException("частота " + sampleRate + " Гц этим устройством не берётся");
        }
        // Four frames of 16-bit samples at 2 bytes each, unless the platform minimum is larger.
        // Example: frameSamples 160 gives 1280 bytes.
        int bytes = Math.max(minBytes, frameSamples * 8);
        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bytes);
        } catch (IllegalArgumentException e) {
            throw new IOException("микрофон не открылся: " + e.getMessage());
        } catch (SecurityException e) {
            throw new IOException("нет разрешения на микрофон");
        }
        // The constructor can return a record that failed to initialize instead of throwing. It is
        // released, and the reason is inferred by whyMicClosed.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException(whyMicClosed(context));
        }
        record.startRecording();
        // startRecording can return without recording, for instance when another app holds the
        // microphone. That is checked here rather than discovered on the first read.
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.release();
            throw new IOException("микрофон не начал запись");
        }
        return new RecordCapture(record, frameSamples);
    }

    /**
     * Почему микрофон не открылся: при выданном разрешении он занят другим
     * приложением, иначе разрешения нет.
     */
    static @NonNull String whyMicClosed(@NonNull Context context) {
        // This is an inference from the permission state alone. Once permission is granted, any
        // failure is reported as the microphone being busy.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
                ? "микрофон занят другим приложением" : "нет разрешения на микрофон";
    }

    @Override
    public @NonNull RekAudioSeam.Playback openPlayback(@NonNull String device,
                                                       int sampleRate) throws IOException {
        int bytes = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (bytes <= 0) {
            throw new IOException("частота " + sampleRate + " Гц этим устройством не играется");
        }
        AudioTrack track;
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(Math.max(bytes, 1280))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            throw new IOException("динамик не открылся: " + e.getMessage());
        }
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            throw new IOException("динамик не инициализировался");
        }
        track.play();
        return new TrackPlayback(track);
    }

    @Override
    public String[][] inputs() {
        // A single entry, since openCapture ignores the device argument anyway.
        return new String[][]{{"", "Системный микрофон"}};
    }

    @Override
    public String[][] outputs() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Reflects AudioManager routing at the moment of the call. A Bluetooth SCO route wins over
        // speakerphone, and a null manager falls through to the generic name.
        String route = am != null && am.isBluetoothScoOn()
                ? "Гарнитура Bluetooth"
                : am != null && am.isSpeakerphoneOn() ? "Громкая связь" : "Системный выход";
        return new String[][]{{"", route}};
    }

    /* ---------- живые концы ---------- */

    private static final class RecordCapture implements RekAudioSeam.Capture {
        private final @NonNull AudioRecord record;
        private final int frameSamples;
        private volatile boolean closed;

        RecordCapture(@NonNull AudioRecord record, int frameSamples) {
            this.record = record;
            this.frameSamples = frameSamples;
        }

        @Override
        public int read(short[] into) throws IOException {
            if (closed) {
                return -1;
            }
            // Fills at most one frame from the start of into. A single AudioRecord.read may return
            // fewer samples than asked, hence the loop.
            int want = Math.min(frameSamples, into.length);
            int filled = 0;
            while (filled < want) {
                int got = record.read(into, filled, want - filled);
                if (got > 0) {
                    filled += got;
                } else if (closed) {
                    return -1;
                } else if (got == AudioRecord.ERROR_DEAD_OBJECT
                        || got == AudioRecord.ERROR_INVALID_OPERATION) {
                    throw new IOException("микрофон отвалился: " + got);
                } else {
                    // Other non-positive codes end the frame early with a partial count, possibly
                    // 0. RekAudioSeam.pumpCapture treats 0 as nothing read this time.
                    break; // отдаём то, что успели прочитать
                }
            }
            return filled;
        }

        @Override
        public void close() {
            // The flag is set before stop so that a read failing concurrently sees it. stop may
            // throw IllegalStateException, which is swallowed so that release always runs.
            closed = true;
            try {
                record.stop();
            } catch (IllegalStateException ignored) {
            }
            record.release();
        }
    }

    private static final class TrackPlayback implements RekAudioSeam.Playback {
        private final @NonNull AudioTrack track;
        private volatile boolean closed;

        TrackPlayback(@NonNull AudioTrack track) {
            this.track = track;
        }

        @Override
        public void write(short[] samples, int count) throws IOException {
            if (closed) {
                throw new IOException("динамик закрыт");
            }
            int written = 0;
            while (written < count) {
                // Non-blocking, so a full track buffer returns 0 instead of waiting. Example:
                // count 160, first call takes 100 and the second returns 0. The frame is then half
                // played and the method throws, which RekAudioSeam.play counts as a dropped
                // playback frame.
                int accepted = track.write(samples, written, count - written,
                        AudioTrack.WRITE_NON_BLOCKING);
                if (accepted <= 0) {
                    if (accepted == AudioTrack.ERROR_DEAD_OBJECT) {
                        throw new IOException("динамик отвалился");
                    }
                    throw new IOException("динамик не принял кадр целиком");
                }
                written += accepted;
            }
        }

        @Override
        public void close() {
            // Further writes fail fast. stop errors are swallowed so that release always runs.
            closed = true;
            try {
                track.stop();
            } catch (IllegalStateException ignored) {
            }
            track.release();
        }
    }
}
