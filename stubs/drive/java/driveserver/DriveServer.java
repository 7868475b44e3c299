/*
 * A small working replacement of Google's Drive v3 server, which can't be reached here, for the
 * calls that the app's Drive client makes: list (by folder name, or files in a parent; in pages),
 * create a folder, upload (the client's resumable protocol), download and delete. Files are kept in
 * memory, for as long as this object lives, and serves them on 127.0.0.1; stop() and start() again
 * keep them. Not Google's code: written from what the client sends (see shared/DRIVE-FACTS.md).
 */
package driveserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Serves a subset of the Drive v3 REST calls from memory on 127.0.0.1. handle routes each request
 * by its method and path, and search filters a snapshot of files. A resumable upload is held in
 * uploads and received under a "u" id until its last chunk arrives; store then files it under a
 * new "f" id. Unlike Drive, no request is checked for authorization.
 */
public class DriveServer {
    /** A stored file or folder. */
    public static class Entry {
        public String id;
        public String name;
        public String mimeType;
        public List<String> parents = new ArrayList<>();
        public byte[] content = new byte[0];
        public String createdTime;
        public String modifiedTime;
    }

    private final Map<String, Entry> files = Collections.synchronizedMap(new LinkedHashMap<String, Entry>());
    private final Map<String, Entry> uploads = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> received = new HashMap<>();
    private final Gson gson = new Gson();
    private int nextId = 1;
    private int port;
    private HttpServer server;

    /** Starts serving on the given port (0: a free one) and returns the client's root URL. */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        this.port = server.getAddress().getPort();
        return "http://127.0.0.1:" + this.port + "/";
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public int port() {
        return port;
    }

    /** The stored files, by id. */
    public Map<String, Entry> files() {
        synchronized (files) {
            return new LinkedHashMap<>(files);
        }
    }

    /** Puts a file straight into a folder, as another Drive client would. */
    public synchronized Entry put(String name, String parent, byte[] content) {
        Entry entry = new Entry();
        entry.name = name;
        entry.mimeType = "application/vnd.android.package-archive";
        entry.parents.add(parent);
        entry.content = content;
        return store(entry);
    }

    private synchronized Entry store(Entry entry) {
        entry.id = "f" + nextId++;
        entry.createdTime = entry.modifiedTime = Instant.now().toString();
        files.put(entry.id, entry);
        return entry;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.equals("/drive/v3/files")) {
                // Pages of 100 files, Drive's default; nextPageToken, the next page's offset, is
                // sent where more follow and the fields asked for it.
                List<Entry> found = search(query.get("q"));
                int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
                // The pageSize parameter is ignored, so a page always holds up to 100 files,
                // whereas Drive honours a pageSize of up to 1000.
                int to = Math.min(found.size(), from + 100);
                JsonObject list = new JsonObject();
                // Each file always carries every field that json(Entry) builds, and fields only
                // decides whether nextPageToken is sent, while Drive returns just the fields asked
                // for.
                list.add("files", gson.toJsonTree(json(found.subList(from, to))));
                if (to < found.size() && (!query.containsKey("fields") || query.get("fields").contains("nextPageToken"))) {
                    list.addProperty("nextPageToken", String.valueOf(to));
                }
                send(exchange, 200, list.toString());
            } else if (method.equals("POST") && path.equals("/drive/v3/files")) {
                send(exchange, 200, gson.toJson(json(store(metadata(exchange)))));
            } else if (method.equals("POST") && path.equals("/upload/drive/v3/files")) {
                startUpload(exchange);
            } else if (method.equals("PUT") && path.equals("/upload/drive/v3/files")) {
                receiveUpload(exchange, query.get("upload_id"));
            } else if (method.equals("GET") && path.startsWith("/download/drive/v3/files/")) {
                Entry entry = files.get(path.substring("/download/drive/v3/files/".length()));
                exchange.sendResponseHeaders(entry == null ? 404 : 200, entry == null ? -1 : entry.content.length);
                if (entry != null) {
                    exchange.getResponseBody().write(entry.content);
                }
            } else if (method.equals("DELETE") && path.startsWith("/drive/v3/files/")) {
                boolean found = files.remove(path.substring("/drive/v3/files/".length())) != null;
                exchange.sendResponseHeaders(found ? 204 : 404, -1);
            } else {
                send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"" + e.getMessage() + "\"}}");
        } finally {
            exchange.close();
        }
    }

    // The q forms the app sends: "field = 'value'" and "'value' in parents", joined by "and".
    private List<Entry> search(String q) {
        List<Entry> found = new ArrayList<>();
        for (Entry entry : files().values()) {
            boolean match = true;
            for (String clause : q == null ? new String[0] : q.trim().split(" and ")) {
                String[] parts = clause.trim().split(" ", 2);
                String value;
                if (parts[1].equals("in parents")) {
                    match &= entry.parents.contains(parts[0].replace("'", ""));
                } else if (parts[1].startsWith("= ")) {
                    value = parts[1].substring(2).replace("'", "");
                    match &= value.equals(parts[0].equals("name") ? entry.name : parts[0].equals("mimeType") ? entry.mimeType : null);
                } else {
                    // Clause forms such as contains, not or "or" end here as a 400, though Drive's
                    // query language accepts them.
                    throw new IllegalArgumentException("unsupported query: " + q);
                }
            }
            if (match) {
                found.add(entry);
            }
        }
        return found;
    }

    private void startUpload(HttpExchange exchange) throws IOException {
        Entry entry = metadata(exchange);
        String id;
        synchronized (this) {
            id = "u" + nextId++;
            uploads.put(id, entry);
            received.put(id, new ByteArrayOutputStream());
        }
        exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + port + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
        exchange.sendResponseHeaders(200, -1);
    }

    // One chunk, "Content-Range: bytes a-b/n" (or "bytes */0"); 308 asks for the next one.
    private void receiveUpload(HttpExchange exchange, String id) throws IOException {
        ByteArrayOutputStream bytes;
        synchronized (this) {
            bytes = received.get(id);
        }
        if (bytes == null) {
            send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"No upload\"}}");
            return;
        }
        // Chunks are appended in the order they arrive, and the start offset in Content-Range is
        // neither read nor checked, unlike Drive, which expects each chunk to begin where the
        // stored bytes end.
        bytes.write(read(exchange.getRequestBody()));
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        long total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1));
        if (bytes.size() < total) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (bytes.size() - 1));
            exchange.sendResponseHeaders(308, -1);
            return;
        }
        Entry entry;
        synchronized (this) {
            entry = uploads.remove(id);
            received.remove(id);
        }
        entry.content = bytes.toByteArray();
        send(exchange, 200, gson.toJson(json(store(entry))));
    }

    private Entry metadata(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        Entry entry = gson.fromJson(new InputStreamReader(body, StandardCharsets.UTF_8), Entry.class);
        entry.content = new byte[0];
        if (entry.parents == null) {
            entry.parents = new ArrayList<>();
        }
        return entry;
    }

    private static List<Map<String, Object>> json(List<Entry> entries) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Entry entry : entries) {
            list.add(json(entry));
        }
        return list;
    }

    // Drive's file resource: size is a string, times are RFC 3339.
    private static Map<String, Object> json(Entry entry) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("kind", "drive#file");
        json.put("id", entry.id);
        json.put("name", entry.name);
        json.put("mimeType", entry.mimeType);
        json.put("parents", entry.parents);
        json.put("size", String.valueOf(entry.content.length));
        json.put("createdTime", entry.createdTime);
        json.put("modifiedTime", entry.modifiedTime);
        return json;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return query;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
    }
}
