/*
 * Parses a JSON object describing what a player is doing into a State and an Artwork, then derives
 * from a State the media-session action names, the matching PlaybackState bit mask and the
 * playback speed. actionsFor produces names that flagsFor turns into flags, and commandOf filters
 * incoming action names back to that same set of six. Everything is static and stateless, so calls
 * can come in any order from any thread.
 */
package com.garvora.chat;

import android.media.session.PlaybackState;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Медиаконтекст устройства: разбор состояния плеера из JSON и его раскладка
 * на действия медиасессии.
 */
final class RekNowPlaying {

    /**
     * These six names are the vocabulary shared by actionsFor, flagsFor and commandOf; a new
     * action must be added to the switch statements of both of the last two or it maps to 0 or to
     * the empty string.
     */
    static final String NEXT = "next";
    static final String PREVIOUS = "previous";
    static final String PLAY = "play";
    static final String PAUSE = "pause";
    static final String STOP = "stop";
    static final String SEEK = "seek";
    static final String ICON_MIC = "mic";

    /**
     * Обложка. {@code picture} — данные картинки без префикса data-URI,
     * {@code icon} — логическое имя иконки, сейчас только `"mic"`.
     */
    static final class Artwork {
        final String picture;
        final String icon;
        Artwork(String picture, String icon) { this.picture = picture; this.icon = icon; }
        /**
         * Neither field is ever null when built by artworkFrom, because optString is given an
         * empty default.
         */
        boolean isEmpty() { return picture.isEmpty() && icon.isEmpty(); }
    }

    private RekNowPlaying() {
    }

    /** Отсутствующие поля дают пустую обложку; неизвестная иконка отбрасывается. */
    static Artwork artworkFrom(JSONObject json) {
        String picture = bare(json.optString("picture", "").trim());
        String iconName = json.optString("icon", "").trim();
        // Any icon name other than "mic" becomes the empty string rather than passing through.
        String icon = ICON_MIC.equals(iconName) ? iconName : "";
        return new Artwork(picture, icon);
    }

    private static String bare(String picture) {
        // Only a string starting with "data:" loses everything up to and including its first
        // comma, so "data:x,abc" gives "abc", while "a,b" stays whole.
        int comma = picture.indexOf(',');
        return picture.startsWith("data:") && comma >= 0 ? picture.substring(comma + 1) : picture;
    }

    /** Центрированный квадратный crop в исходных пикселях: {x, y, сторона}. */
    static int[] squareCrop(int width, int height) {
        // A zero or negative side yields an all-zero crop instead of a negative size.
        if (width <= 0 || height <= 0) return new int[] { 0, 0, 0 };
        int side = Math.min(width, height);
        // For 1920 by 1080 the side is 1080, x is (1920-1080)/2 = 420 and y is 0.
        return new int[] { (width - side) / 2, (height - side) / 2, side };
    }

    static final class State {
        final String title;
        final String author;
        final String album;
        final long track;
        final long durationMs;
        final long positionMs;
        final boolean playing;
        final boolean canSkip;
        final float rate;

        State(String title, String author, String album, long track,
                long durationMs, long positionMs, boolean playing, boolean canSkip, float rate) {
            this.title = title;
            this.author = author;
            this.album = album;
            this.track = track;
            this.durationMs = durationMs;
            this.positionMs = positionMs;
            this.playing = playing;
            this.canSkip = canSkip;
            this.rate = rate;
        }
    }

    static State from(JSONObject json) {
        String title = json.optString("title", "").trim();
        String author = json.optString("author", "").trim();
        String album = json.optString("album", "").trim();
        // Negative numbers from the JSON are clamped to zero; missing ones also default to zero.
        long track = Math.max(0L, json.optLong("track", 0L));
        long durationMs = Math.max(0L, json.optLong("durationMs", 0L));
        long positionMs = Math.max(0L, json.optLong("positionMs", 0L));
        boolean playing = json.optBoolean("playing", false);
        boolean canSkip = json.optBoolean("canSkip", false);
        double rate = json.optDouble("rate", 1.0d);
        // A rate of zero or below falls back to 1.0, so a playing state never reports a stopped or
        // reversed speed.
        return new State(title, author, album, track, durationMs, positionMs, playing, canSkip,
                (float) (rate > 0.0d ? rate : 1.0d));
    }

    /** Без названия показывать нечего. */
    static boolean shouldBeActive(State state) {
        return !state.title.isEmpty();
    }

    /** Карта действий: seek — только при известной длительности, переходы — только если можно. */
    static Set<String> actionsFor(State state) {
        Set<String> actions = new LinkedHashSet<>();
        // Exactly one of pause or play is offered, and LinkedHashSet keeps this insertion order
        // for callers.
        actions.add(state.playing ? PAUSE : PLAY);
        actions.add(STOP);
        if (state.durationMs > 0) actions.add(SEEK);
        if (state.canSkip) {
            actions.add(NEXT);
            actions.add(PREVIOUS);
        }
        return actions;
    }

    /** На паузе скорость 0, иначе — скорость из состояния. */
    static float speedFor(State state) {
        return state.playing ? state.rate : 0f;
    }

    /** Битовая маска действий в значениях PlaybackState.ACTION_*. */
    static long flagsFor(Set<String> actions) {
        long flags = 0L;
        for (String action : actions) {
            // Unknown names add nothing; for example {PAUSE, STOP} gives ACTION_PAUSE |
            // ACTION_STOP.
            flags |= switch (action) {
                case STOP -> PlaybackState.ACTION_STOP;
                case PAUSE -> PlaybackState.ACTION_PAUSE;
                case PLAY -> PlaybackState.ACTION_PLAY;
                case NEXT -> PlaybackState.ACTION_SKIP_TO_NEXT;
                case PREVIOUS -> PlaybackState.ACTION_SKIP_TO_PREVIOUS;
                case SEEK -> PlaybackState.ACTION_SEEK_TO;
                default -> 0L;
            };
        }
        return flags;
    }

    /** Неизвестная команда даёт пустую строку. */
    static String commandOf(String action) {
        if (action == null) return "";
        return switch (action) {
            // A known action is returned unchanged, so the result is either one of the six
            // constants or empty.
            case STOP, PAUSE, PLAY, NEXT, PREVIOUS, SEEK -> action;
            default -> "";
        };
    }
}
