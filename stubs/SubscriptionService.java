/*
 * Stand-in for the subscription service at vpn-service.example, which can't be had here: a small
 * HTTPS server on 127.0.0.1:443 that serves subscriptions from data files, one file a token.
 * A file holds "key: value" lines (title, upload, download, total, expire, name, state, and
 * encoding: base64, plain or urlsafe; each may be left out), a blank line, then the subscription's
 * lines. It answers
 *   GET /vpn/sub/<token>      the lines, encoded as the file says (base64 by default), with the
 *                             subscription-userinfo and profile-title headers;
 *   GET /vpn/api/sub/<token>  JSON: name, state, expires_at, traffic_used, traffic_limit;
 * 404 for an unknown token, 500 for a file it can't read.
 * Run: java stubs/SubscriptionService.java <data folder> <PKCS12 key store> <password>
 * It ends when the process that started it ends.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SubscriptionService {

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/vpn/", exchange -> {
            try {
                serve(exchange, data);
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        ProcessHandle parent = ProcessHandle.current().parent().orElseThrow();
        while (parent.isAlive()) Thread.sleep(500);
        System.exit(0);
    }

    private static void serve(HttpExchange exchange, Path data) throws Exception {
        String path = exchange.getRequestURI().getPath();
        boolean api = path.startsWith("/vpn/api/sub/");
        String token = path.substring((api ? "/vpn/api/sub/" : "/vpn/sub/").length());
        Path file = data.resolve(token);
        if (!(api || path.startsWith("/vpn/sub/")) || !token.matches("[A-Za-z0-9_-]+")
                || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String[] parts = Files.readString(file).split("\\R\\R", 2);
        Map<String, String> d = new HashMap<>();
        for (String line : parts[0].split("\\R")) {
            String[] kv = line.split(":", 2);
            d.put(kv[0].trim(), kv[1].trim());
        }
        byte[] body;
        if (api) {
            String used = d.containsKey("upload") && d.containsKey("download")
                    ? String.valueOf(Long.parseLong(d.get("upload")) + Long.parseLong(d.get("download")))
                    : null;
            body = ("{\"name\":" + quote(d.get("name")) + ",\"state\":" + quote(d.get("state"))
                    + ",\"expires_at\":" + number(d.get("expire")) + ",\"traffic_used\":" + used
                    + ",\"traffic_limit\":" + number(d.get("total")) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            StringJoiner userinfo = new StringJoiner("; ");
            for (String k : List.of("upload", "download", "total", "expire")) {
                if (d.containsKey(k)) userinfo.add(k + "=" + number(d.get(k)));
            }
            if (userinfo.length() > 0) exchange.getResponseHeaders().set("subscription-userinfo", userinfo.toString());
            if (d.containsKey("title")) {
                exchange.getResponseHeaders().set("profile-title", "base64:"
                        + Base64.getEncoder().encodeToString(d.get("title").getBytes(StandardCharsets.UTF_8)));
            }
            byte[] lines = (parts.length > 1 ? parts[1] : "").getBytes(StandardCharsets.UTF_8);
            String encoding = d.getOrDefault("encoding", "base64");
            body = encoding.equals("plain") ? lines
                    : (encoding.equals("urlsafe") ? Base64.getUrlEncoder() : Base64.getEncoder()).encode(lines);
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private static String number(String value) {
        return value == null ? null : String.valueOf(Long.parseLong(value));
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
