package com.garvora.chat;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Запросы к очереди воспроизведения: тела запросов, разбор ответа и адрес байтов
 * трека.
 */
final class RekQueueAsk {
    private RekQueueAsk() {}

    /** Тело запроса следующего трека: где сейчас, чтобы сказать, что за ним. */
    static JSONObject nextAfter(String chat, String file) throws JSONException {
        // Body shape: {"after": {"chat": chat, "file": file}}.
        return new JSONObject()
                .put("after", new JSONObject().put("chat", chat).put("file", file));
    }

    static JSONObject openOf(Track track) throws JSONException {
        return new JSONObject().put("chat", track.chat).put("file", track.file);
    }

    /**
     * Разбирает ответ: следующий трек или null, если его нет либо чат или файл
     * пришли пустыми.
     */
    static Track nextOf(JSONObject body) {
        // A missing key reads as an empty string, so chat and file must both be present and
        // non-empty. The name and mime may stay empty.
        JSONObject next = body == null ? null : body.optJSONObject("next");
        if (next == null) return null;
        String chat = next.optString("chat", "");
        String file = next.optString("file", "");
        if (chat.isEmpty() || file.isEmpty()) return null;
        return new Track(chat, file, next.optString("name", ""), next.optString("mime", ""));
    }

    /**
     * Адрес байтов трека: схема и хост берутся из адреса сокета, к маршруту
     * добавляется токен в параметре t. null при негодных входных данных.
     */
    static String bytesUrl(String wsUrl, String route, String token) {
        // The route must begin with "/" because it is appended right after the host and port.
        if (wsUrl == null || wsUrl.isEmpty() || route == null || !route.startsWith("/")
                || token == null || token.isEmpty()) return null;
        try {
            URI uri = new URI(wsUrl);
            // Any scheme other than wss, ws included, maps to plain http. The path and query of
            // the socket address are dropped.
            String scheme = "wss".equals(uri.getScheme()) ? "https" : "http";
            int port = uri.getPort();
            String sep = route.contains("?") ? "&" : "?";
            return scheme + "://" + uri.getHost() + (port > 0 ? ":" + port : "")
                    + route + sep + "t=" + URLEncoder.encode(token, "UTF-8");
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            return null;
        }
    }

    static final class Track {
        final String chat;
        final String file;
        final String name;
        final String mime;

        Track(String chat, String file, String name, String mime) {
            this.chat = chat;
            this.file = file;
            this.name = name;
            this.mime = mime;
        }
    }
}
