/*
 * A plain stand-in for the WeQ4U server, NOT the real one. The real server queues calls at call
 * centres over telephony and can't be had; this one only speaks the app's link protocol so the
 * app can be run and tested against something: one TCP socket per link on 127.0.0.1, each message
 * a single XML element ended by a NUL character, both ways.
 *
 * Run: java stubs/server/StandInServer.java [port [numbersFile]]   (port defaults to 4576)
 * Numbers file: second argument, else -Dstandin.numbers, else stubs/server/numbers.txt, else
 * numbers.txt (relative to the working directory). It is re-read for every verdict.
 * Standard output: "# ..." notes, "<- xml" for every message received (one a line, line breaks
 * flattened), "-> xml" for every message sent except Ping. Every line typed on standard input is
 * sent as-is to every open link.
 */
package server;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    private static final Pattern TAG = Pattern.compile("^<\\s*([\\w:.-]+)");
    private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*\"([^\"]*)\"");

    private final int requestedPort;
    private volatile String access = "03069990100";
    private volatile String main = "03069990000";
    private volatile Path numbersFile;
    private volatile ServerSocket serverSocket;
    private Thread acceptThread;
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final List<String> received = new ArrayList<>();
    private final Set<Integer> taken = new HashSet<>();
    private final ScheduledExecutorService pinger =
            Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "standin-ping"));

    /** port 0 picks any free port; see getPort() after start(). */
    public StandInServer(int port) {
        requestedPort = port;
        String prop = System.getProperty("standin.numbers");
        Path def = Paths.get("stubs/server/numbers.txt");
        numbersFile = prop != null ? Paths.get(prop) : Files.exists(def) ? def : Paths.get("numbers.txt");
    }

    /** The access number sent in dialnumber and QUICKCHECK responses, and the main number. */
    public void setAccessNumbers(String accessNumber, String mainNumber) {
        access = accessNumber;
        main = mainNumber;
    }

    public void setNumbersFile(Path file) {
        numbersFile = file;
    }

    public synchronized void start() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort));
        serverSocket = ss;
        acceptThread = daemon(this::acceptLoop, "standin-accept");
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int linkCount() {
        return links.size();
    }

    /** Sends xml (plus NUL) to every open link; returns how many links it went to. */
    public int push(String xml) {
        System.out.println("-> " + xml);
        int n = 0;
        for (Link l : links) n += l.send(xml) ? 1 : 0;
        return n;
    }

    /** Closes the server socket and every link and stops the pings. Not restartable. */
    public void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) { /* closing anyway */ }
        for (Link l : links) l.close();
        pinger.shutdownNow();
    }

    /** Every message received so far, in order. */
    public List<String> getReceived() {
        synchronized (received) {
            return List.copyOf(received);
        }
    }

    /**
     * The earliest received message starting with prefix not already returned by waitFor (it may
     * have arrived before the call); waits up to timeoutMs for one, else returns null.
     */
    public String waitFor(String prefix, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (int i = 0; i < received.size(); i++) {
                    if (!taken.contains(i) && received.get(i).startsWith(prefix)) {
                        taken.add(i);
                        return received.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    /** invalid unless 10 or 11 digits starting 01, 02, 03 or 08; notindb unless listed; else valid. */
    public String verdict(String number) {
        if (!number.matches("0[1238]\\d{8,9}")) return "invalid";
        return listedNumbers().contains(number) ? "valid" : "notindb";
    }

    private Set<String> listedNumbers() {
        Set<String> set = new HashSet<>();
        try {
            for (String line : Files.readAllLines(numbersFile, UTF_8)) {
                line = line.replaceAll("\\s", "");
                if (!line.isEmpty() && !line.startsWith("#")) set.add(line);
            }
        } catch (IOException e) {
            System.out.println("# cannot read numbers file " + numbersFile.toAbsolutePath() + ": " + e);
        }
        return set;
    }

    private void acceptLoop() {
        int n = 0;
        while (!serverSocket.isClosed()) {
            try {
                Link l = new Link(serverSocket.accept(), ++n);
                links.add(l);
                daemon(l, "standin-link-" + n).start();
            } catch (IOException e) {
                if (serverSocket.isClosed()) return;
            }
        }
    }

    /** Handles one message; returns false when the link should be closed. */
    private boolean handle(Link link, String msg) {
        System.out.println("<- " + msg.replaceAll("[\r\n]+", " "));
        synchronized (received) {
            received.add(msg);
            received.notifyAll();
        }
        Matcher t = TAG.matcher(msg);
        Map<String, String> a = new HashMap<>();
        for (Matcher m = ATTR.matcher(msg); m.find(); ) a.put(m.group(1), unescape(m.group(2)));
        switch (t.find() ? t.group(1) : "") {
            case "Hello":
                if ("QUICKCHECK".equals(a.get("version"))) {
                    link.reply(response(a.getOrDefault("number", ""), true));
                } else {
                    link.reply(element("dialnumber", "number", access, "main", main));
                    link.startPings();
                }
                return true;
            case "request":
                link.reply(response(a.getOrDefault("number", ""), false));
                return true;
            case "Marco":
                link.reply("<Polo />");
                return false;
            case "Bye":
                return false;
            default:
                return true;
        }
    }

    private String response(String number, boolean withAccess) {
        String v = verdict(number);
        List<String> kv = new ArrayList<>(List.of("status", v));
        if (withAccess) kv.addAll(List.of("number", access, "main", main));
        if (!"valid".equals(v)) kv.addAll(List.of("mobileText", URLEncoder.encode("Call " + number + " direct", UTF_8)));
        return element("response", kv.toArray(new String[0]));
    }

    static String element(String tag, String... namesAndValues) {
        StringBuilder sb = new StringBuilder("<").append(tag);
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            sb.append(' ').append(namesAndValues[i]).append("=\"").append(escape(namesAndValues[i + 1])).append('"');
        }
        return sb.append(" />").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private final class Link implements Runnable {
        private final Socket sock;
        private final int id;
        private final Writer out;
        private final AtomicBoolean closed = new AtomicBoolean();
        private volatile ScheduledFuture<?> ping;

        Link(Socket sock, int id) throws IOException {
            this.sock = sock;
            this.id = id;
            out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), UTF_8));
            System.out.println("# link " + id + " open from " + sock.getRemoteSocketAddress());
        }

        public void run() {
            try (Reader in = new InputStreamReader(new BufferedInputStream(sock.getInputStream()), UTF_8)) {
                StringBuilder sb = new StringBuilder();
                for (int c; (c = in.read()) != -1; ) {
                    if (c != 0) {
                        sb.append((char) c);
                        continue;
                    }
                    String msg = sb.toString().trim();
                    sb.setLength(0);
                    if (!msg.isEmpty() && !handle(this, msg)) break;
                }
            } catch (IOException e) {
                // the app dropped the link
            } finally {
                close();
            }
        }

        void reply(String xml) {
            System.out.println("-> " + xml);
            send(xml);
        }

        synchronized boolean send(String xml) {
            try {
                out.write(xml + "\0");
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void startPings() {
            try {
                if (ping == null) ping = pinger.scheduleAtFixedRate(() -> send("<Ping />"), 5, 5, TimeUnit.SECONDS);
            } catch (RejectedExecutionException e) { /* stopped */ }
        }

        void close() {
            if (!closed.compareAndSet(false, true)) return;
            if (ping != null) ping.cancel(false);
            links.remove(this);
            try {
                sock.close();
            } catch (IOException e) { /* already gone */ }
            System.out.println("# link " + id + " closed");
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 4576);
        if (args.length > 1) s.setNumbersFile(Paths.get(args[1]));
        s.start();
        System.out.println("# StandInServer (stand-in, not the WeQ4U server) listening on 127.0.0.1:" + s.getPort()
                + ", numbers from " + s.numbersFile.toAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) s.push(line.trim());
        }
        s.acceptThread.join(); // standard input ended (e.g. run with &): keep serving until killed
    }
}
