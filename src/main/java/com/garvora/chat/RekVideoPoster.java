package com.garvora.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * Обложка для видео: на входе — ссылка на файл плюс точка во времени,
 * на выходе — JPEG кадра этой точки через LibVLC или причина отказа.
 */
final class RekVideoPoster {

    /** Столько ждём разбор носителя или кадр — потом сдаёмся. */
    static final long WAIT_MS = 12_000;

    /** Маркер пути Capacitor в ссылке на локальный файл. */
    static final String CAPACITOR_FILE = "/_capacitor_file_";

    /** Точка съёмки, когда клиент её не задал и длина неизвестна; и её предел. */
    static final long DEFAULT_AT_MS = 1_000;

    /** Доля длины ролика для точки съёмки, когда клиент её не задал. */
    static final long AT_FRACTION = 10;

    private RekVideoPoster() {
    }

    /**
     * Куда бить. Явную точку клиента берём, но не дальше 200 мс до конца
     * ролика. Иначе — десятая доля длины, не дальше первой секунды.
     */
    static long frameAt(long durationMs, long requestedMs) {
        if (requestedMs > 0) {
            // Example: a request of 5000 on a 3000 ms clip gives 2800. A clip under 200 ms gives
            // 0, and then no start time is set.
            return durationMs > 0 ? Math.min(requestedMs, Math.max(0, durationMs - 200)) : requestedMs;
        }
        if (durationMs <= 0) {
            return DEFAULT_AT_MS;
        }
        // Example: 4000 ms gives 400, while 60000 ms is capped at 1000.
        return Math.min(DEFAULT_AT_MS, durationMs / AT_FRACTION);
    }

    /**
     * Из ссылки Capacitor берёт путь после маркера, без запроса, и
     * раскодирует в нём `%XX`; прочие ссылки отдаёт как есть.
     */
    static String vlcUrl(String href) {
        int cut = href.indexOf(CAPACITOR_FILE);
        if (cut < 0) {
            return href;
        }
        // Example: "/_capacitor_file_/x/a%20b.mp4?v=2" gives "/x/a b.mp4", which take then opens
        // as a local path.
        String rest = href.substring(cut + CAPACITOR_FILE.length());
        int query = rest.indexOf('?');
        return unescape(query >= 0 ? rest.substring(0, query) : rest);
    }

    static String unescape(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                int hi = Character.digit(s.charAt(i + 1), 16);
                int lo = Character.digit(s.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    // Decoded bytes are gathered and only turned into text at the end, so a
                    // multi-byte sequence such as %D0%B0 becomes one character. A '%' without two
                    // hex digits stays as is.
                    bytes.write((hi << 4) + lo);
                    i += 2;
                    continue;
                }
            }
            // Characters that are not escaped are re-encoded to UTF-8 so they sit in the same byte
            // stream as the decoded ones.
            // A character outside the basic plane is its surrogate pair, taken whole.
            String whole = s.substring(i, i + Character.charCount(s.codePointAt(i)));
            byte[] utf8 = whole.getBytes(StandardCharsets.UTF_8);
            bytes.write(utf8, 0, utf8.length);
            i += whole.length() - 1;
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    // коды состояния разбора LibVLC: 1 — пропущен, 2 — отказ, 3 — срок вышел, 4 — готов
    static String parsedStatusName(int code) {
        if (code == 4) {
            return "готов";
        }
        if (code == 2) {
            return "отказ разбора";
        }
        if (code == 3) {
            return "срок разбора вышел";
        }
        if (code == 1) {
            return "разбор пропущен";
        }
        return "состояние " + code;
    }

    /** Итог съёмки для обратки наверх — кадр или причина, а не оба. */
    static final class Shot {
        final String jpegBase64;
        final int width;
        final int height;
        final long durationMs;
        final String why;

        private Shot(String jpegBase64, int width, int height, long durationMs, String why) {
            this.jpegBase64 = jpegBase64;
            this.width = width;
            this.height = height;
            this.durationMs = durationMs;
            this.why = why;
        }

        static Shot taken(String jpegBase64, int width, int height, long durationMs) {
            return new Shot(jpegBase64, width, height, durationMs, null);
        }

        static Shot refused(String why) {
            return new Shot(null, 0, 0, 0, why);
        }

        /**
         * A refused shot always has a null frame, zero sizes and a reason.
         */
        boolean ok() {
            return jpegBase64 != null;
        }
    }

