package com.garvora.chat;

/**
 * Выбор маршрута звука: динамик только при настоящем звонке, без
 * гарнитуры и по запросу; иначе маршрут системы.
 */
final class RekSpeakerRoute {
    enum Route {
        SYSTEM,
        SPEAKER
    }

    private RekSpeakerRoute() {
    }

    static Route choose(boolean inCall, boolean headsetConnected, boolean speakerRequested) {
        // Outside a call, the system route applies whatever is requested.
        if (!inCall) return Route.SYSTEM;
        // A headset wins over a speaker request.
        if (headsetConnected) return Route.SYSTEM;
        return speakerRequested ? Route.SPEAKER : Route.SYSTEM;
    }
}
