/*
 * Stand-in node (librek-noded.so): calls. View "call" {chat} gives that chat's call snapshot as
 * RekCallDriver reads it ({phase: idle | ringing_in | ringing_out | active, callerName, startedAt, ...});
 * control "call" {chat, phase, ...} sets it (phase idle ends it). call.* commands go here.
 */
package com.garvora.chat.node;

import java.util.Iterator;

import org.json.JSONObject;

final class Calls implements NodePart {
    private Node node;

    @Override public void attach(Node node) {
        this.node = node;
        node.views.put("call", args -> "unsealed".equals(node.part(Vault.class).state())
                ? snapshot(args.optString("chat")) : null);
        node.control.put("call", body -> {
            String chat = body.getString("chat");
            node.part(Chats.class).chat(chat);
            JSONObject call = new JSONObject();
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"chat".equals(key)) call.put(key, body.get(key));
            }
            node.section("calls").put(chat, call);
            node.changed();
            return snapshot(chat);
        });
    }

    /** The call snapshot of a chat: idle when there is none. */
    JSONObject snapshot(String chat) throws Exception {
        JSONObject call = node.section("calls").optJSONObject(chat);
        return call == null ? new JSONObject().put("phase", "idle") : new JSONObject(call.toString());
    }
}
