// Stand-in for the service provider's CommPortal server (sign-in and service-indication data), run on this machine.
package com.cysadex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the accounts and service-indication objects given to it:
 * POST /login (form fields number, password) answers {"number","displayName"} or 403;
 * GET /line/{number}/si/{name} answers the JSON object stored for that line, or 404.
 */
public class CommPortalServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> serviceIndications = new ConcurrentHashMap<>();

    /** Port 0 takes any free port; url() tells which. */
    public CommPortalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/login", this::login);
        server.createContext("/line/", this::serviceIndication);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addAccount(String number, String password, String displayName) {
        accounts.put(number, new String[] {password, displayName});
    }

    public void putServiceIndication(String number, String siName, String json) {
        serviceIndications.put(number + "/si/" + siName, json);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String number = form.get("number");
        String[] account = number == null ? null : accounts.get(number);
        if (!"POST".equals(exchange.getRequestMethod()) || account == null
                || !account[0].equals(form.get("password"))) {
            reply(exchange, 403, "{\"error\":\"bad credentials\"}");
            return;
        }
        reply(exchange, 200, "{\"number\":\"" + number + "\",\"displayName\":\"" + account[1] + "\"}");
    }

    private void serviceIndication(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring("/line/".length());
        String json = serviceIndications.get(key);
        reply(exchange, json == null ? 404 : 200, json == null ? "{}" : json);
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
