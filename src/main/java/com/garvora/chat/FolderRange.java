/*
 * Reads a byte range from a file channel into a caller's array using positional reads, which leave
 * the channel's own position unchanged.
 */
package com.garvora.chat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

final class FolderRange {
    private FolderRange() {}

    /**
     * Read from the channel starting at {@code from} until the buffer is
     * full or a read returns no bytes. Returns the number of bytes read
     * (0..buffer.length).
     */
    static int readFully(FileChannel channel, byte[] buffer, long from) throws IOException {
        ByteBuffer dst = ByteBuffer.wrap(buffer);
        int offset = 0;
        while (offset < buffer.length) {
            int n = channel.read(dst, from + offset);
            // A result shorter than buffer.length means reading stopped early, normally at end of
            // file.
            if (n <= 0) break;
            offset += n;
        }
        return offset;
    }
}
