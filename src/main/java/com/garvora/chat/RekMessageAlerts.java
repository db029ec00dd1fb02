/*
 * Turns successive chat-state JSON snapshots into notices for chats whose last message is new,
 * skipping the user's own messages, muted chats, times the user is looking and disabled chat
 * kinds. Callers set the user id, the looking flag and preferences through the setters, then pass
 * each snapshot to arrived. The announced map carries each chat's last timestamp across calls, and
 * forget empties it so the next snapshot is again a baseline. Static helpers judge whether the app
 * process is in the foreground.
 */
package com.garvora.chat;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notification policy for incoming Rek messages.
 *
 * <p>Decides from a chat state snapshot which chats deserve a notice, taking into account the user's
 * own messages, muted chats, whether the user is looking at the app and the per-kind preferences.
 */
final class RekMessageAlerts {

    /**
     * Checks only the first running process named after the package; a missing manager, a null
     * list or no match gives false.
     */
    static boolean appIsInFront(Context context) {
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        if (activityManager == null) return false;
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) return false;

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (!packageName.equals(process.processName)) continue;
            return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return false;
    }

    /**
     * A non-null lifecycle signal wins; the process check decides only when it is null.
     */
    static boolean lookingNow(Boolean lifecycleSignal, boolean processInFront) {
        return lifecycleSignal == null ? processInFront : lifecycleSignal.booleanValue();
    }

    static final class Notice {
        final String chatId;
        final String title;
        final String text;
        final String key;

        Notice(String chatId, String title, String text, String key) {
            this.chatId = chatId;
            this.title = title;
            this.text = text;
            this.key = key;
        }
    }

    /**
     * Chat id to the string form of the last message timestamp already seen; only forget empties
     * it.
     */
    private final Map<String, String> announced = new LinkedHashMap<>();
    private String selfDid = "";
    private boolean looking;
    private boolean seenAny;
    private boolean personAllows = true;
    private boolean allowDirect = true;
    private boolean allowGroup = true;

    void selfIs(String did) { selfDid = did == null ? "" : did; }

    void personIsLooking(boolean active) { looking = active; }

    void personAllowsNotices(boolean allowsAll) { personAllows = allowsAll; }

    void personAllowsByForm(boolean direct, boolean group) {
        allowDirect = direct;
        allowGroup = group;
    }

    void forget() {
        announced.clear();
        seenAny = false;
    }

    List<Notice> arrived(JSONObject state) {
        List<Notice> notices = new ArrayList<>();
        if (state == null) return notices;

        final boolean quiet = !personAllows;
        JSONArray chats = state.optJSONArray("chats");
        // A snapshot without a chats array returns before the baseline flag is consumed.
        if (chats == null) return notices;

        // The first state seen is a baseline, not a history of new messages.
        final boolean baseline = !seenAny;
        seenAny = true;

        for (int i = 0; i < chats.length(); i++) {
            JSONObject chat = chats.optJSONObject(i);
            if (chat == null) continue;

            final String id = chat.optString("id", "");
            final JSONObject last = chat.optJSONObject("last");
            if (id.isEmpty() || last == null) continue;

            final String marker = Long.toString(last.optLong("ts", 0L));
            // The marker is stored before any filter, so a message skipped below is not announced
            // on a later snapshot either; a missing ts becomes "0".
            String previous = announced.put(id, marker);
            // Example: stored "100" and now "250" goes on; an unchanged "250", or any chat in the
            // baseline snapshot, is skipped.
            if (baseline || marker.equals(previous)) continue;

            JSONObject message = last.optJSONObject("message");
            String author = message == null ? "" : message.optString("authorId", "");
            if (!author.isEmpty() && author.equals(selfDid)) continue;

            // muted holds an epoch-millisecond time until which the chat is silenced; 0 or a past
            // time lets the message through.
            if (chat.optLong("muted", 0L) > System.currentTimeMillis()) continue;
            if (looking) continue;

            if (quiet) continue;

            String kind = chat.optString("kind", "");
            // A "direct" chat needs allowDirect, any other non-empty kind needs allowGroup, and a
            // chat with no kind passes.
            if ("direct".equals(kind) ? !allowDirect : !kind.isEmpty() && !allowGroup) continue;

            // The key joins id and marker, e.g. chat c1 at ts 250 gives "c1:250".
            notices.add(new Notice(id, chat.optString("title", ""), last.optString("text", ""), id + ":" + marker));
        }
        return notices;
    }
}
