/*
 * Turns the node's views into call state, and the user's call actions back into node commands.
 * onReady watches the chats list, and also the profile when a chats watcher is set. A profile that
 * names a storage chat and an owner adds one settings watch. Each chat in the chats list gets its
 * own call watch; call views are kept per chat, and the whole set is reconciled into the registry,
 * which raises calls new to it on the screen. Registry decisions become commands whose tags wait
 * in pending until onReply, and onLost drops every tag and all call state.
 */
package com.garvora.chat;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Driver that turns node protocol snapshots into calls and user actions
 * back into commands.
 */
final class RekCallDriver {

    /**
     * Phase values read from call snapshots; RINGING_OUT and ACTIVE both become an active,
     * non-incoming call.
     */
    private static final String RINGING_IN = "ringing_in";
    private static final String RINGING_OUT = "ringing_out";
    private static final String ACTIVE = "active";

    interface Facade {
        int watch(String type, JSONObject params);

        int command(String action, JSONObject params);
    }

    interface ChatsWatcher {
        void chats(JSONObject data);

        void profile(JSONObject data);

        void settings(JSONObject data);
    }

    interface Screen {
        void showIncoming(String chatId, String title, boolean silent);

        void showOutgoing(String chatId, String title);

        void onState(String chatId, RekCallRegistry.State state);

        void onTrouble(String message);
    }

    private final Facade facade;
    private final Screen screen;
    private final RekCallRegistry registry;
    /**
     * Chat id to title from the latest chats list, used by label; only positive mute deadlines are
     * kept in mutedUntil.
     */
    private final Map<String, String> titles = new LinkedHashMap<>();
    private final Map<String, Long> mutedUntil = new LinkedHashMap<>();
    /**
     * Call-watch tag to chat id; watched makes sure each chat is watched once, and snapshots holds
     * the newest call view per chat.
     */
    private final Map<Integer, String> callTags = new LinkedHashMap<>();
    private final Set<String> watched = new LinkedHashSet<>();
    private final Map<String, JSONObject> snapshots = new LinkedHashMap<>();
    /**
     * Command tag to {action, chatId}, kept so a failed reply can be reported and, for an accept,
     * undone.
     */
    private final Map<Integer, String[]> pending = new LinkedHashMap<>();

    private ChatsWatcher chatsWatcher;
    /**
     * -1 means no subscription yet; onLost resets all three.
     */
    private int chatsTag = -1;
    private int profileTag = -1;
    private int settingsTag = -1;

    RekCallDriver(Facade facade, Screen screen) {
        this.facade = facade;
        this.screen = screen;
        this.registry = new RekCallRegistry(new RekCallRegistry.Listener() {
            @Override
            public void onDecision(String chatId, RekCallRegistry.Decision decision) {
                decided(chatId, decision);
            }

            @Override
            public void onState(String chatId, RekCallRegistry.State state) {
                screen.onState(chatId, state);
            }
        });
    }

    void watchChats(ChatsWatcher chatsWatcher) {
        this.chatsWatcher = chatsWatcher;
    }

    /**
     * Subscribes at most once, because a set settingsTag returns early. For a profile
     * {"storageChat":"s1","self":{"id":"u7"}} it watches "collection" with chat s1, owner u7 and
     * name settings; an empty storage chat or owner id skips it.
     */
    private void subscribeSettings(JSONObject profile) {
        if (settingsTag != -1 || profile == null || chatsWatcher == null) return;
        String storage = profile.optString("storageChat", "");
        JSONObject self = profile.optJSONObject("self");
        String owner = self == null ? "" : self.optString("id", "");
        if (storage.isEmpty() || owner.isEmpty()) return;
        try {
            JSONObject params = new JSONObject();
            params.put("chat", storage);
            params.put("owner", owner);
            params.put("name", "settings");
            settingsTag = facade.watch("collection", params);
        } catch (JSONException e) {
            Log.w("RekCallDriver", "подписка на настройки учётки не собралась", e);
        }
    }

    RekCallRegistry registry() { return registry; }

    /**
     * The profile watch needs a chats watcher already in place, so watchChats must come before
     * onReady.
     */
    void onReady() {
        chatsTag = facade.watch("chats", null);
        if (chatsWatcher != null) profileTag = facade.watch("profile", null);
    }

    /**
     * registry.clear ends each call through endedByNode, so the screen hears GONE for every call;
     * titles and mute deadlines stay.
     */
    void onLost() {
        chatsTag = -1;
        profileTag = -1;
        settingsTag = -1;
        callTags.clear();
        watched.clear();
        snapshots.clear();
        pending.clear();
        registry.clear();
    }

    /**
     * A call view replaces that chat's stored snapshot, and then all snapshots are reconciled
     * together; tags that match nothing are dropped.
     */
    void onView(int tag, JSONObject data) {
        if (data == null) return;
        if (tag == chatsTag) {
            chatsArrived(data);
        } else if (tag == profileTag) {
            if (chatsWatcher != null) chatsWatcher.profile(data);
            subscribeSettings(data);
        } else if (tag == settingsTag) {
            if (chatsWatcher != null) chatsWatcher.settings(data);
        } else {
            String chatId = callTags.get(tag);
            if (chatId != null) {
                snapshots.put(chatId, data);
                reconcile();
            }
        }
    }

