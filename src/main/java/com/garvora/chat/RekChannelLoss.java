package com.garvora.chat;

/** Describes how the channel to a node was lost, for the chat. */
final class RekChannelLoss {
    private RekChannelLoss() {}

    /**
     * lostAfterAnswer takes precedence over refused. With neither set, the node is described as
     * leaving before the handshake.
     */
    static String name(boolean refused, boolean lostAfterAnswer, String detail) {
        if (lostAfterAnswer) return "канал с узлом потерян: " + detail;
        if (refused) return "узел отказал рукопожатием: " + detail;
        return "узел ушёл до рукопожатия: " + detail;
    }
}
