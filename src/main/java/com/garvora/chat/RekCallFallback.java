package com.garvora.chat;

/**
 * Whether a fallback alert is needed: only when the full-screen notification was not seen
 * and the deadline has passed.
 */
final class RekCallFallback {

    /** How long to wait for the full-screen notification to show, in milliseconds. */
    static final long SHOWN_DEADLINE_MS = 2500L;

    private RekCallFallback() {}

    /**
     * @param fullscreenShown have we positively seen our full-screen notification live?
     * @param deadlinePassed  has the give-up deadline expired without seeing it?
     * @return true when the fallback alert should be shown.
     */
    static boolean needed(boolean fullscreenShown, boolean deadlinePassed) {
        return !fullscreenShown && deadlinePassed;
    }
}
