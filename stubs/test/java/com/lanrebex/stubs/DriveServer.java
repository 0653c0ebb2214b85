// Stand-in for Google Drive's server (Drive API v2): a small HTTP server on 127.0.0.1 that answers
// GET /drive/v2/files with the files of one folder as a Drive file list (maxResults and pageToken page
// it; q and orderBy are not applied) and serves each file's bytes at its downloadUrl. A request that
// carries no token, as a bearer header or as access_token in the query, is refused.
package com.lanrebex.stubs;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriveServer implements AutoCloseable {
    private final File folder;
    private final HttpServer server;

    public DriveServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/drive/v2/files", this::list);
        server.createContext("/download/", this::download);
        server.start();
    }

    /** The root URL that DriveService reads from the system property drive.rootUrl. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void list(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        // Any non-empty bearer header or access_token passes here, unlike Drive, which checks that
        // the token is valid.
        if (!authorized(exchange, query)) {
            return;
        }
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int end = Math.min(files.length, start + Integer.parseInt(query.getOrDefault("maxResults", "100")));
        List<com.google.api.services.drive.model.File> items = new ArrayList<>();
        for (File file : Arrays.asList(files).subList(Math.min(start, end), end)) {
            // The id is the file name, URL-encoded, unlike Drive, whose file ids are generated and
            // do not follow the title.
            String id = URLEncoder.encode(file.getName(), "UTF-8");
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            items.add(new com.google.api.services.drive.model.File().setId(id).setTitle(file.getName())
                    .setFileSize(file.length()).setModifiedDate(new DateTime(file.lastModified()))
                    .setMimeType(mimeType == null ? "application/octet-stream" : mimeType)
                    .setDownloadUrl(rootUrl() + "download/" + id + "?e=download"));
        }
        FileList list = new FileList().setKind("drive#fileList").setItems(items);
        if (end < files.length) {
            // The page token is the index of the next file, such as "100" after a first page of
            // 100, unlike Drive, whose page tokens are opaque strings.
            list.setNextPageToken(Integer.toString(end));
        }
        send(exchange, 200, JacksonFactory.getDefaultInstance().toByteArray(list));
    }

    private void download(HttpExchange exchange) throws IOException {
        if (!authorized(exchange, query(exchange))) {
            return;
        }
        String id = exchange.getRequestURI().getRawPath().substring("/download/".length());
        File file = new File(folder, URLDecoder.decode(id, "UTF-8"));
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean authorized(HttpExchange exchange, Map<String, String> query) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if ((header != null && header.startsWith("Bearer ") && header.length() > 7)
                || !query.getOrDefault("access_token", "").isEmpty()) {
            return true;
        }
        send(exchange, 401, "Login Required".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