    /**
     * Разбирает носитель, проигрывает его в ImageReader с нужной точки и
     * отдаёт первый пришедший кадр JPEG-ом в Base64. Кадры принимаются на
     * своём HandlerThread.
     */
    static Shot take(Context context, String href, long requestedAtMs) {
        LibVLC libvlc = null;
        Media media = null;
        MediaPlayer player = null;
        HandlerThread frameThread = null;
        ImageReader reader = null;
        try {
            libvlc = new LibVLC(context, options());

            String url = vlcUrl(href);
            if (url.startsWith("/")) {
                // локальный путь
                media = new Media(libvlc, url);
            } else {
                media = new Media(libvlc, Uri.parse(url));
            }

            // разбираем явно, с коллбэком: дорожки и длина нужны ещё до play
            CountDownLatch parsed = new CountDownLatch(1);
            AtomicReference<Integer> status = new AtomicReference<>(null);
            media.setEventListener(event -> {
                // 3 — событие смены состояния разбора
                if (event.type == 3) {
                    status.set(event.getParsedStatus());
                    parsed.countDown();
                }
            });
            if (!media.parseAsync(1, (int) WAIT_MS)) {
                return Shot.refused("разбор носителя не начался: обложку снимать нечем");
            }
            if (!parsed.await(WAIT_MS, TimeUnit.MILLISECONDS)) {
                return Shot.refused("носитель не разобран за " + WAIT_MS + " мс");
            }
            // отцепляемся, чтобы поздний коллбэк не сработал о защёлку,
            // которой больше нет
            media.setEventListener(null);

            Integer parsedStatus = status.get();
            // A null status counts as parsed.
            if (parsedStatus != null && parsedStatus != 4) {
                return Shot.refused("носитель не разобран: " + parsedStatusName(parsedStatus));
            }

            // размеры берём у первой видеодорожки
            int width = 0;
            int height = 0;
            for (int i = 0; i < media.getTrackCount(); i++) {
                IMedia.Track track = media.getTrack(i);
                if (track instanceof IMedia.VideoTrack) {
                    IMedia.VideoTrack video = (IMedia.VideoTrack) track;
                    width = video.width;
                    height = video.height;
                    break;
                }
            }
            // Zero size also covers a media with no video track at all.
            if (width <= 0 || height <= 0) {
                return Shot.refused("в записи нет дорожки кадра: обложки у неё быть не может");
            }
            // The duration may be 0 or less when unknown, and frameAt then falls back to
            // DEFAULT_AT_MS.
            long durationMs = media.getDuration();

            frameThread = new HandlerThread("rek-poster");
            frameThread.start();
            reader = ImageReader.newInstance(width, height, PixelFormat.RGBX_8888, 2);

            AtomicReference<byte[]> jpeg = new AtomicReference<>(null);
            CountDownLatch frame = new CountDownLatch(1);
            reader.setOnImageAvailableListener(source -> {
                // Once a frame is taken, later frames are ignored.
                if (frame.getCount() == 0) {
                    return;
                }
                // acquireLatestImage drops older queued frames, which is why the reader holds 2.
                // Closing the image returns its buffer to the reader.
                try (Image image = source.acquireLatestImage()) {
                    if (image == null) {
                        return;
                    }
                    byte[] encoded = jpegOf(image);
                    // The latch is not released here, so the next frame gets a try until the wait
                    // runs out.
                    if (encoded == null) {
                        Log.w("RekVideo", "обложка: кадр пришёл в неведомом виде, плоскостей "
                                + image.getPlanes().length + ", формат " + image.getFormat());
                        return;
                    }
                    jpeg.set(encoded);
                    frame.countDown();
                } catch (RuntimeException exc) {
                    Log.w("RekVideo", "обложка: кадр не прочитан: " + exc);
                }
            }, new Handler(frameThread.getLooper()));

            player = new MediaPlayer(libvlc);
            player.getVLCVout().setVideoSurface(reader.getSurface(), null);
            player.getVLCVout().attachViews();
            // The window matches the reader's size so VLC renders frames of the size the reader
            // expects.
            player.getVLCVout().setWindowSize(width, height);

            long at = frameAt(durationMs, requestedAtMs);
            if (at > 0) {
                // секунды с точкой: дробь не должна зависеть от локали
                media.addOption(String.format(Locale.ROOT, ":start-time=%.3f", at / 1000.0));
            }

            player.setMedia(media);
            player.play();

            if (!frame.await(WAIT_MS, TimeUnit.MILLISECONDS)) {
                return Shot.refused("кадр не пришёл за " + WAIT_MS + " мс");
            }
            byte[] snap = jpeg.get();
            if (snap == null) {
                return Shot.refused("кадр пришёл пустым");
            }
            return Shot.taken(Base64.encodeToString(snap, Base64.NO_WRAP), width, height, durationMs);
        } catch (InterruptedException exc) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return Shot.refused("съёмка кадра прервана");
        } catch (RuntimeException exc) {
            return Shot.refused("обложка не снята: " + exc);
        } finally {
            if (player != null) {
                // A failure in stop or detach must not stop the release below.
                try {
                    player.stop();
                    player.getVLCVout().detachViews();
                } catch (RuntimeException ignored) {
                }
                player.release();
            }
            if (media != null) {
                media.release();
            }
            // The reader closes only after the player has stopped drawing into its surface.
            if (reader != null) {
                reader.close();
            }
            if (frameThread != null) {
                frameThread.quitSafely();
            }
            // LibVLC is released last because the player and media were created from it.
            if (libvlc != null) {
                libvlc.release();
            }
        }
    }

    /** Переводит первую плоскость кадра в JPEG через Bitmap. */
    private static byte[] jpegOf(Image image) {
        Image.Plane[] planes = image.getPlanes();
        if (planes.length == 0) {
            return null;
        }
        ByteBuffer pixels = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        int width = image.getWidth();
        int height = image.getHeight();
        if (pixelStride <= 0 || rowStride <= 0) {
            return null;
        }
        // строка несёт паддинг до границы stride — на него Bitmap заложить не
        // сумеет, поэтому сначала читаем шире, а потом отрезаем паддинг
        int paddedWidth = width + (rowStride - pixelStride * width) / pixelStride;
        Bitmap padded = Bitmap.createBitmap(paddedWidth, height, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(pixels);
        Bitmap frame = Bitmap.createBitmap(padded, 0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 82, out);
        // createBitmap can hand back the source itself when the crop covers it whole, so recycling
        // both would free it twice.
        if (frame != padded) {
            frame.recycle();
        }
        padded.recycle();
        return out.toByteArray();
    }

    /** Без звука, субтитров и OSD; сетевой кэш и переподключение для http. */
    private static List<String> options() {
        List<String> opts = new ArrayList<>();
        opts.add("--no-audio");
        opts.add("--no-spu");
        opts.add("--no-osd");
        opts.add("--network-caching=3000");
        opts.add("--http-reconnect");
        return opts;
    }
}
