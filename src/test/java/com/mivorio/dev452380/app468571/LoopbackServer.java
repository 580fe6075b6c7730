/*
 * Built and started in the constructor, so serve can add paths while it runs. url pairs a path
 * with the bound port, and close stops the server without waiting.
 */
package com.mivorio.dev452380.app468571;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Test helper: an HTTP server on 127.0.0.1 that serves fixed bodies and status codes by path. */
public class LoopbackServer implements AutoCloseable {
    private final HttpServer server;

    public LoopbackServer() throws IOException {
        // Port 0 lets the system choose a free port, so servers opened side by side don't clash;
        // backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    public LoopbackServer serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // response of unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    public LoopbackServer serve(String path, int status, String contentType, String body) {
        return serve(path, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path) {
        // The port is known only after binding, so it is read from the live server address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Zero stops it at once instead of waiting for open exchanges.
        server.stop(0);
    }
}
