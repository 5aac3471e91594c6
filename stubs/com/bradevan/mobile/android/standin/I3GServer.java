/*
 * Stand-in for the I3G collector and the web application server (WAS) that receives the device
 * reports (the bank's, not reachable here), on 127.0.0.1: every answer carries the client's
 * address as the server sees it in the header RESPONSE_IP (the NAT IP), and the bodies posted to
 * it are kept by path, as the collector and the WAS store them.
 */
package com.bradevan.mobile.android.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PlainHttpServer;

public class I3GServer {
    private final Map<String, List<String>> posts = new ConcurrentHashMap<>();
    private final PlainHttpServer server;

    public I3GServer() throws IOException {
        server = new PlainHttpServer(request -> {
            if (request.body.length > 0) {
                posts.computeIfAbsent(request.path, path -> new CopyOnWriteArrayList<>())
                        .add(new String(request.body, StandardCharsets.UTF_8));
            }
            return PlainHttpServer.response("200 OK", "RESPONSE_IP: " + request.client + "\r\n", new byte[0]);
        });
    }

    /** The bodies posted to a path, in order. */
    public List<String> posts(String path) {
        return posts.getOrDefault(path, List.of());
    }

    public int port() {
        return server.port();
    }

    public void stop() throws IOException {
        server.stop();
    }
}
