package com.garvora.chat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Встроенный узел Rek. Узел запускается на устройстве и отдаёт окну адрес
 * своего фасада WebSocket.
 *
 * Бинарь лежит в jniLibs под именем *.so — Android ставит его в
 * nativeLibraryDir, и Process запускает именно файл оттуда.
 *
 * Отсутствие бинаря в сборке — не ошибка, а заявленное поведение
 * («узел этой сборки не входит»): просто не лезем.
 */
public class RekNodeProcess {

    private static final String TAG = "RekNode";
    /**
     * The .so suffix is what gets the executable installed into nativeLibraryDir; renaming it
     * without that suffix means it is never unpacked and start() always reports NO_BINARY.
     */
    private static final String BINARY = "librek-noded.so";
    private static final String DATA_DIR = "node";

    public static final String STARTING = "starting";
    public static final String NO_BINARY = "no-binary";
    public static final String CRASHED = "crashed";

    /**
     * Both fields are volatile because endpoint() and reason() read them without taking the lock.
     */
    private volatile String endpoint;
    private volatile String reason = STARTING;

    /**
     * Номер запуска: растёт с каждым start(). По нему поток журнала узнаёт,
     * относится ли он ещё к текущему процессу, и отказ давно умершего
     * процесса не задевает новый.
     */
    private long generation;

    /**
     * process, channel, lastFacts and the network fields are touched only under this object's
     * lock.
     */
    private Process process;
    private volatile String startedSite;
    private OutputStream channel;
    private String lastFacts;
    private ConnectivityManager networkManager;
    private ConnectivityManager.NetworkCallback networkWatch;

    /** Маркер строки с фактами сетевых интерфейсов, которую узел читает из stdin. */
    static final String IFACES_MARKER = "REK-IFACES";

    /** Строка узла с адресом его фасада WebSocket на loopback. */
    static final Pattern FACADE = Pattern.compile(
            "\\bREK-FACADE ws://(127\\.0\\.0\\.1|localhost):(\\d{1,5})(/\\S*)?\\s*$");

    interface EndpointListener {
        void onEndpoint(String endpoint);
    }

    private volatile EndpointListener endpointListener;

    /**
     * Регистрирует слушателя и тут же отдаёт ему уже принятый адрес, если он
     * есть: окно, открытое позже, всё равно узнает адрес.
     */
    void onEndpoint(EndpointListener listener) {
        // Only one listener is kept; a new registration replaces the previous one.
        endpointListener = listener;
        String e = endpoint;
        if (e != null && listener != null) listener.onEndpoint(e);
    }

    /** Адрес фасада из строки журнала узла или null, если строка не о нём. */
    static String facadeFromLine(String line) {
        if (line == null) return null;
        Matcher m = FACADE.matcher(line);
        if (!m.find()) return null;
        int port;
        try {
            // The pattern allows at most five digits, so parseInt cannot overflow.
            port = Integer.parseInt(m.group(2));
        } catch (NumberFormatException e) {
            return null;
        }
        // Zero and five-digit values above the port range are rejected. For example, 70000 matches
        // the pattern but is refused here.
        if (port <= 0 || port > 65535) return null;
        String path = m.group(3) == null ? "" : m.group(3);
        return "ws://" + m.group(1) + ":" + port + path;
    }

    /**
     * Запоминает адрес, если он пришёл от текущего поколения и адреса ещё нет,
     * и сообщает его слушателю под тем же локом.
     */
    synchronized boolean rememberEndpoint(long owner, String e) {
        // The first facade line of the current generation wins. Later lines, and lines from an
        // older generation, are ignored.
        if (e == null || owner != generation || endpoint != null) return false;
        endpoint = e;
        EndpointListener l = endpointListener;
        // The listener runs on the log thread while this object's lock is held, so it must not
        // wait on anything that needs the lock.
        if (l != null) l.onEndpoint(e);
        return true;
    }

    /** Номер текущего запуска. */
    synchronized long generation() { return generation; }

    static List<String> arguments(String binary, String dataDir, String site, String dns) {
        List<String> argv = new ArrayList<>();
        argv.add(binary);
        argv.add("-data");
        argv.add(dataDir);
        argv.add("-listen");
        // Port 0 lets the system pick a free port. The real port is learned only from the
        // REK-FACADE line.
        argv.add("127.0.0.1:0");
        // Empty or null site and dns leave their flags out entirely.
        if (site != null && !site.isEmpty()) { argv.add("-site"); argv.add(site); }
        if (dns != null && !dns.isEmpty()) { argv.add("-dns"); argv.add(dns); }
        argv.add("-shell-stdin");
        argv.add("-media-socket");
        argv.add("@rek.media");
        argv.add("-client");
        argv.add("android");
        return argv;
    }

