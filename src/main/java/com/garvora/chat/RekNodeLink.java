package com.garvora.chat;

import android.os.Messenger;

/**
 * Messenger привязанной службы узла ({@link RekNodeService}); {@code null},
 * пока привязки нет.
 */
final class RekNodeLink {

    /**
     * volatile, so a Messenger set on one thread is seen by readers on other threads.
     */
    private static volatile Messenger service;

    private RekNodeLink() {}

    static void set(Messenger m) {
        service = m;
    }

    static Messenger service() {
        return service;
    }
}
