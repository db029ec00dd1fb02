/*
 * Stand-in node (librek-noded.so): what the device tells the node. device.front {on} (is the person
 * looking), device.awake {on, charging, unmetered, powerSave} answered with holdMs: with the screen off
 * (and not charging) the node asks to be kept awake for its hold time (control "hold"), else 0.
 * The network facts come as "REK-IFACES {...}" lines on standard input; the latest is kept.
 * Control "told" gives all of it back, with the node's arguments.
 */
package com.garvora.chat.node;

import org.json.JSONArray;
import org.json.JSONObject;

final class Device implements NodePart {
    static final String IFACES = "REK-IFACES ";

    private Node node;
    private JSONObject interfaces;
    private int ifaceLines;
    private long holdMs = 60_000;
    private final JSONArray front = new JSONArray();
    private final JSONArray awake = new JSONArray();

    @Override public void attach(Node node) {
        this.node = node;
        node.commands.put("device.front", (from, args) -> {
            front.put(args.optBoolean("on"));
            return new JSONObject();
        });
        node.commands.put("device.awake", (from, args) -> {
            awake.put(new JSONObject().put("on", args.optBoolean("on")).put("charging", args.optBoolean("charging"))
                    .put("unmetered", args.optBoolean("unmetered")).put("powerSave", args.optBoolean("powerSave")));
            boolean sleeping = !args.optBoolean("on") && !args.optBoolean("charging");
            return new JSONObject().put("holdMs", sleeping ? holdMs : 0);
        });
        node.control.put("hold", body -> {
            holdMs = body.getLong("ms");
            return new JSONObject().put("holdMs", holdMs);
        });
        node.control.put("told", body -> new JSONObject().put("args", new JSONArray(node.args))
                .put("interfaces", interfaces == null ? JSONObject.NULL : interfaces).put("interfaceLines", ifaceLines)
                .put("front", front).put("awake", awake));
    }

    /** A line on standard input. */
    void stdin(String line) {
        if (!line.startsWith(IFACES)) return;
        synchronized (node) {
            try {
                interfaces = new JSONObject(line.substring(IFACES.length()));
                ifaceLines++;
            } catch (Exception e) {
                System.out.println("node: bad " + IFACES + "line: " + e);
            }
        }
    }
}
