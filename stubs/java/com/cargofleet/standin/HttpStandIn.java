package com.cargofleet.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in base for the HTTP backends the app calls (not a real backend): an HTTP server on
 * loopback (127.0.0.1, any free port) that records each request and lets the subclass answer it.
 */
public abstract class HttpStandIn implements AutoCloseable {

    /** One request as the app sent it. */
    public static final class Request {
        public final String method;
        /** Path below the base URL, without the leading slash and without the query. */
        public final String path;
        public final String query;
        /** The X-Auth-Token header, else the Authorization header. */
        public final String authToken;
        public final String body;

        Request(String method, String path, String query, String authToken, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.authToken = authToken;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "");
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();

    protected HttpStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::onExchange);
        server.start();
    }

    /** Base URL for the app's Retrofit clients, ending with a slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Answers one request: returns the status and the JSON body to send. */
    protected abstract Answer answer(Request request);

    protected static final class Answer {
        final int status;
        final String body;

        public Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private void onExchange(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String authToken = exchange.getRequestHeaders().getFirst("X-Auth-Token");
            if (authToken == null) {
                authToken = exchange.getRequestHeaders().getFirst("Authorization");
            }
            Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                    authToken, readAll(exchange.getRequestBody()));
            synchronized (this) {
                requests.add(request);
                notifyAll();
            }
            Answer answer = answer(request);
            byte[] body = answer.body != null ? answer.body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer.status, body.length > 0 ? body.length : -1);
            if (body.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Waits up to timeoutMs until at least count requests came in; returns all recorded so far. */
    public synchronized List<Request> awaitRequests(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (requests.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(requests);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
