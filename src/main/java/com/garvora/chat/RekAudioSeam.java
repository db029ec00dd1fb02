/*
 * Bridges the wire protocol and the audio devices. handle() dispatches each incoming frame: audio
 * goes to an open playback stream, and each control op gets an ok or err control frame on out.
 * Open capture streams live in captures and playback streams in playbacks, keyed by stream id. An
 * outside loop calls pumpCapture for ids taken from capturingStreams() to read, gain-adjust,
 * encode and send one frame per call. Frame counters and the latest capture level are kept for the
 * stats reply. After BYE or closeAll, closed is set and pumpCapture stops producing.
 */
package com.garvora.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Шов голоса: команды и звук из провода (RekAudioWire) ↔ устройства
 * захвата и воспроизведения.
 */
final class RekAudioSeam {
    /**
     * read places samples at the start of into and returns their count, which may be 0 when
     * nothing arrived this time.
     */
    interface Capture {
        /** Прочитать не больше кадра; -1 — источник закрыт. */
        int read(short[] into) throws IOException;

        void close();
    }

    interface Playback {
        void write(short[] samples, int count) throws IOException;

        void close();
    }

    /**
     * Device strings come straight from the control frame. RekAudioDevices ignores them.
     */
    interface Devices {
        @NonNull Capture openCapture(@NonNull String device, int rate,
                                     int frameSamples) throws IOException;

        @NonNull Playback openPlayback(@NonNull String device, int rate)
                throws IOException;

        /** Пары {идентификатор, имя}. */
        String[][] inputs();

        String[][] outputs();
    }

    /**
     * Each instance holds just one of capture or playback. gain is applied only on the capture
     * side.
     */
    private static final class Stream {
        final long id;
        final Capture capture;
        final Playback playback;
        double gain;

        Stream(long id, Capture capture, Playback playback, double gain) {
            this.id = id;
            this.capture = capture;
            this.playback = playback;
            this.gain = gain;
        }
    }

    private final @NonNull Devices devices;
    private final @NonNull OutputStream out;
    private final @NonNull Map<Long, Stream> captures = new HashMap<>();
    private final @NonNull Map<Long, Stream> playbacks = new HashMap<>();

    private boolean closed;
    /**
     * Reported as is by OP_STATS. levelCapture is the level of the most recent captured frame
     * only.
     */
    private long capturedFrames, playedFrames, droppedCapture, droppedPlayback;
    private double levelCapture;

    RekAudioSeam(@NonNull Devices devices, @NonNull OutputStream out) {
        this.devices = devices;
        this.out = out;
    }

    /** Приветствие: поддерживаемые кодеки и виды устройств. */
    void hello() throws IOException {
        RekAudioWire.writeControl(out,
                RekAudioWire.hello(new String[]{RekPcmu.NAME}, new String[]{"device"}));
    }

    boolean isClosed() {
        return closed;
    }

    /** Обрабатывает один кадр провода: звук или команду. */
    void handle(@NonNull RekAudioWire.Frame frame) throws IOException {
        if (frame.kind == RekAudioWire.KIND_AUDIO) {
            // Audio for a stream with no open playback is dropped and counted, with no reply.
            play(frame.stream, frame.audio);
            return;
        }
        RekAudioWire.Control c = frame.control;
        switch (c.op) {
            case RekAudioWire.OP_OPEN_CAPTURE -> openCapture(c);
            case RekAudioWire.OP_OPEN_PLAYBACK -> openPlayback(c);
            case RekAudioWire.OP_GAIN -> gain(c);
            case RekAudioWire.OP_CLOSE_CAPTURE -> {
                // Replies ok even when the stream was not open, so a repeated close is harmless.
                closeStream(captures, c.stream);
                RekAudioWire.writeControl(out, RekAudioWire.ok(c.op, c.stream));
            }
            case RekAudioWire.OP_CLOSE_PLAYBACK -> {
                closeStream(playbacks, c.stream);
                RekAudioWire.writeControl(out, RekAudioWire.ok(c.op, c.stream));
            }
            case RekAudioWire.OP_DEVICES -> RekAudioWire.writeControl(out,
                    RekAudioWire.devices(devices.inputs(), devices.outputs()));
            case RekAudioWire.OP_STATS -> RekAudioWire.writeControl(out,
                    RekAudioWire.stats(capturedFrames, playedFrames, droppedCapture,
                            droppedPlayback, levelCapture));
            case RekAudioWire.OP_BYE -> {
                closed = true;
                closeAll();
                RekAudioWire.writeControl(out, RekAudioWire.ok(c.op, c.stream));
            }
            // Unknown ops get an error reply instead of an exception, so the session keeps going.
            default -> RekAudioWire.writeControl(out, RekAudioWire.err(c.op, c.stream,
                    RekAudioWire.ERR_UNKNOWN_OP, "распоряжение незнакомо"));
        }
    }

    private void openCapture(@NonNull RekAudioWire.Control c) throws IOException {
        // Checks run in order: codec, then duplicate stream, then device. Each failure sends err
        // and leaves the maps untouched, and a stream is registered only once its device opened.
        if (!codecKnown(c.codec)) {
            RekAudioWire.writeControl(out, RekAudioWire.err(c.op, c.stream,
                    RekAudioWire.ERR_CODEC, "кодек " + c.codec + " не умеем"));
            return;
        }
        if (captures.containsKey(c.stream)) {
            RekAudioWire.writeControl(out, RekAudioWire.err(c.op, c.stream,
                    RekAudioWire.ERR_BUSY, "поток уже снимается"));
            return;
        }
        try {
            Capture cap = devices.openCapture(c.device, RekPcmu.SAMPLE_RATE, RekPcmu.FRAME_SAMPLES);
            captures.put(c.stream, new Stream(c.stream, cap, null, c.gain));
        } catch (IOException e) {
            RekAudioWire.writeControl(out, RekAudioWire.err(c.op, c.stream,
                    RekAudioWire.ERR_DEVICE, reasonOf(e)));
            return;
        }
        RekAudioWire.writeControl(out, RekAudioWire.ok(c.op, c.stream));
    }

