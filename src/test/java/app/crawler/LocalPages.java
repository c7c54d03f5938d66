/*
 * A test HTTP server on the loopback address that serves registered byte bodies by path and
 * records each request's Cookie header under its path. page registers a body, html wraps a string
 * as UTF-8 HTML, and url builds an absolute address with the port the server took. offMain runs
 * work on a new thread and waits for it to end.
 */
package app.crawler;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves fixed pages from 127.0.0.1 for the parser tests and keeps the Cookie header of each request. */
public class LocalPages implements AutoCloseable {
    public final HttpServer server;
    public final Map<String, String> cookies = new ConcurrentHashMap<>();

    public LocalPages() throws IOException {
        // Port 0 lets the system pick a free port, and url reads the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    public LocalPages page(String path, String type, byte[] body) {
        // HttpServer matches contexts by longest prefix, so an unregistered subpath is answered
        // with this body. Registering the same path twice throws.
        server.createContext(path, ex -> {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            // A later request to the same path replaces the stored cookie.
            if (cookie != null) cookies.put(ex.getRequestURI().getPath(), cookie);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        return this;
    }

    public LocalPages html(String path, String html) {
        return page(path, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Tasks started off the main thread run through and call their listener on that thread. */
    public static void offMain(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }
}
