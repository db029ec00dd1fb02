package com.garvora.chat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** A short client id: the first 8 bytes of the SHA-256 of a stable key, in hex. */
final class RekClientName {
    private static final int BYTES = 8;

    private RekClientName() {}

    /**
     * A null stableKey throws.
     */
    static String idOf(String stableKey) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(stableKey.getBytes(StandardCharsets.UTF_8));
        // 8 bytes give 16 lowercase hex digits.
        StringBuilder id = new StringBuilder(BYTES * 2);
        for (int i = 0; i < BYTES; i++) {
            // The mask drops the sign extension of a negative byte. For example, 0xA7 is -89, -89
            // >> 4 is -6, and -6 & 0xF is 0xA.
            id.append(Character.forDigit((hash[i] >> 4) & 0xF, 16));
            id.append(Character.forDigit(hash[i] & 0xF, 16));
        }
        return id.toString();
    }
}
