/*
 * A small HTTP server of the tests' own on 127.0.0.1: each path answers what the test gave it,
 * and every request is recorded.
 */
package com.zenmerix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AutoCloseable lets a test hold the server in try-with-resources, so the server is stopped on
 * every exit.
 */
final class TestServer implements AutoCloseable {

    /** One recorded request. */
    static final class Hit {
        final String method, uri, body;
        final Map<String, List<String>> headers;

        Hit(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            headers = exchange.getRequestHeaders();
            this.body = body;
        }
    }

    /** One answer: status, content type, body and extra headers as name, value pairs. */
    static final class Reply {
        final int status;
        final String type, body;
        final String[] headers;

        Reply(int status, String type, String body, String... headers) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.headers = headers;
        }
    }

    private final HttpServer server;
    /**
     * The handler runs on the server's own thread while the test thread fills this map, hence the
     * concurrent maps.
     */
    final Map<String, Reply> replies = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets the test iterate or stream the hits while the server thread is still
     * appending.
     */
    final List<Hit> hits = new CopyOnWriteArrayList<>();

    TestServer() throws IOException {
        // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /**
     * Reads the port the server actually bound, which is known only after create.
     */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The match is on the full URI, query included. For example, prefix "/api" counts both
     * "/api/items?x=1" and "/apiv2".
     */
    long count(String method, String pathPrefix) {
        return hits.stream().filter(h -> h.method.equals(method) && h.uri.startsWith(pathPrefix)).count();
    }

    private void answer(HttpExchange exchange) throws IOException {
        // The body is read fully before recording, so a bodiless GET is stored as "".
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        hits.add(new Hit(exchange, body));
        // The lookup uses the path alone, so "/a?b=1" gets the reply registered for "/a". An
        // unknown path gets an empty 404.
        Reply reply = replies.get(exchange.getRequestURI().getPath());
        if (reply == null) reply = new Reply(404, "text/plain", "");
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", reply.type);
        // Headers are taken in pairs. A trailing name without a value is skipped: with 3 entries,
        // i=2 fails 3<3.
        for (int i = 0; i + 1 < reply.headers.length; i += 2) {
            exchange.getResponseHeaders().add(reply.headers[i], reply.headers[i + 1]);
        }
        // -1 tells HttpServer there is no body, whereas 0 would select chunked encoding.
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