    /**
     * The pending entry is removed on every reply. The message is preferred over the error code
     * when it is non-empty.
     */
    void onReply(int tag, boolean ok, String error, String message) {
        String[] pendingCommand = pending.remove(tag);
        if (ok || pendingCommand == null) return;
        String text = message != null && !message.isEmpty() ? message : error;
        screen.onTrouble(pendingCommand[0] + " " + pendingCommand[1] + ": " + text);
        // answered already made the call ACTIVE on its own, so a failed accept must remove it
        // through endedByNode.
        if ("call.accept".equals(pendingCommand[0])) {
            // The command failed, did not accept.
            registry.endedByNode(pendingCommand[1]);
        }
    }

    /**
     * Entries with no id are skipped. A muted value of 0 or less clears the deadline. watched.add
     * is true only the first time, so a chat seen again keeps its single call watch.
     */
    private void chatsArrived(JSONObject data) {
        if (chatsWatcher != null) chatsWatcher.chats(data);
        JSONArray chats = data.optJSONArray("chats");
        if (chats == null) return;
        for (int i = 0; i < chats.length(); i++) {
            JSONObject chat = chats.optJSONObject(i);
            if (chat == null) continue;
            String chatId = chat.optString("id", "");
            if (chatId.isEmpty()) continue;
            titles.put(chatId, chat.optString("title", ""));
            long until = chat.optLong("muted", 0L);
            if (until > 0) mutedUntil.put(chatId, until);
            else mutedUntil.remove(chatId);
            if (watched.add(chatId)) {
                int tag = facade.watch("call", chatParams(chatId));
                callTags.put(tag, chatId);
            }
        }
    }

    /**
     * The ids known before reconciling let only calls newly added by the registry reach the
     * screen, so known calls are not shown again.
     */
    private void reconcile() {
        List<RekCallRegistry.Call> confirmed = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : snapshots.entrySet()) {
            RekCallRegistry.Call call = callOf(entry.getKey(), entry.getValue());
            if (call != null) confirmed.add(call);
        }
        List<String> before = new ArrayList<>();
        for (RekCallRegistry.Call call : registry.all()) {
            before.add(call.chatId);
        }
        registry.reconcile(confirmed);
        for (RekCallRegistry.Call call : registry.all()) {
            if (before.contains(call.chatId)) continue;
            if (call.incoming) {
                // Muted chats still show the call; the flag only asks for it to be silent.
                screen.showIncoming(call.chatId, call.callerName, silenced(call.chatId));
            } else {
                screen.showOutgoing(call.chatId, call.callerName);
            }
        }
    }

    /**
     * A null result means the chat has no live call, and registry.reconcile then ends any call it
     * holds for that chat. For example, ringing_in with "live": false gives null.
     */
    private RekCallRegistry.Call callOf(String chatId, JSONObject data) {
        if (!data.optString("unavailable", "").isEmpty()) return null;
        String phase = data.optString("phase", "");
        long startedAt = data.optLong("startedAt", 0L);
        String label = label(chatId, data.optString("callerName", ""));
        switch (phase) {
            case RINGING_IN:
                // Joinable calls do not ring.
                if (data.optBoolean("joinable", false)) return null;
                // A missing live flag still rings.
                if (data.has("live") && !data.optBoolean("live", true)) return null;
                return new RekCallRegistry.Call(chatId, label, startedAt, true, RekCallRegistry.State.RINGING);
            case RINGING_OUT:
            case ACTIVE:
                return new RekCallRegistry.Call(chatId, label, startedAt, false, RekCallRegistry.State.ACTIVE);
            default:
                return null;
        }
    }

    /**
     * A deadline that has already passed is treated as not muted, even while it still sits in
     * mutedUntil.
     */
    private boolean silenced(String chatId) {
        Long until = mutedUntil.get(chatId);
        return until != null && until > System.currentTimeMillis();
    }

    /**
     * ANSWER, REJECT and HANGUP send only the chat, while MUTE and UNMUTE add "on" true or false.
     * Every command tag goes into pending.
     */
    private void decided(String chatId, RekCallRegistry.Decision decision) {
        String action;
        switch (decision) {
            case ANSWER:
                action = "call.accept";
                break;
            case REJECT:
                action = "call.decline";
                break;
            case HANGUP:
                action = "call.leave";
                break;
            case MUTE:
            case UNMUTE:
                JSONObject params = chatParams(chatId);
                try {
                    params.put("on", decision == RekCallRegistry.Decision.MUTE);
                } catch (JSONException ignored) {
                }
                int tag = facade.command("call.mute", params);
                pending.put(tag, new String[]{"call.mute", chatId});
                return;
            default:
                return;
        }
        int tag = facade.command(action, chatParams(chatId));
        pending.put(tag, new String[]{action, chatId});
    }

    /**
     * Title "Team" with caller "Ann" gives "Ann · Team"; an empty caller, or one equal to the
     * title, gives just "Team".
     */
    private String label(String chatId, String callerName) {
        String chatTitle = name(chatId);
        return !callerName.isEmpty() && !callerName.equals(chatTitle)
                ? callerName + " · " + chatTitle
                : chatTitle;
    }

    /**
     * Falls back to the chat id when no title is known or the title is empty.
     */
    private String name(String chatId) {
        String title = titles.get(chatId);
        return title == null || title.isEmpty() ? chatId : title;
    }

    /**
     * A failed put is ignored and leaves the params without a chat.
     */
    private static JSONObject chatParams(String chatId) {
        JSONObject params = new JSONObject();
        try {
            params.put("chat", chatId);
        } catch (JSONException ignored) {
        }
        return params;
    }
}
