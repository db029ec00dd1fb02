/*
 * Stand-in node (librek-noded.so): the person's chats and account. Views "chats" (each chat with its
 * last message), "profile" (self id, storage chat) and "collection" (a named collection of a chat, e.g.
 * "settings" of the storage chat). Control: chat, post, settings.
 */
package com.garvora.chat.node;

import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class Chats implements NodePart {
    private Node node;
    private long lastTs;

    @Override public void attach(Node node) {
        this.node = node;
        JSONObject s = node.section("chats");
        try {
            if (!s.has("self")) {
                byte[] id = new byte[8];
                new SecureRandom().nextBytes(id);
                StringBuilder hex = new StringBuilder();
                for (byte b : id) hex.append(String.format("%02x", b & 0xff));
                s.put("self", hex.toString()).put("storageChat", "storage-" + hex);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        node.views.put("chats", args -> unsealed() ? chatsView() : null);
        node.views.put("profile", args -> unsealed() ? new JSONObject()
                .put("self", new JSONObject().put("id", self()))
                .put("storageChat", storageChat()) : null);
        node.views.put("collection", args -> unsealed() ? new JSONObject().put("values",
                self().equals(args.optString("owner")) ? collection(args.optString("chat"), args.optString("name"))
                        : new JSONArray()) : null);
        node.control.put("chat", body -> {
            JSONObject chat = chat(body.getString("id"));
            for (String field : new String[] {"title", "kind", "muted"}) {
                if (body.has(field)) chat.put(field, body.get(field));
            }
            node.changed();
            return chat;
        });
        node.control.put("post", this::post);
        node.control.put("settings", body -> {
            JSONArray values = collection(storageChat(), "settings");
            for (Iterator<String> names = body.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject entry = null;
                for (int i = 0; i < values.length(); i++) {
                    if (("set:" + name).equals(values.getJSONObject(i).optString("key"))) entry = values.getJSONObject(i);
                }
                if (entry == null) values.put(entry = new JSONObject().put("key", "set:" + name));
                entry.put("state", new JSONObject().put("v", body.get(name)));
            }
            node.changed();
            return new JSONObject().put("values", values);
        });
    }

    private boolean unsealed() {
        return "unsealed".equals(node.part(Vault.class).state());
    }

    String self() {
        return node.section("chats").optString("self");
    }

    String storageChat() {
        return node.section("chats").optString("storageChat");
    }

    /** A chat by id, made on first use (a direct chat titled by its id). */
    JSONObject chat(String id) throws Exception {
        if (id.isEmpty()) throw new Node.NodeError("bad_request", "no chat");
        JSONObject list = node.section("chats").optJSONObject("list");
        if (list == null) node.section("chats").put("list", list = new JSONObject());
        JSONObject chat = list.optJSONObject(id);
        if (chat == null) {
            list.put(id, chat = new JSONObject().put("id", id).put("title", id).put("kind", "direct").put("muted", 0)
                    .put("messages", new JSONArray()));
        }
        return chat;
    }

    /** The chat if it exists, else null. */
    JSONObject existing(String id) {
        JSONObject list = node.section("chats").optJSONObject("list");
        return list == null ? null : list.optJSONObject(id);
    }

    private JSONArray collection(String chat, String name) throws Exception {
        JSONObject all = node.section("chats").optJSONObject("collections");
        if (all == null) node.section("chats").put("collections", all = new JSONObject());
        JSONArray values = all.optJSONArray(chat + "/" + name);
        if (values == null) all.put(chat + "/" + name, values = new JSONArray());
        return values;
    }

    private JSONObject post(JSONObject body) throws Exception {
        JSONObject chat = chat(body.getString("chat"));
        String author = body.optBoolean("self") ? self() : body.optString("author", "peer-" + chat.getString("id"));
        lastTs = Math.max(System.currentTimeMillis(), lastTs + 1);
        JSONObject message = new JSONObject().put("ts", lastTs).put("text", body.optString("text"))
                .put("authorId", author);
        chat.getJSONArray("messages").put(message);
        node.changed();
        return message;
    }

    private JSONObject chatsView() throws Exception {
        JSONArray out = new JSONArray();
        JSONObject list = node.section("chats").optJSONObject("list");
        for (Iterator<String> ids = list == null ? null : list.keys(); ids != null && ids.hasNext(); ) {
            JSONObject chat = list.getJSONObject(ids.next());
            JSONObject view = new JSONObject().put("id", chat.get("id")).put("title", chat.get("title"))
                    .put("kind", chat.get("kind")).put("muted", chat.get("muted"));
            JSONArray messages = chat.getJSONArray("messages");
            if (messages.length() > 0) {
                JSONObject last = messages.getJSONObject(messages.length() - 1);
                view.put("last", new JSONObject().put("ts", last.get("ts")).put("text", last.get("text"))
                        .put("message", new JSONObject().put("authorId", last.get("authorId"))));
            }
            out.put(view);
        }
        return new JSONObject().put("chats", out);
    }
}
