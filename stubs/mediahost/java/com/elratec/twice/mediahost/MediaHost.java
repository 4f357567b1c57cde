/*
 * Media host stand-in: replaces the remote podcast and radio hosts the app talks to.
 * A small local HTTP server (127.0.0.1, port 8765 unless told otherwise) serving:
 *   /feed.xml      podcast RSS feed (application/rss+xml)
 *   /files/<name>  a file of files/ (audio/wav for .wav), Content-Length set
 *   /stream        live stream stand-in (audio/mpeg, icy-name), sends a few seconds of bytes, then closes
 *   /7.html        Shoutcast v1 stats page (text/html)
 *   /page.html     a plain web page (text/html)
 * anything else: 404. Files are read from disk on every request.
 * Run by hand: java com.elratec.twice.mediahost.MediaHost [dir]  (-Dmediahost.port=8765)
 */
package com.elratec.twice.mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MediaHost {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_DIR = "stubs/mediahost/files";
    /** How long /stream keeps sending, in milliseconds. */
    static final long STREAM_MILLIS = 3000;
    /** Bytes per second sent by /stream (about 128 kbit/s). */
    static final int STREAM_RATE = 16000;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dir;

    private MediaHost(HttpServer server, ExecutorService executor, File dir) {
        this.server = server;
        this.executor = executor;
        this.dir = dir;
    }

    /** Starts a host on localhost serving dir; port 0 picks a free port. */
    public static MediaHost start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mediahost");
            t.setDaemon(true);
            return t;
        });
        MediaHost host = new MediaHost(server, executor, dir);
        server.createContext("/", host::handle);
        server.setExecutor(executor);
        server.start();
        return host;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        File dir = new File(args.length > 0 ? args[0] : DEFAULT_DIR);
        MediaHost host = start(Integer.getInteger("mediahost.port", DEFAULT_PORT), dir);
        System.out.println("MediaHost serving " + dir.getAbsolutePath()
                + " on http://localhost:" + host.port() + "/");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                send(ex, 405, "text/plain", "method not allowed".getBytes("UTF-8"));
            } else if (path.equals("/feed.xml")) {
                sendFile(ex, new File(dir, "feed.xml"), "application/rss+xml; charset=UTF-8");
            } else if (path.equals("/7.html") || path.equals("/page.html")) {
                sendFile(ex, new File(dir, path.substring(1)), "text/html; charset=UTF-8");
            } else if (path.startsWith("/files/") && isPlainName(path.substring(7))) {
                String name = path.substring(7);
                sendFile(ex, new File(new File(dir, "files"), name), typeOf(name));
            } else if (path.equals("/stream")) {
                stream(ex);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            }
        } finally {
            ex.close();
        }
    }

    private static boolean isPlainName(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.startsWith(".");
    }

    static String typeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".html")) return "text/html; charset=UTF-8";
        if (n.endsWith(".xml")) return "application/xml";
        return "application/octet-stream";
    }

    private void sendFile(HttpExchange ex, File file, String type) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Live stream stand-in: repeats stream.bin (or files/remote1.wav) for STREAM_MILLIS, then closes. */
    private void stream(HttpExchange ex) throws IOException {
        File src = new File(dir, "stream.bin");
        if (!src.isFile()) src = new File(new File(dir, "files"), "remote1.wav");
        byte[] data = src.isFile() ? Files.readAllBytes(src.toPath()) : new byte[0];
        if (data.length == 0) {
            send(ex, 404, "text/plain", "no stream data".getBytes("UTF-8"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", "Stand-in Radio");
        ex.getResponseHeaders().set("icy-br", "128");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, 0); // chunked, no length: a live stream
        long end = System.currentTimeMillis() + STREAM_MILLIS;
        int chunk = STREAM_RATE / 10;
        int pos = 0;
        try (OutputStream out = ex.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                for (int left = chunk; left > 0; ) {
                    int n = Math.min(left, data.length - pos);
                    out.write(data, pos, n);
                    left -= n;
                    pos = (pos + n) % data.length;
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away: a listener stopping
        }
    }
}
