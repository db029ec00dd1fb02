/*
 * Frames a byte stream into JSON control messages and tagged audio blocks, each sent as a 4-byte
 * length, a kind byte and a payload. The sender builds control text with hello, ok, err, stats and
 * devices and writes it with writeControl, or sends samples with writeAudio. The receiver wraps
 * its input with reader, calls read once per frame and gets control fields from parseControl. All
 * members are static and keep no state; the JSON is built by hand and parsed by text search for
 * single keys.
 */
package com.garvora.chat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class RekAudioWire {

    static final int VERSION = 1;
    static final int KIND_CONTROL = 1;
    static final int KIND_AUDIO = 2;

    static final String OP_HELLO = "hello";
    static final String OP_OPEN_CAPTURE = "capture.open";
    static final String OP_OPEN_PLAYBACK = "playback.open";
    static final String OP_CLOSE_CAPTURE = "capture.close";
    static final String OP_CLOSE_PLAYBACK = "playback.close";
    static final String OP_GAIN = "gain";
    static final String OP_DEVICES = "devices";
    static final String OP_STATS = "stats";
    static final String OP_BYE = "bye";
    static final String OP_OK = "ok";
    static final String OP_ERR = "err";

    static final String ERR_BUSY = "busy";
    static final String ERR_CODEC = "codec";
    static final String ERR_DEVICE = "device";
    static final String ERR_UNKNOWN_OP = "unknown-op";
    static final String ERR_VERSION = "version";
    static final String ERR_INTERNAL = "internal";

    /**
     * 1 MiB cap on the length field, which counts the kind byte plus the payload; read checks it
     * before allocating the body.
     */
    static final int MAX_FRAME = 1 << 20;

    private RekAudioWire() {}

    /**
     * A control frame has control set, stream 0 and audio null; an audio frame has control null
     * and stream and audio filled in.
     */
    static final class Frame {
        final int kind;
        final Control control;
        final long stream;
        final byte[] audio;

        Frame(int kind, Control control, long stream, byte[] audio) {
            this.kind = kind;
            this.control = control;
            this.stream = stream;
            this.audio = audio;
        }
    }

    // Frame layout: 4-byte big-endian length, 1-byte kind, then JSON text or a 4-byte stream id plus audio.
    static Frame read(DataInputStream in) throws IOException {
        // EOF before a length means the stream ended between frames and yields null; EOF inside
        // the body throws from readFully instead.
        int len;
        try {
            len = in.readInt();
        } catch (EOFException ex) {
            return null;
        }
        // Checked before allocation so a bad header cannot ask for a huge array; a positive length
        // also ensures body[0] exists.
        if (len <= 0 || len > MAX_FRAME) {
            throw new IOException("кадр шва длиной " + len + " — предел " + MAX_FRAME);
        }
        byte[] body = new byte[len];
        in.readFully(body);
        int kind = body[0] & 0xFF;
        if (kind == KIND_CONTROL) {
            // A length of 1 gives empty text, which parses to a Control with all defaults.
            String json = new String(body, 1, len - 1, StandardCharsets.UTF_8);
            return new Frame(kind, parseControl(json), 0, null);
        }
        if (kind == KIND_AUDIO) {
            // The body needs the kind byte plus a 4-byte stream id; exactly 5 bytes means an empty
            // audio block.
            if (len < 5) {
                throw new IOException("кадр звука без номера потока");
            }
            // Read as unsigned into a long, so bytes FF FF FF FF give 4294967295, not -1.
            long stream = ((long) (body[1] & 0xFF) << 24)
                | ((long) (body[2] & 0xFF) << 16)
                | ((long) (body[3] & 0xFF) << 8)
                | (long) (body[4] & 0xFF);
            byte[] audio = new byte[len - 5];
            System.arraycopy(body, 5, audio, 0, audio.length);
            return new Frame(kind, null, stream, audio);
        }
        throw new IOException("вид кадра " + kind + " швом не предусмотрен");
    }

    /**
     * Example: "{}" is 2 bytes, so the frame is 7 bytes with length field 3 and kind 1. Flushing
     * after each frame pushes it out at once.
     */
    static void writeControl(OutputStream out, String json) throws IOException {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[4 + 1 + text.length];
        putInt(frame, 0, 1 + text.length);
        frame[4] = (byte) KIND_CONTROL;
        System.arraycopy(text, 0, frame, 5, text.length);
        out.write(frame);
        out.flush();
    }

    /**
     * The id is cast to int, keeping its low 32 bits, which read restores as unsigned. For 960
     * sample bytes the length field is 965 and the frame 969 bytes.
     */
    static void writeAudio(OutputStream out, long streamId, byte[] samples) throws IOException {
        byte[] frame = new byte[4 + 1 + 4 + samples.length];
        putInt(frame, 0, 1 + 4 + samples.length);
        frame[4] = (byte) KIND_AUDIO;
        putInt(frame, 5, (int) streamId);
        System.arraycopy(samples, 0, frame, 9, samples.length);
        out.write(frame);
        out.flush();
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    /**
     * Example: codecs {"pcm"} and no backends give {"op":"hello","v":1,"codecs":["pcm"]}; empty
     * arrays are left out, not sent as [].
     */
    static String hello(String[] codecs, String[] backends) {
        StringBuilder s = new StringBuilder();
        s.append("{\"op\":\"").append(OP_HELLO).append("\",\"v\":").append(VERSION);
        appendArray(s, "codecs", codecs);
        appendArray(s, "backends", backends);
        return s.append('}').toString();
    }

    /**
     * Example: ok("gain", 0) gives {"op":"ok","for":"gain"}; a nonzero id adds a "stream" field.
     */
    static String ok(String forOp, long streamId) {
        return "{\"op\":\"" + OP_OK + "\",\"for\":\"" + escape(forOp) + "\"" + streamField(streamId) + "}";
    }

    static String err(String forOp, long streamId, String code, String reason) {
        return "{\"op\":\"" + OP_ERR + "\",\"for\":\"" + escape(forOp) + "\"" + streamField(streamId)
            + ",\"code\":\"" + escape(code) + "\",\"reason\":\"" + escape(reason) + "\"}";
    }

    static String stats(long framesOut, long framesIn, long dropsOut, long dropsIn, double level) {
        return "{\"op\":\"" + OP_STATS + "\",\"stats\":{"
            + "\"captured\":" + framesOut
            + ",\"played\":" + framesIn
            + ",\"droppedCapture\":" + dropsOut
            + ",\"droppedPlayback\":" + dropsIn
            + ",\"levelCapture\":" + trim(level)
            + "}}";
    }

    /**
     * Sent as an ok reply for the devices op; each inner array gives the id at index 0 and the
     * name at index 1, and an empty list leaves out its key.
     */
    static String devices(String[][] inputs, String[][] outputs) {
        StringBuilder s = new StringBuilder();
        s.append("{\"op\":\"").append(OP_OK).append("\",\"for\":\"").append(OP_DEVICES).append("\"");
        appendDevices(s, "in", inputs);
        appendDevices(s, "out", outputs);
        return s.append('}').toString();
    }

    /**
     * Id 0 means no stream and is left out; parseControl reads a missing stream back as 0.
     */
    private static String streamField(long streamId) {
        return streamId == 0 ? "" : ",\"stream\":" + streamId;
    }

    private static void appendDevices(StringBuilder s, String key, String[][] list) {
        if (list.length == 0) return;
        s.append(",\"").append(key).append("\":[");
        for (int i = 0; i < list.length; i++) {
            if (i > 0) s.append(',');
            s.append("{\"id\":\"").append(escape(list[i][0]))
                .append("\",\"name\":\"").append(escape(list[i][1])).append("\"}");
        }
        s.append(']');
    }

    private static void appendArray(StringBuilder s, String key, String[] values) {
        if (values.length == 0) return;
        s.append(",\"").append(key).append("\":[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) s.append(',');
            s.append('"').append(escape(values[i])).append('"');
        }
        s.append(']');
    }

    /**
     * Defaults stay when a key is missing: empty strings, version and stream 0, gain 1.0.
     */
    static final class Control {
        String op = "";
        int version;
        long stream;
        String device = "";
        String codec = "";
        double gain = 1.0;
    }

    static Control parseControl(String json) {
        Control c = new Control();
        c.op = string(json, "op");
        c.version = (int) number(json, "v", 0);
        c.stream = (long) number(json, "stream", 0);
        c.device = string(json, "device");
        c.codec = string(json, "codec");
        c.gain = number(json, "gain", 1.0);
        return c;
    }

    /**
     * Returns the text up to the next unescaped quote after the value start, or an empty string
     * when the key or an opening quote is missing. A backslash is dropped and the char after it
     * kept, which reverses escape.
     */
    private static String string(String json, String key) {
        int at = fieldAt(json, key);
        if (at < 0) return "";
        int open = json.indexOf('"', at);
        if (open < 0) return "";
        StringBuilder out = new StringBuilder();
        for (int i = open + 1; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (ch == '\\' && i + 1 < json.length()) {
                out.append(json.charAt(++i));
            } else if (ch == '"') {
                break;
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Takes the run of sign, digit, dot and exponent chars at the value start, so "gain":0.5}
     * yields 0.5. No run, or a run parseDouble rejects such as "-", gives fallback.
     */
    private static double number(String json, String key, double fallback) {
        int at = fieldAt(json, key);
        if (at < 0) return fallback;
        int end = at;
        while (end < json.length() && "-+.eE0123456789".indexOf(json.charAt(end)) >= 0) end++;
        if (end == at) return fallback;
        try {
            return Double.parseDouble(json.substring(at, end));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // Finds the start of the value of a key that sits right after '{' or ',', so matches inside values are skipped.
    private static int fieldAt(String json, String key) {
        // Example: in {"op":"gain","gain":2} the first hit on "gain" follows ':' and is skipped;
        // the second follows ',' and is used.
        String pattern = "\"" + key + "\"";
        int from = 0;
        while (true) {
            int k = json.indexOf(pattern, from);
            if (k < 0) return -1;
            from = k + pattern.length();
            int before = k - 1;
            while (before >= 0 && Character.isWhitespace(json.charAt(before))) before--;
            if (before < 0 || (json.charAt(before) != '{' && json.charAt(before) != ',')) continue;
            int i = from;
            while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
            // A hit without ':' after it is not a key, so the search goes on; the result can equal
            // json.length() when the value is missing.
            if (i < json.length() && json.charAt(i) == ':') {
                i++;
                while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
                return i;
            }
        }
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Locale.ROOT keeps a dot as the separator on any device, so 0.5 becomes 0.5000.
     */
    private static String trim(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    static DataInputStream reader(InputStream in) {
        return new DataInputStream(new BufferedInputStream(in, 8192));
    }
}