    private void openPlayback(@NonNull RekAudioWire.Control c) throws IOException {
        if (!codecKnown(c.codec)) {
            RekAudioWire.writeControl(out, RekAudioWire.err(c.op, c.stream,
                    RekAudioWire.ERR_CODEC, "кодек " + c.codec + " не умеем"));
            return;
        }
        if (playbacks.containsKey(c.stream)) {
            RekAudioWire.writeControl(out, RekAudioWire.err(c.op, c.stream,
                    RekAudioWire.ERR_BUSY, "поток уже играет"));
            return;
        }
        try {
            Playback pb = devices.openPlayback(c.device, RekPcmu.SAMPLE_RATE);
            // Playback always runs at unity gain. OP_GAIN looks only in captures, so it reports an
            // error for a playback id.
            playbacks.put(c.stream, new Stream(c.stream, null, pb, 1.0));
        } catch (IOException e) {
            RekAudioWire.writeControl(out, RekAudioWire.err(c.op, c.stream,
                    RekAudioWire.ERR_DEVICE, reasonOf(e)));
            return;
        }
        RekAudioWire.writeControl(out, RekAudioWire.ok(c.op, c.stream));
    }

    private void gain(@NonNull RekAudioWire.Control c) throws IOException {
        Stream s = captures.get(c.stream);
        if (s == null) {
            RekAudioWire.writeControl(out, RekAudioWire.err(c.op, c.stream,
                    RekAudioWire.ERR_DEVICE, "поток не снимается"));
            return;
        }
        // Taken as sent. applyGain later treats any value at or below 0, or exactly 1.0, as
        // unchanged.
        s.gain = c.gain;
        RekAudioWire.writeControl(out, RekAudioWire.ok(c.op, c.stream));
    }

    private void play(long stream, byte[] packet) {
        Stream s = playbacks.get(stream);
        if (s == null) {
            droppedPlayback++;
            return;
        }
        short[] pcm = RekPcmu.decode(packet, 0, packet.length);
        try {
            // A failed write is only counted. The stream stays open and no reply is sent.
            s.playback.write(pcm, pcm.length);
            playedFrames++;
        } catch (IOException e) {
            droppedPlayback++;
        }
    }

    /**
     * Один прогон «снять кадр → закодировать → в провод». Возвращает false,
     * когда потока нет или снимать больше нечего. Бросает, когда запись в
     * провод не удалась.
     */
    boolean pumpCapture(long stream, short[] buffer) throws IOException {
        Stream s = captures.get(stream);
        if (s == null || closed) {
            return false;
        }
        int read = s.capture.read(buffer);
        if (read < 0) {
            return false;
        }
        // Nothing read, but the source is still alive. Returning true keeps the loop running
        // without sending an empty frame.
        if (read == 0) {
            return true;
        }
        applyGain(buffer, read, s.gain);
        // Measured after gain, so the stats show what was actually sent.
        levelCapture = RekPcmu.level(buffer, read);
        try {
            RekAudioWire.writeAudio(out, stream, RekPcmu.encode(buffer, read));
            capturedFrames++;
            return true;
        } catch (IOException e) {
            // Counted, then rethrown so that the caller learns the wire itself has failed.
            droppedCapture++;
            throw e;
        }
    }

    /**
     * Scales with rounding and clamps to the 16-bit range. Example: gain 2.0 turns 20000 into
     * 40000, clipped to 32767, and -20000 into -32768, while gain 0.5 turns 3 into 2. A gain of 0
     * or less leaves samples unchanged instead of muting.
     */
    private static void applyGain(@NonNull short[] samples, int count, double gain) {
        if (gain == 1.0 || gain <= 0.0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            int scaled = (int) Math.round(samples[i] * gain);
            samples[i] = (short) (scaled > Short.MAX_VALUE ? Short.MAX_VALUE
                    : scaled < Short.MIN_VALUE ? Short.MIN_VALUE : scaled);
        }
    }

    /**
     * Returns a copy of the ids, so the caller's loop does not iterate the live map that handle()
     * may change.
     */
    @NonNull long[] capturingStreams() {
        long[] ids = new long[captures.size()];
        Iterator<Long> iterator = captures.keySet().iterator();
        int i = 0;
        while (iterator.hasNext()) {
            ids[i++] = iterator.next();
        }
        return ids;
    }

    private void closeStream(@NonNull Map<Long, Stream> map, long id) {
        Stream s = map.remove(id);
        if (s != null) {
            if (s.capture != null) {
                s.capture.close();
            }
            if (s.playback != null) {
                s.playback.close();
            }
        }
    }

    /**
     * Closes every device and then empties both maps. After this, pumpCapture returns false for
     * every id.
     */
    void closeAll() {
        closed = true;
        for (Stream s : captures.values()) {
            s.capture.close();
        }
        for (Stream s : playbacks.values()) {
            s.playback.close();
        }
        captures.clear();
        playbacks.clear();
    }

    private static boolean codecKnown(@Nullable String codec) {
        // A null or empty codec is accepted and means the PCMU default.
        return codec == null || codec.isEmpty() || RekPcmu.NAME.equals(codec);
    }

    private static String reasonOf(@NonNull IOException e) {
        String m = e.getMessage();
        // Falls back to the exception class name so that an err reply never carries an empty
        // reason.
        return m == null || m.isEmpty() ? e.getClass().getSimpleName() : m;
    }
}
