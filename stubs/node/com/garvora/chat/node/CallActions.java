/*
 * Stand-in node (librek-noded.so): the person's side of a call and its audio. Commands call.accept
 * (a ringing_in call becomes active), call.decline (a ringing_in call ends), call.leave (the call
 * ends) and call.mute {on} change the chat's call view (Calls). While a call is active the node
 * speaks with the app over the media socket given as -media-socket @name (RekCallAudioServer):
 * it reads the hello, opens capture (stream 1, the app's microphone) and playback (stream 2, the
 * peer's voice) in pcmu, sends 20 ms μ-law frames of a tone and counts the frames it hears; bye
 * when the call ends. The abstract name is a file in the folder that the host session tells the
 * node (-Drek.local.dir, UnixLocalServerSocket in stubs/android).
 * Control: POST /control/calls {} -> {told: [commands in order], media: {chat: {sent, heard, stats}}}
 * (stats: the app's own counts, asked with the stats op).
 */
package com.garvora.chat.node;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class CallActions implements NodePart {
    private Node node;
    private final JSONArray told = new JSONArray();
    private final Map<String, Media> media = new ConcurrentHashMap<>();

    @Override public void attach(Node node) {
        this.node = node;
        node.commands.put("call.accept", (from, args) -> change(args, true, call -> call.put("phase", "active")));
        node.commands.put("call.decline", (from, args) -> change(args, true, call -> null));
        node.commands.put("call.leave", (from, args) -> change(args, false, call -> null));
        node.commands.put("call.mute", (from, args) -> change(args, false,
                call -> call.put("muted", args.optBoolean("on"))));
        node.control.put("calls", body -> {
            JSONObject out = new JSONObject();
            for (Media m : media.values()) out.put(m.chat, m.facts());
            return new JSONObject().put("told", told).put("media", out);
        });
        Thread watch = new Thread(this::watchCalls, "node-call-media");
        watch.setDaemon(true);
        watch.start();
    }

    private interface Change {
        JSONObject apply(JSONObject call) throws Exception;
    }

    /** A call command on the chat's call (ringing only when asked); a null result ends the call. */
    private JSONObject change(JSONObject args, boolean ringingOnly, Change change) throws Exception {
        String chat = args.optString("chat");
        told.put(new JSONObject().put("do", args.optString("do")).put("chat", chat)
                .put("on", args.opt("on")));
        JSONObject calls = node.section("calls");
        JSONObject call = calls.optJSONObject(chat);
        if (call == null || (ringingOnly && !"ringing_in".equals(call.optString("phase")))) {
            throw new Node.NodeError("no_call", "no " + (ringingOnly ? "ringing " : "") + "call in " + chat);
        }
        JSONObject after = change.apply(call);
        if (after == null) calls.remove(chat);
        node.changed();
        return node.part(Calls.class).snapshot(chat);
    }

    /** Keeps one media connection for each active call. */
    private void watchCalls() {
        while (true) {
            try {
                Thread.sleep(50);
                synchronized (node) {
                    JSONObject calls = node.section("calls");
                    for (Iterator<String> chats = calls.keys(); chats.hasNext(); ) {
                        String chat = chats.next();
                        if ("active".equals(calls.getJSONObject(chat).optString("phase"))
                                && !media.containsKey(chat)) {
                            Media m = new Media(chat);
                            media.put(chat, m);
                            new Thread(m, "node-media-" + chat).start();
                        }
                    }
                    for (Media m : media.values()) {
                        JSONObject call = calls.optJSONObject(m.chat);
                        if (call == null || !"active".equals(call.optString("phase"))) m.ended = true;
                    }
                }
            } catch (Exception e) {
                System.out.println("node: call media watch: " + e);
            }
        }
    }

    /** The media socket's path: the abstract name in the folder of the host JVM above this node. */
    Path socketPath() {
        String name = Node.arg(node.args, "-media-socket", "@rek.media").replaceFirst("^@", "");
        return new File(System.getProperty("rek.local.dir"), name).toPath();
    }

    /** One call's audio with the app. */
    private final class Media implements Runnable {
        final String chat;
        volatile boolean ended;
        volatile long sent, heard;
        volatile JSONObject hello, stats;
        volatile String trouble;
        private SocketChannel socket;

        Media(String chat) {
            this.chat = chat;
        }

        JSONObject facts() throws Exception {
            if (socket != null && !ended) {
                JSONObject before = stats;
                send(1, "{\"op\":\"stats\"}".getBytes(StandardCharsets.UTF_8));
                for (int i = 0; i < 100 && stats == before; i++) Thread.sleep(10);
            }
            return new JSONObject().put("sent", sent).put("heard", heard).put("stats", stats)
                    .put("codecs", hello == null ? null : hello.opt("codecs")).put("ended", ended)
                    .put("trouble", trouble);
        }

        @Override public void run() {
            try (SocketChannel s = SocketChannel.open(StandardProtocolFamily.UNIX)) {
                s.connect(UnixDomainSocketAddress.of(socketPath()));
                socket = s;
                Thread reader = new Thread(this::read, "node-media-read-" + chat);
                reader.setDaemon(true);
                reader.start();
                control("{\"op\":\"capture.open\",\"stream\":1,\"codec\":\"pcmu\"}");
                control("{\"op\":\"playback.open\",\"stream\":2,\"codec\":\"pcmu\"}");
                long next = System.nanoTime();
                for (long n = 0; !ended; n++) {
                    // The peer's voice: a 330 Hz tone, 160 samples (20 ms) a frame.
                    ByteBuffer frame = ByteBuffer.allocate(4 + 160).putInt(2);
                    for (int i = 0; i < 160; i++) {
                        double t = (n * 160 + i) / 8000.0;
                        frame.put(ulaw((short) (8000 * Math.sin(2 * Math.PI * 330 * t))));
                    }
                    send(2, frame.array());
                    sent++;
                    next += 20_000_000L;
                    long wait = next - System.nanoTime();
                    if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                }
                control("{\"op\":\"bye\"}");
                Thread.sleep(100);
            } catch (Exception e) {
                trouble = String.valueOf(e);
                System.out.println("node: call media " + chat + ": " + e);
            } finally {
                media.remove(chat, this);
            }
        }

        private void control(String json) throws Exception {
            send(1, json.getBytes(StandardCharsets.UTF_8));
        }

        private synchronized void send(int kind, byte[] body) throws Exception {
            ByteBuffer frame = ByteBuffer.allocate(5 + body.length).putInt(1 + body.length)
                    .put((byte) kind).put(body).flip();
            while (frame.hasRemaining()) socket.write(frame);
        }

        /** Frames from the app: control replies and the μ-law of its microphone. */
        private void read() {
            try {
                while (true) {
                    int len = take(4).getInt();
                    ByteBuffer body = take(len);
                    if (body.get() == 2) {
                        heard++;
                        continue;
                    }
                    JSONObject reply = new JSONObject(StandardCharsets.UTF_8.decode(body).toString());
                    if ("hello".equals(reply.optString("op"))) hello = reply;
                    else if ("stats".equals(reply.optString("op"))) stats = reply.getJSONObject("stats");
                    else if ("err".equals(reply.optString("op"))) trouble = reply.toString();
                }
            } catch (Exception e) {
                // The app or the node closed the socket.
            }
        }

        private ByteBuffer take(int n) throws Exception {
            ByteBuffer b = ByteBuffer.allocate(n);
            while (b.hasRemaining()) {
                if (socket.read(b) < 0) throw new IllegalStateException("media socket closed");
            }
            return b.flip();
        }
    }

    /** G.711 μ-law of one sample. */
    static byte ulaw(short sample) {
        int s = sample, sign = 0;
        if (s < 0) {
            s = -s;
            sign = 0x80;
        }
        s = Math.min(s, 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; exponent > 0 && (s & mask) == 0; mask >>= 1) exponent--;
        return (byte) ~(sign | (exponent << 4) | ((s >> (exponent + 3)) & 0x0f));
    }
}
