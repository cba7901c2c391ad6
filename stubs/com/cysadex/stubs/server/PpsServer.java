// Stand-in for the service provider's PPS provisioning server (the SIP configuration of each user), run on this machine.
package com.cysadex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /pps?user={username} answers the SIP configuration put for that user (a JSON object with
 * domain, registerTimeout, redirectionToDisplay, sendDeclineOnCallRejection), or 404.
 */
public class PpsServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> configs = new ConcurrentHashMap<>();

    /** Port 0 takes any free port; url() tells which. */
    public PpsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pps", this::config);
        server.start();
    }

    /**
     * Starts a server with the configuration of each system property pps.{username}={json}.
     *
     * @return its url(), or null (and no server) when no such property is set
     */
    public static String startFromProperties() throws IOException {
        PpsServer pps = null;
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("pps.")) {
                pps = pps != null ? pps : new PpsServer(0);
                pps.putConfig(name.substring("pps.".length()), System.getProperty(name));
            }
        }
        return pps == null ? null : pps.url();
    }

    /** The setting PPSManager.PREF_PPS_URL takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pps";
    }

    public void putConfig(String user, String json) {
        configs.put(user, json);
    }

    private void config(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String user = query != null && query.startsWith("user=")
                ? URLDecoder.decode(query.substring("user=".length()), "UTF-8") : null;
        String json = user == null ? null : configs.get(user);
        CommPortalServer.reply(exchange, json == null ? 404 : 200, json == null ? "{}" : json);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
