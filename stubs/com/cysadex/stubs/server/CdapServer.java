// Stand-in for the service provider's CDAP server (provider list, branding poll and branding download), run on this machine.
package com.cysadex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the branding folders in the folder given to it, one folder per service provider id:
 * GET /list answers the JSON array of the ids; GET /poll?id=X answers {"rev": n}, n being the
 * newest modification time of X's files in seconds; GET /branding?id=X answers X's files zipped
 * (branding.txt, unavailable-default.txt, ...). An unknown id gets {"error":"id not found"}, with
 * status 404 for branding. JSON answers are gzip-encoded when the client accepts that.
 */
public class CdapServer implements AutoCloseable {
    private final HttpServer server;
    private final File root;

    /** Port 0 takes any free port; url() tells which. */
    public CdapServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/list", this::list);
        server.createContext("/poll", this::poll);
        server.createContext("/branding", this::branding);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void list(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (String id : ids()) {
            json.append(json.length() > 1 ? ",\"" : "\"").append(id).append('"');
        }
        json(exchange, 200, json.append(']').toString());
    }

    private void poll(HttpExchange exchange) throws IOException {
        File[] files = provider(exchange);
        if (files == null) {
            json(exchange, 200, "{\"error\":\"id not found\"}");
            return;
        }
        long newest = 0;
        for (File file : files) {
            newest = Math.max(newest, file.lastModified());
        }
        json(exchange, 200, "{\"rev\":" + newest / 1000 + "}");
    }

    private void branding(HttpExchange exchange) throws IOException {
        File[] files = provider(exchange);
        if (files == null) {
            json(exchange, 404, "{\"error\":\"id not found\"}");
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, zip.size());
        try (OutputStream out = exchange.getResponseBody()) {
            zip.writeTo(out);
        }
    }

    /** The files of the provider named by the "id" query parameter, or null for an unknown id. */
    private File[] provider(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
        return Arrays.asList(ids()).contains(id) ? new File(root, id).listFiles(File::isFile) : null;
    }

    private String[] ids() {
        String[] ids = root.list((dir, name) -> new File(dir, name).isDirectory());
        Arrays.sort(ids);
        return ids;
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (encoding == null || !encoding.contains("gzip")) {
            CommPortalServer.reply(exchange, status, body);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        exchange.sendResponseHeaders(status, 0);
        try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
            out.write(body.getBytes("UTF-8"));
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
