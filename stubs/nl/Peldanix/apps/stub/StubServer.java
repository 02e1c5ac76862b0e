/*
 * One HttpServer, run on a cached pool of daemon threads, sends every request through route, which
 * allows only GET and HEAD, picks a handler by path and always closes the exchange afterwards.
 * Files and the feed are read from the folder again on each request, so edits show without a
 * restart. A stream request holds its pool thread in a loop that writes a quarter second of bytes
 * (bitrate*1000/32, so 500 at 16 kbps) every 250 ms while running is true. stop clears that flag
 * and interrupts those threads. Listener counts are shared between the stream threads and the
 * status page under the instance lock.
 */
package nl.Peldanix.apps.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the servers that can't be had here: the host of the remote audio files, the
 * Shoutcast v1 live stream with its status page, and the podcast feed. One small HTTP server on
 * {@code http://localhost:<port>} that serves one folder:
 * <ul>
 * <li>{@code /files/<name>}: a file of the folder (Content-Type from its extension);</li>
 * <li>{@code /feed.xml}: the folder's {@code feed.xml} (RSS 2.0), with every {@code ${server}}
 * replaced by {@code http://localhost:<port>};</li>
 * <li>{@code /stream}: a live stream, the stream file sent over and over at the bitrate until the
 * client hangs up; each open connection counts as a listener;</li>
 * <li>{@code /stream/7.html}: the Shoutcast v1 status page computed from the server's state,
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.</li>
 * </ul>
 * Settings (system properties): {@code stub.port} (8765), {@code stub.streamFile} (jingle.mp3),
 * {@code stub.streamTitle} (the stream file's name without its extension), {@code stub.maxListeners}
 * (32) and {@code stub.bitrate} (16, in kbps).
 * <p>
 * Run: {@code java stubs/nl/Peldanix/apps/stub/StubServer.java src/test/resources/stub [port]}
 */
public class StubServer {

    /** The port the resource arrays name. */
    public static final int DEFAULT_PORT = 8765;

    private final File folder;
    private final int requestedPort;
    private final String streamFile;
    private final String streamTitle;
    private final int maxListeners;
    private final int bitrate;

    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    // Listener counts, guarded by this
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    /**
     * A server for {@code folder} on the port of the {@code stub.port} property (default 8765).
     */
    public StubServer(File folder) {
        this(folder, Integer.getInteger("stub.port", DEFAULT_PORT));
    }

    /**
     * A server for {@code folder} on {@code port} (0 picks a free port, see {@link #getPort()}).
     */
    public StubServer(File folder, int port) {
        this.folder = folder;
        this.requestedPort = port;
        this.streamFile = System.getProperty("stub.streamFile", "jingle.mp3");
        String name = new File(streamFile).getName();
        int dot = name.lastIndexOf('.');
        this.streamTitle = System.getProperty("stub.streamTitle", dot > 0 ? name.substring(0, dot) : name);
        this.maxListeners = Integer.getInteger("stub.maxListeners", 32);
        this.bitrate = Integer.getInteger("stub.bitrate", 16);
    }

    /** Starts serving on localhost. */
    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", requestedPort), 16);
        // Each stream holds its thread, so the pool grows as needed; daemon threads don't keep a test run alive.
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "stub-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                route(exchange);
            }
        });
        running = true;
        server.start();
    }

    /** Stops serving and ends the open streams. */
    public synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The port it listens on (the chosen one when started with port 0). */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** {@code http://localhost:<port>} */
    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    private void route(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                sendText(exchange, 405, "text/plain", "Method not allowed");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                sendFile(exchange, path.substring("/files/".length()));
            }
            else if (path.equals("/feed.xml")) {
                sendFeed(exchange);
            }
            else if (path.equals("/stream/7.html")) {
                sendStatusPage(exchange);
            }
            else if (path.equals("/stream") || path.equals("/stream/")) {
                sendStream(exchange);
            }
            else {
                sendText(exchange, 404, "text/plain", "Not found");
            }
        }
        finally {
            exchange.close();
        }
    }

    /** A file of the folder; names that leave the folder are not found. */
    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(folder, name);
        if (name.isEmpty() || !file.isFile()
                || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private void sendFeed(HttpExchange exchange) throws IOException {
        File file = new File(folder, "feed.xml");
        if (!file.isFile()) {
            sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        String feed = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        sendText(exchange, 200, "application/rss+xml; charset=utf-8", feed.replace("${server}", getBaseUrl()));
    }

    /** The Shoutcast v1 status page; the stream is always up (status 1). */
    private void sendStatusPage(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                    + listenerAddresses.size() + "," + bitrate + "," + streamTitle;
        }
        sendText(exchange, 200, "text/html; charset=utf-8", "<html><body>" + line + "</body></html>");
    }

    /**
     * Sends the stream file over and over, a quarter second of audio at a time, until the client
     * hangs up or the server stops. The connection counts as a listener meanwhile.
     */
    private void sendStream(HttpExchange exchange) throws IOException {
        File file = new File(folder, streamFile);
        if (!file.isFile()) {
            sendText(exchange, 404, "text/plain", "No stream");
            return;
        }
        byte[] audio = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(streamFile));
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.getResponseHeaders().set("icy-name", streamTitle);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }

        // Unlike a real Shoutcast v1 server, the stub ignores an Icy-MetaData request header: it
        // sends no icy-metaint and puts no title metadata into the audio, only the raw file bytes.
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(address);
        }
        try {
            // Length 0: chunked, with no end
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(1, bitrate * 1000 / 8 / 4);
            int offset = 0;
            while (running) {
                int count = Math.min(chunk, audio.length - offset);
                out.write(audio, offset, count);
                out.flush();
                offset = (offset + count) % audio.length;
                Thread.sleep(250);
            }
        }
        catch (IOException e) {
            // The client hung up
        }
        catch (InterruptedException e) {
            // The server stopped
            Thread.currentThread().interrupt();
        }
        finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        }
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        }
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        if (lower.endsWith(".xml")) {
            return "application/xml; charset=utf-8";
        }
        if (lower.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (lower.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        }
        return "application/octet-stream";
    }

    /**
     * {@code StubServer <folder> [port]}: serves the folder until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".");
        if (!folder.isDirectory()) {
            System.err.println("Usage: StubServer <folder> [port]   (no folder " + folder + ")");
            System.exit(2);
        }
        final StubServer stub = args.length > 1
                ? new StubServer(folder, Integer.parseInt(args[1]))
                : new StubServer(folder);
        stub.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                stub.stop();
            }
        });
        System.out.println("Serving " + folder.getAbsolutePath() + " on " + stub.getBaseUrl()
                + " (/files/, /feed.xml, /stream, /stream/7.html)");
    }
}
