package com.garvora.chat;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Приёмник звука звонка: локальный сокет {@code localabstract:rek.media},
 * к которому подключается узел. Подключения обслуживаются по одному.
 */
final class RekCallAudioServer {

    private static final String TAG = "RekCallAudio";

    static final String SOCKET_NAME = "rek.media";
    /** адрес сокета в абстрактном пространстве имён */
    static final String NODE_ARG = "@" + SOCKET_NAME;

    private final RekAudioSeam.Devices devices;
    private final AtomicBoolean running = new AtomicBoolean();

    private LocalServerSocket server;
    private Thread acceptor;

    /** Текущий клиент, если он ещё не отвалился. Для погашения при стопе. */
    private volatile LocalSocket served;

    RekCallAudioServer(RekAudioSeam.Devices devices) { this.devices = devices; }

    void start() throws IOException {
        if (!running.compareAndSet(false, true)) return; // уже
        server = new LocalServerSocket(SOCKET_NAME);
        acceptor = new Thread(this::acceptLoop, "rek-audio-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        Log.i(TAG, "приёмник звука поднят на @" + SOCKET_NAME);
    }

    void stop() {
        if (!running.compareAndSet(true, false)) return;
        // Поток может висеть в блокирующем accept. Стучим сами:
        // accept() возвращает, видит running=false и выходит.
        knock();
        closeQuietly(server);
        server = null;
        closeQuietly(served);
        served = null;
        if (acceptor != null) {
            acceptor.interrupt();
            try { acceptor.join(1000); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            acceptor = null;
        }
        Log.i(TAG, "приёмник звука опущен");
    }

    private void knock() {
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress(SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT));
        } catch (IOException ignored) {
            // Никто не слушает — будить некого.
        }
    }

    private void acceptLoop() {
        while (running.get()) {
            LocalServerSocket server = this.server;
            if (server == null) return;
            try {
                LocalSocket client = server.accept();
                if (!running.get()) { closeQuietly(client); return; }
                serve(client);
            } catch (IOException e) {
                if (!running.get()) return;
                Log.w(TAG, "приём подключения не вышел: " + e.getMessage());
                return;
            }
        }
    }

    /** Одно подключение — один вызов. Возвращается после разрыва. */
    private void serve(LocalSocket client) {
        Log.i(TAG, "узел подключился к приёмнику звука");
        served = client;
        Thread pump = null;
        RekAudioSeam opened = null;
        try (LocalSocket socket = client) {
            OutputStream out = socket.getOutputStream();
            DataInputStream in = RekAudioWire.reader(socket.getInputStream());

            RekAudioSeam seam = new RekAudioSeam(devices, out);
            opened = seam;
            seam.hello();

            // Насос записи в своём потоке, чтобы не мешать чтению кадров.
            pump = new Thread(() -> pumpLoop(seam), "rek-audio-capture");
            pump.setDaemon(true);
            pump.start();

            while (!seam.isClosed()) {
                RekAudioWire.Frame frame = RekAudioWire.read(in);
                if (frame == null) break; // узел закрыл
                seam.handle(frame);
            }
        } catch (IOException e) {
            Log.w(TAG, "шов звука кончился: " + e.getMessage());
        } finally {
            // Устройства закрываются при любом конце подключения, и при обрыве чтения тоже.
            if (opened != null) opened.closeAll();
            if (pump != null) pump.interrupt();
            served = null;
            Log.i(TAG, "узел отключился от приёмника звука");
        }
    }

    private void pumpLoop(RekAudioSeam seam) {
        // Буфер на один кадр, переиспользуется.
        short[] buf = new short[RekPcmu.FRAME_SAMPLES];
        while (!seam.isClosed() && !Thread.currentThread().isInterrupted()) {
            long[] feeds = seam.capturingStreams();
            if (feeds.length == 0) {
                // Писать пока нечего. Спим, а не крутим петлю.
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            for (long id : feeds) {
                try {
                    if (!seam.pumpCapture(id, buf)) {
                        // Обход на этом круге прерываем.
                        break;
                    }
                } catch (IOException e) {
                    Log.w(TAG, "кадр не ушёл в шов: " + e.getMessage());
                    return;
                }
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) {}
    }
}
