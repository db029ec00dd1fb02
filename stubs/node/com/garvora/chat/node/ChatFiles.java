/*
 * Stand-in node (librek-noded.so): files added to chats. Commands queue.next {after {chat, file}} (the
 * next file of that chat of the same kind, audio after audio; no next at the end) and file.open {chat,
 * file} -> {url: a route, token}; the route gives the file's bytes over HTTP only with that token.
 * Control: file {chat, name, mime, text|base64[, id]} -> {file}.
 */
package com.garvora.chat.node;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatFiles implements NodePart {
    static final String ROUTE = "/file/";

    private Node node;
    /** token -> the route it opens. */
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override public void attach(Node node) {
        this.node = node;
        node.control.put("file", this::add);
        node.commands.put("queue.next", this::next);
        node.commands.put("file.open", (from, args) -> {
            String chat = args.optString("chat");
            JSONObject file = find(chat, args.optString("file"));
            String route = ROUTE + chat + "/" + file.getString("file");
            String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            tokens.put(token, route);
            return new JSONObject().put("url", route).put("token", token);
        });
        node.routes.put(ROUTE, this::serve);
    }

    private JSONArray files(String chat) throws Exception {
        if (node.part(Chats.class).existing(chat) == null) throw new Node.NodeError("no_chat", chat);
        JSONArray files = node.section("files").optJSONArray(chat);
        if (files == null) node.section("files").put(chat, files = new JSONArray());
        return files;
    }

    private JSONObject find(String chat, String id) throws Exception {
        JSONArray files = files(chat);
        for (int i = 0; i < files.length(); i++) {
            if (id.equals(files.getJSONObject(i).getString("file"))) return files.getJSONObject(i);
        }
        throw new Node.NodeError("no_file", chat + "/" + id);
    }

    private JSONObject add(JSONObject body) throws Exception {
        String chat = body.getString("chat");
        node.part(Chats.class).chat(chat);
        byte[] bytes = body.has("base64") ? Base64.getDecoder().decode(body.getString("base64"))
                : body.optString("text").getBytes(StandardCharsets.UTF_8);
        String id = body.optString("id", "f" + Long.toHexString(random.nextLong() & Long.MAX_VALUE));
        if (!id.matches("[A-Za-z0-9_.-]+")) throw new Node.NodeError("bad_request", "file id " + id);
        File dir = new File(node.data, "files");
        dir.mkdirs();
        java.nio.file.Files.write(new File(dir, id).toPath(), bytes);
        JSONObject file = new JSONObject().put("file", id).put("name", body.optString("name", id))
                .put("mime", body.optString("mime", "application/octet-stream")).put("size", bytes.length);
        files(chat).put(file);
        node.changed();
        return file;
    }

    private JSONObject next(Facade from, JSONObject args) throws Exception {
        JSONObject after = args.optJSONObject("after");
        if (after == null) throw new Node.NodeError("bad_request", "no after");
        String chat = after.optString("chat");
        JSONObject current = find(chat, after.optString("file"));
        String kind = current.getString("mime").split("/")[0];
        JSONArray files = files(chat);
        boolean passed = false;
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            if (passed && f.getString("mime").startsWith(kind + "/")) {
                return new JSONObject().put("next", new JSONObject().put("chat", chat).put("file", f.get("file"))
                        .put("name", f.get("name")).put("mime", f.get("mime")));
            }
            passed |= f == current;
        }
        return new JSONObject();
    }

    private MockResponse serve(RecordedRequest request) throws Exception {
        String[] path = request.getPath().split("\\?", 2);
        String token = "";
        for (String pair : path.length > 1 ? path[1].split("&") : new String[0]) {
            if (pair.startsWith("t=")) token = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
        }
        String[] parts = path[0].substring(ROUTE.length()).split("/");
        synchronized (node) {
            if (!path[0].equals(tokens.get(token)) || parts.length != 2) {
                return Node.json(403, new JSONObject().put("error", "bad_token"));
            }
            JSONObject file = find(parts[0], parts[1]);
            byte[] bytes = java.nio.file.Files.readAllBytes(new File(new File(node.data, "files"), parts[1]).toPath());
            MockResponse response = new MockResponse().setHeader("Content-Type", file.getString("mime"))
                    .setHeader("Accept-Ranges", "bytes");
            String range = request.getHeader("Range");
            if (range != null && range.startsWith("bytes=")) {
                String[] ends = range.substring(6).split("-", 2);
                int from = ends[0].isEmpty() ? 0 : Integer.parseInt(ends[0]);
                int to = ends.length < 2 || ends[1].isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(ends[1]), bytes.length - 1);
                if (from >= bytes.length || to < from) return new MockResponse().setResponseCode(416);
                return response.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length)
                        .setBody(new Buffer().write(bytes, from, to - from + 1));
            }
            return response.setBody(new Buffer().write(bytes));
        }
    }
}
