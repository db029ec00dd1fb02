/*
 * Stand-in for android.net.LocalServerSocket (a listening socket in Linux's abstract unix-socket
 * namespace), which does nothing under Robolectric. Carried by the JDK's path-based unix sockets:
 * the abstract name maps to one path (see path), which the stand-in node is told as well.
 */
package com.garvora.chat.android;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

@Implements(LocalServerSocket.class)
public class UnixLocalServerSocket {
    private ServerSocketChannel channel;
    private Path path;

    /** The file that stands for an abstract socket name, one folder per JVM. */
    public static Path path(String name) {
        File dir = dir();
        if (dir.mkdirs()) dir.deleteOnExit();
        return new File(dir, name).toPath();
    }

    /** The folder of this JVM's socket files; the stand-in node is told it (-Drek.local.dir). */
    public static File dir() {
        return new File(System.getProperty("java.io.tmpdir"), "rek-local-" + ProcessHandle.current().pid());
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        path = path(name);
        Files.deleteIfExists(path);
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(UnixDomainSocketAddress.of(path));
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((UnixLocalSocket) Shadow.extract(socket)).channel = channel.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        channel.close();
        Files.deleteIfExists(path);
    }
}
