package com.garvora.chat;

/**
 * Выбор маршрута звука: динамик только при настоящем звонке, без проводной
 * гарнитуры и по запросу; иначе маршрут системы.
 */
final class RekSpeakerRoute {
    enum Route {
        SYSTEM,
        SPEAKER
    }

    private RekSpeakerRoute() {
    }

    static Route choose(boolean realRinging, boolean wiredConnected, boolean speakerRequested) {
        // Outside real ringing, the system route applies whatever is requested.
        if (!realRinging) return Route.SYSTEM;
        // A wired headset wins over a speaker request.
        if (wiredConnected) return Route.SYSTEM;
        return speakerRequested ? Route.SPEAKER : Route.SYSTEM;
    }
}
