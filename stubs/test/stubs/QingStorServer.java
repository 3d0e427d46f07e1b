// Stand-in for the QingStor object storage server: a small working server on loopback that keeps the
// objects of any bucket in memory, for path-style requests. It does not check request signatures.
// Start: java stubs/test/stubs/QingStorServer.java PORT
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public class QingStorServer {
    /** The stored objects, by "bucket/key". */
    public final Map<String, byte[]> objects = new TreeMap<>();
    private final Map<String, String> types = new HashMap<>();
    private final HttpServer server;

    public QingStorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] object = objects.get(path);
        exchange.getResponseHeaders().set("X-QS-Request-ID", UUID.randomUUID().toString().replace("-", ""));
        // Any GET on a path without a slash lists that bucket with 200, even when no object of it
        // is stored, where QingStor answers 404 for a bucket that does not exist.
        if (!path.contains("/") && method.equals("GET")) {
            send(exchange, 200, list(path, query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("PUT")) {
            objects.put(path, body);
            types.put(path, exchange.getRequestHeaders().getFirst("Content-Type"));
            exchange.getResponseHeaders().set("ETag", etag(body));
            send(exchange, 201, null);
        } else if (object == null) {
            // A missing object gets a bare 404 with no body, where QingStor also sends a JSON
            // error body with a code, a message and the request ID.
            send(exchange, 404, null);
        } else if (method.equals("HEAD")) {
            exchange.getResponseHeaders().set("ETag", etag(object));
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.length));
            send(exchange, 200, null);
        } else if (method.equals("GET")) {
            exchange.getResponseHeaders().set("ETag", etag(object));
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            // The whole object is always sent and a Range header is ignored, where QingStor
            // answers a ranged request with 206 and only the requested bytes.
            send(exchange, 200, object);
        } else if (method.equals("DELETE")) {
            objects.remove(path);
            types.remove(path);
            send(exchange, 204, null);
        } else {
            send(exchange, 405, null);
        }
    }

    /** The bucket's keys after marker under prefix, those holding delimiter folded into common prefixes. */
    private String list(String bucket, Map<String, String> q) {
        String prefix = q.getOrDefault("prefix", ""), delimiter = q.get("delimiter"), marker = q.getOrDefault("marker", "");
        int limit = Integer.parseInt(q.getOrDefault("limit", "200"));
        StringBuilder keys = new StringBuilder();
        Set<String> prefixes = new TreeSet<>();
        String last = "";
        int count = 0;
        boolean more = false;
        for (Map.Entry<String, byte[]> e : objects.entrySet()) {
            String key = e.getKey().substring(e.getKey().indexOf('/') + 1);
            if (!e.getKey().startsWith(bucket + "/") || !key.startsWith(prefix) || key.compareTo(marker) <= 0) {
                continue;
            }
            int cut = delimiter == null || delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String common = cut < 0 ? null : key.substring(0, cut + delimiter.length());
            if (common != null && prefixes.contains(common)) {
                continue;
            }
            if (count == limit) {
                more = true;
                break;
            }
            count++;
            last = key;
            if (common != null) {
                prefixes.add(common);
            } else {
                keys.append(keys.length() == 0 ? "" : ",").append(String.format(
                        "{\"key\":%s,\"size\":%d,\"etag\":%s,\"mime_type\":%s}",
                        json(key), e.getValue().length, json(etag(e.getValue())), json(types.get(e.getKey()))));
            }
        }
        StringBuilder common = new StringBuilder();
        for (String p : prefixes) {
            common.append(common.length() == 0 ? "" : ",").append(json(p));
        }
        return String.format("{\"name\":%s,\"prefix\":%s,\"delimiter\":%s,\"marker\":%s,\"limit\":%d,"
                        + "\"has_more\":%b,\"next_marker\":%s,\"keys\":[%s],\"common_prefixes\":[%s]}",
                json(bucket), json(prefix), json(delimiter == null ? "" : delimiter), json(marker), limit,
                more, json(more ? last : ""), keys, common);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String json(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String etag(byte[] data) {
        try {
            return "\"" + String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(data))) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        QingStorServer server = new QingStorServer(Integer.parseInt(args[0]));
        System.out.println("QingStor stand-in on http://127.0.0.1:" + server.port());
    }
}
