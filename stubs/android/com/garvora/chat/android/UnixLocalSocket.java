/*
 * Stand-in for android.net.LocalSocket (a unix-socket connection), which does nothing under
 * Robolectric. Carried by a JDK unix SocketChannel; an abstract name is the path that
 * UnixLocalServerSocket.path gives for it.
 */
package com.garvora.chat.android;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

@Implements(LocalSocket.class)
public class UnixLocalSocket {
    SocketChannel channel;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void connect(LocalSocketAddress address) throws IOException {
        Path path = address.getNamespace() == LocalSocketAddress.Namespace.FILESYSTEM
                ? Path.of(address.getName()) : UnixLocalServerSocket.path(address.getName());
        channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        channel.connect(UnixDomainSocketAddress.of(path));
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        SocketChannel in = connected();
        return new InputStream() {
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : in.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        SocketChannel out = connected();
        return new OutputStream() {
            @Override public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) out.write(buffer);
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
    }

    private SocketChannel connected() throws IOException {
        if (channel == null) throw new IOException("socket not connected");
        return channel;
    }
}
