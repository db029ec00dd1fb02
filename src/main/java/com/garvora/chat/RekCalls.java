package com.garvora.chat;

/** Shared holder for the call registry and screen, reachable from
 *  {@link RekConnectionService}, which the system starts on its own. */
final class RekCalls {
    /**
     * Both fields are guarded by the class lock. Readers get null until attach or attachScreen has
     * run.
     */
    private static RekCallRegistry registry;
    private static RekCallScreen screen;

    private RekCalls() {}

    static synchronized void attach(RekCallRegistry r) { registry = r; }
    static synchronized void attachScreen(RekCallScreen s) { screen = s; }
    static synchronized RekCallScreen screen() { return screen; }
    static synchronized RekCallRegistry registry() { return registry; }
}