    /** Один факт сканера: интерфейс и его обвязка. */
    static final class IfaceFacts {
        final int index;
        final String name;
        final int mtu;
        final List<String> flags;
        final List<String> addrs;
        IfaceFacts(int index, String name, int mtu, List<String> flags, List<String> addrs) {
            this.index = index; this.name = name; this.mtu = mtu;
            this.flags = flags; this.addrs = addrs;
        }
    }

    /** Интерфейсы устройства, как их видит Java через NetworkInterface. */
    static List<IfaceFacts> systemFacts() {
        List<IfaceFacts> out = new ArrayList<>();
        Enumeration<NetworkInterface> nets;
        try {
            nets = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            Log.e(TAG, "интерфейсы не перечислились", e);
            return out;
        }
        if (nets == null) return out;
        // An interface that fails to answer is skipped; the rest are still reported.
        for (NetworkInterface nif : Collections.list(nets)) {
            try {
                List<String> addrs = new ArrayList<>();
                boolean broadcast = false;
                for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                    // The broadcast flag is set if any address on the interface has a broadcast
                    // address.
                    if (ia.getBroadcast() != null) broadcast = true;
                    String a = cidr(ia.getAddress(), ia.getNetworkPrefixLength());
                    if (a != null) addrs.add(a);
                }
                out.add(new IfaceFacts(
                        nif.getIndex(),
                        nif.getName(),
                        Math.max(nif.getMTU(), 0),
                        flagsOf(nif.isUp(), nif.isLoopback(), nif.isPointToPoint(),
                                nif.supportsMulticast(), broadcast),
                        addrs));
            } catch (SocketException e) {
                Log.i(TAG, "интерфейс " + nif.getName() + " не опрошен: " + e);
            }
        }
        return out;
    }

    /** Адрес в виде CIDR; без адреса или префикса — null. */
    static String cidr(InetAddress a, int prefix) {
        // Addresses with no usable prefix length are dropped rather than sent without one.
        if (a == null || prefix <= 0) return null;
        String host = a.getHostAddress();
        if (host == null) return null;
        int zone = host.indexOf('%'); /* fe80::1%wlan0 — суффикс зоны узлу не нужен */
        if (zone >= 0) host = host.substring(0, zone);
        return host + "/" + prefix;
    }

    /** Флаги — ядерные имена строчными. */
    static List<String> flagsOf(boolean up, boolean loopback, boolean pp, boolean mc, boolean bc) {
        List<String> f = new ArrayList<>();
        // The order is fixed, so the same state always yields the same facts line and worthTelling
        // can compare strings.
        if (up) f.add("up");
        if (bc) f.add("broadcast");
        if (loopback) f.add("loopback");
        if (pp) f.add("pointtopoint");
        if (mc) f.add("multicast");
        return f;
    }

    /** Строка для узла: интерфейсы и системные DNS одним строковым JSON после маркера. */
    static String factsLine(List<IfaceFacts> facts, List<String> dns) {
        StringBuilder j = new StringBuilder();
        j.append(IFACES_MARKER).append(" {\"interfaces\":[");
        for (int i = 0; i < facts.size(); i++) {
            IfaceFacts f = facts.get(i);
            if (i > 0) j.append(',');
            j.append("{\"index\":").append(f.index)
                    .append(",\"name\":").append(quoted(f.name));
            // When mtu is 0 the key is left out rather than sent as zero.
            if (f.mtu > 0) j.append(",\"mtu\":").append(f.mtu);
            j.append(",\"flags\":[");
            for (int k = 0; k < f.flags.size(); k++) {
                if (k > 0) j.append(',');
                j.append(quoted(f.flags.get(k)));
            }
            j.append("],\"addrs\":[");
            for (int k = 0; k < f.addrs.size(); k++) {
                if (k > 0) j.append(',');
                j.append(quoted(f.addrs.get(k)));
            }
            j.append("]}");
        }
        j.append(']');
        // The dns key appears only when at least one server is known.
        if (dns != null && !dns.isEmpty()) {
            j.append(",\"dns\":[");
            for (int i = 0; i < dns.size(); i++) {
                if (i > 0) j.append(',');
                j.append(quoted(dns.get(i)));
            }
            j.append(']');
        }
        return j.append('}').toString();
    }

    /** JSON-строка: обязательные эскейпы плюс всё, что ниже пробела. */
    private static String quoted(String s) {
        StringBuilder q = new StringBuilder();
        q.append('"');
        // s must not be null. Everything at or above a space, including non-ASCII, passes through
        // unchanged and is encoded as UTF-8 by tell.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': q.append("\\\\"); break;
                case '"': q.append("\\\""); break;
                case '\n': q.append("\\n"); break;
                case '\r': q.append("\\r"); break;
                case '\t': q.append("\\t"); break;
                default:
                    if (c < ' ') q.append(String.format("\\u%04x", (int) c));
                    else q.append(c);
            }
        }
        return q.append('"').toString();
    }

    /** Системные DNS активной сети. */
    static List<String> dnsServers(ConnectivityManager manager) {
        List<String> out = new ArrayList<>();
        if (manager == null) return out;
        Network active = manager.getActiveNetwork();
        // With no active network, or no link properties for it, the result is an empty list, not
        // an error.
        if (active == null) return out;
        LinkProperties props = manager.getLinkProperties(active);
        if (props == null) return out;
        for (InetAddress a : props.getDnsServers()) {
            out.add(a.getHostAddress());
        }
        return out;
    }

    /** Элементы через запятую — так узел принимает список в аргументе. */
    static String joined(List<String> items) {
        StringBuilder out = new StringBuilder();
        for (String item : items) {
            if (out.length() > 0) out.append(',');
            out.append(item);
        }
        return out.toString();
    }

    /** Адрес фасада или null, пока узел не сказал, где его слушает. */
    public String endpoint() { return endpoint; }

    public String reason() { return reason; }

    public synchronized boolean running() { return process != null && process.isAlive(); }

    /**
     * Живой узел перезапускается только тогда, когда он поднят без сайта, а
     * теперь сайт запрошен: иначе узел так и не узнает о нём.
     */
    static boolean needsRestartForSite(String currentSite, String requestedSite) {
        // For example, ("", "x") restarts, while ("a", "b") and ("a", "") do not. A running node
        // with a site never switches to another site.
        if (requestedSite == null || requestedSite.isEmpty()) return false;
        return currentSite == null || currentSite.isEmpty();
    }

    public synchronized void start(Context context, String site) {
        if (running()) {
            if (!needsRestartForSite(startedSite, site)) return;
            Log.i(TAG, "узел поднят без сайта — перезапуск, чтобы он узнал релей: " + site);
            // stop() leaves reason at CRASHED; it is set back to STARTING only once the new
            // process has started.
            stop();
        }

        File binary = new File(context.getApplicationInfo().nativeLibraryDir, BINARY);
        if (!binary.exists()) {
            /* Заявленное отсутствие функции, а не поломка. */
            reason = NO_BINARY;
            Log.i(TAG, "узла нет в сборке: " + binary.getAbsolutePath());
            return;
        }

        File dataDir = new File(context.getFilesDir(), DATA_DIR);
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            reason = CRASHED;
            Log.e(TAG, "каталог данных не создан: " + dataDir);
            return;
        }

        // networkManager must be set before tellNetwork below, which reads DNS servers through it.
        networkManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String dns = joined(dnsServers(networkManager));

        try {
            ProcessBuilder pb = new ProcessBuilder(
                    arguments(binary.getAbsolutePath(), dataDir.getAbsolutePath(), site, dns));
            // stderr is merged into stdout so that the single log thread drains both streams.
            pb.redirectErrorStream(true);
            process = pb.start();
            // startedSite is recorded only after the process has actually started.
            startedSite = site;
            reason = STARTING;
            // The generation is bumped before the reader starts, so every line it reads belongs to
            // the new process. If pb.start throws, the generation does not change.
            watch(process, nextGeneration(), RekNodeLogMirror.on(context));
            /* stdin узла — канал для строк с фактами сети. */
            channel = process.getOutputStream();
            // A fresh process has been told nothing, whatever its predecessor was: a crash never
            // passes through stop(), so lastFacts is cleared here too.
            lastFacts = null;
            // channel must already be assigned; otherwise tell fails and the first facts line is
            // never sent.
            tellNetwork();
            // This does nothing if a callback is still registered; stop() is what clears it.
            watchNetwork(networkManager);
        } catch (IOException e) {
            reason = CRASHED;
            Log.e(TAG, "узел не запустился", e);
        }
    }

    /**
     * Отдаёт узлу строку через его stdin. Вернёт false, когда канала нет или
     * процесс не принял строку.
     */
    private synchronized boolean tell(String line) {
        OutputStream c = channel;
        if (c == null) return false;
        try {
            // The trailing newline ends the record for the node. The quoting in factsLine
            // guarantees that no other newline appears in it.
            c.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            c.flush();
            return true;
        } catch (IOException e) {
            /* Узел умер или закрыл вход. Watcher сам доложит об этом в журнал. */
            Log.i(TAG, "приватный канал закрыт: " + e);
            return false;
        }
    }

    /** Собирает факты сети и отдаёт их узлу, если строка правда изменилась. */
    private synchronized void tellNetwork() {
        List<IfaceFacts> facts = systemFacts();
        List<String> dns = dnsServers(networkManager);
        String line = factsLine(facts, dns);
        // lastFacts advances only after a successful write, so a failed write is retried on the
        // next network change.
        if (!worthTelling(lastFacts, line)) return;
        if (!tell(line)) return;
        lastFacts = line;
        Log.i(TAG, "узлу названы интерфейсы: " + facts.size() + ", серверы имён: " + dns.size());
    }

    /** Слать стоит только строку, отличную от уже отданной. */
    static boolean worthTelling(String previous, String next) {
        // previous is null on the first call, so the first line is always sent. next must not be
        // null.
        return !next.equals(previous);
    }

    /** Подписывается на смену сети по умолчанию и при каждой смене заново отдаёт факты. */
    private void watchNetwork(ConnectivityManager manager) {
        if (manager == null || networkWatch != null) return;
        ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
            // These callbacks arrive on a ConnectivityManager thread. tellNetwork is synchronized,
            // so they serialise with start and stop.
            @Override public void onAvailable(Network network) { tellNetwork(); }
            @Override public void onLost(Network network) { tellNetwork(); }
            @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
                tellNetwork();
            }
        };
        try {
            manager.registerDefaultNetworkCallback(cb);
            networkWatch = cb;
            networkManager = manager;
        } catch (RuntimeException e) {
            Log.e(TAG, "присмотр за сетью не завёлся", e);
        }
    }

    public synchronized void stop() {
        if (networkWatch != null && networkManager != null) {
            try { networkManager.unregisterNetworkCallback(networkWatch); }
            catch (RuntimeException e) { Log.i(TAG, "присмотр за сетью уже снят: " + e); }
            networkWatch = null;
            networkManager = null;
        }
        // This is cleared so that the next start sends the full facts even if nothing changed.
        lastFacts = null;
        if (channel != null) {
            // stdin is closed before the process is destroyed.
            try { channel.close(); }
            catch (IOException e) { Log.i(TAG, "приватный канал уже закрыт: " + e); }
            channel = null;
        }
        if (process != null) {
            // destroy does not wait for the process. Its log thread may finish after the next
            // start, and the generation check handles that case.
            process.destroy();
            process = null;
        }
        endpoint = null;
        startedSite = null;
        reason = CRASHED;
    }

    /**
     * stdout/stderr нельзя не дочитывать: без этого переполнится pipe-буфер
     * и узел сам повиснет. Строки уходят в логкет, если включено зеркало журнала.
     */
    private void watch(Process started, long owner, boolean logMirror) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (logMirror) Log.i(TAG, line);
                    // This runs for every line, but only a line that matches FACADE can set the
                    // endpoint.
                    rememberEndpoint(owner, facadeFromLine(line));
                }
            } catch (IOException e) {
                Log.e(TAG, "журнал узла оборвался", e);
            } finally {
                // This runs on a normal end of stream and on a read error alike.
                if (forgetEndpoint(owner)) {
                    Log.i(TAG, "процесс узла кончился");
                } else {
                    /* Прежний процесс умирает позже пересоздания. Он не
                     * должен стереть адрес свежего, уже живого узла. */
                    Log.i(TAG, "журнал прежнего процесса закрыт — живой узел не трогаем");
                }
            }
        }, "rek-node-log");
        // As a daemon, the reader never keeps the VM alive on its own.
        t.setDaemon(true);
        t.start();
    }

    synchronized long nextGeneration() {
        /* Сбрасываем адрес прежнего поколения в том же отрезке, где растим
         * номер, чтобы адрес старого процесса не пережил перезапуск. */
        endpoint = null;
        // generation starts at 0, so the first start owns generation 1.
        return ++generation;
    }

    /**
     * Грохнул ли тот процесс, чей журнал сейчас закрылся? Спрашиваем не «живы
     * ли мы сейчас» — так можно случайно разорвать соединение ровно того
     * свежего узла, который уже поднялся и теперь и есть {@code running()}. Если
     * поколение ушло вперёд, за старый поток отвечать не нам.
     */
    synchronized boolean forgetEndpoint(long owner) {
        if (owner != generation) return false;
        endpoint = null;
        reason = CRASHED;
        return true;
    }
}
