/*
 * Reads notification toggles from a settings JSON object whose "values" array holds entries keyed
 * "set:<name>", each with a "state" object whose "v" object carries the setting. Each public check
 * fetches the "set:notifications" value through valueOf and counts a missing settings object,
 * array, entry, state, value or field as enabled, so only an explicit false switches a toggle off.
 */
package com.garvora.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

final class RekAccountSettings {
    private static final String KEY_PREFIX = "set:";
    private static final String NOTIFICATIONS = "notifications";

    private RekAccountSettings() {
    }

    /**
     * Same rule as fieldEnabled, applied to the "enabled" field: absent means on.
     */
    static boolean notificationsEnabled(@Nullable JSONObject settings) {
        JSONObject notifications = valueOf(settings, NOTIFICATIONS);
        if (notifications == null || !notifications.has("enabled")) {
            return true;
        }
        return notifications.optBoolean("enabled", true);
    }

    static boolean directMessagesEnabled(@Nullable JSONObject settings) {
        return fieldEnabled(settings, "directMessages");
    }

    static boolean groupMessagesEnabled(@Nullable JSONObject settings) {
        return fieldEnabled(settings, "groupMessages");
    }

    static boolean soundsEnabled(@Nullable JSONObject settings) {
        return fieldEnabled(settings, "sounds");
    }

    private static boolean fieldEnabled(@Nullable JSONObject settings, @NonNull String field) {
        JSONObject notifications = valueOf(settings, NOTIFICATIONS);
        // Example: for v = {"sounds": false}, soundsEnabled gives false while
        // directMessagesEnabled gives true, because that field is absent.
        return notifications == null || !notifications.has(field)
                || notifications.optBoolean(field, true);
    }

    /**
     * Stops at the first entry whose key matches, so a later duplicate key is never seen; a
     * matching entry without "state" or "v" gives null rather than continuing the search.
     */
    private static @Nullable JSONObject valueOf(
            @Nullable JSONObject settings, @NonNull String name) {
        if (settings == null) {
            return null;
        }
        JSONArray values = settings.optJSONArray("values");
        if (values == null) {
            return null;
        }
        String key = KEY_PREFIX + name;
        for (int i = 0; i < values.length(); i++) {
            JSONObject entry = values.optJSONObject(i);
            if (entry == null || !key.equals(entry.optString("key", ""))) {
                continue;
            }
            JSONObject state = entry.optJSONObject("state");
            return state == null ? null : state.optJSONObject("v");
        }
        return null;
    }
}
