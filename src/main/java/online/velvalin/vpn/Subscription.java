/*
 * Fetches a VPN subscription from one fixed host and turns it into a Result holding parsed servers
 * plus a JSON object of hints. fetch first passes the link through normalize, which accepts only
 * an https link, optionally behind the import deep-link prefix. The link must be on HOST, on the
 * default port or 443, with a path of /vpn/sub/ plus an 8–128 character token, and normalize
 * rebuilds it in canonical form. fetch then stores header data in info and decodes the body as
 * plain URI lines or base64, giving each line to Server.parse. Finally it queries a parallel
 * /vpn/api/sub/ endpoint for optional account fields; every request goes through open and read.
 */
package online.velvalin.vpn;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Клиент подписки (формат /vpn/sub/<token>). */
final class Subscription {

    /**
     * Besides being the only host normalize accepts, this is the host every request targets,
     * because the canonical link is rebuilt from it rather than copied from input.
     */
    static final String HOST = "vpn-service.example";

    private static final String SUB_PATH = "/vpn/sub/";
    /**
     * 1,048,576 bytes; read throws once the buffered body grows past this.
     */
    private static final int MAX_BODY = 1 << 20; // 1 МиБ

    private Subscription() {}

    /** Принимает https-ссылку или deep link radarvpn://import/…; возвращает каноническую ссылку либо null. */
    static String normalize(String url) {
        if (url == null) return null;
        url = url.trim();
        // Lower-casing is only for the prefix test; the substring is taken from the original, so
        // the token keeps its case.
        if (url.toLowerCase(Locale.ROOT).startsWith("radarvpn://import/")) {
            url = url.substring("radarvpn://import/".length());
        }
        if (!url.toLowerCase(Locale.ROOT).startsWith("https://")) return null;
        int h = url.indexOf('#');
        // The fragment is cut before parsing so it never reaches the token check, e.g.
        // …/vpn/sub/abcd1234#x becomes …/vpn/sub/abcd1234.
        if (h > 0) url = url.substring(0, h); // фрагмент отбрасываем
        try {
            URL u = new URL(url);
            // Credentials or a query string make the link invalid outright rather than being
            // stripped.
            if (u.getUserInfo() != null || u.getQuery() != null) return null;
            if (!HOST.equalsIgnoreCase(u.getHost())) return null;
            // getPort is -1 when no port is written, so only an absent port or an explicit 443
            // passes.
            if (u.getPort() != -1 && u.getPort() != 443) return null;
            String path = u.getPath();
            if (path == null || !path.startsWith(SUB_PATH)) return null;
            String token = path.substring(SUB_PATH.length());
            // The token must be the whole rest of the path, so a trailing slash or subpath such as
            // abcd1234/x fails the match.
            if (!token.matches("[A-Za-z0-9_-]{8,128}")) return null;
            // Rebuilding from HOST drops the input's host casing and any explicit :443.
            return "https://" + HOST + SUB_PATH + token;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Filled by fetch: info collects ui_ header numbers, brand, and any account fields.
     */
    static final class Result {
        final List<Server> servers = new ArrayList<>();
        final JSONObject info = new JSONObject();
    }

    /** Тянет подписку, отдаёт разобранные серверы и подсказки (brand, ui_…, name, state, …). */
    static Result fetch(String raw) throws Exception {
        // Normalize validates the link and gives its canonical form, which the connection below uses.
        raw = normalize(raw);
        if (raw == null) {
            throw new IllegalArgumentException("Нужна ссылка https://");
        }
        Result result = new Result();
        HttpsURLConnection c = open(raw);
        try {
            int code = c.getResponseCode();
            if (code == 404) throw new IllegalStateException("Подписка не найдена");
            // open disables redirects, so a 3xx also lands here as an error with its code.
            if (code != 200) throw new IllegalStateException("Сервер ответил " + code);

            parseUserInfo(c.getHeaderField("subscription-userinfo"), result.info);
            String brand = c.getHeaderField("profile-title");
            // 7 is the length of the prefix; a title that fails to decode is dropped entirely
            // rather than kept raw.
            if (brand != null && brand.startsWith("base64:")) {
                try {
                    brand = new String(
                            Base64.decode(brand.substring(7), Base64.DEFAULT),
                            StandardCharsets.UTF_8);
                } catch (Exception e) {
                    brand = null;
                }
            }
            if (brand != null) result.info.put("brand", brand);

            String body = decodeBody(read(c.getInputStream()));
            // Splitting on runs of CR/LF skips blank lines; lines for which Server.parse returns
            // null are dropped without error.
            for (String line : body.split("[\\r\\n]+")) {
                Server s = Server.parse(line);
                if (s != null) result.servers.add(s);
            }
            // Account data uses its own connection and swallows its errors, so it can add fields
            // but never fail fetch.
            fetchAccount(raw, result.info);
        } finally {
            c.disconnect();
        }
        return result;
    }

    /** Необязательные сведения аккаунта; любые ошибки игнорируются. */
    private static void fetchAccount(String raw, JSONObject info) {
        // After normalize the path is always present; the guard only matters for other input.
        int i = raw.indexOf(SUB_PATH);
        if (i < 0) return;
        HttpsURLConnection c = null;
        try {
            // …/vpn/sub/T becomes …/vpn/api/sub/T with the same scheme, host and token.
            String url = raw.substring(0, i) + "/vpn/api/sub/" + raw.substring(i + SUB_PATH.length());
            c = open(url);
            c.setRequestProperty("Accept", "application/json");
            if (c.getResponseCode() != 200) return;
            JSONObject j = new JSONObject(read(c.getInputStream()));
            // Only these five keys are copied; absent or JSON-null ones leave info unchanged.
            for (String k : new String[]{"name", "state", "expires_at", "traffic_used", "traffic_limit"}) {
                if (j.has(k) && !j.isNull(k)) info.put(k, j.get(k));
            }
        } catch (Exception ignored) {
            // account info необязателен
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static HttpsURLConnection open(String url) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setRequestProperty("User-Agent", "RadarVPN/1.6.0 (Android)");
        return c;
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // Loops until read returns -1 at end of stream.
            for (int n; (n = s.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
                // The check runs after each write, so a body is rejected as soon as it passes the
                // cap, at most one chunk past it.
                if (buf.size() > MAX_BODY) throw new IllegalStateException("Слишком большой ответ");
            }
            // Decoding happens once over all bytes, so a multibyte UTF-8 character split across
            // chunks stays intact.
            return buf.toString("UTF-8");
        }
    }

    /** Тело подписки — прямые URI или base64 одной строкой (оба формата норма). */
    private static String decodeBody(String body) {
        body = body.trim();
        // Any "://" marks a plain URI list, which is returned untouched.
        if (body.contains("://")) return body;
        try {
            String compact = body.replaceAll("\\s", "");
            // A "-" or "_" can only appear in the URL-safe alphabet, so either one selects it.
            int f = compact.contains("-") || compact.contains("_")
                    ? Base64.URL_SAFE : Base64.DEFAULT;
            return new String(Base64.decode(compact, f), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // On a decode failure the trimmed body is returned, and its lines then go to
            // Server.parse as if plain.
            return body;
        }
    }

    /** subscription-userinfo: пары key=value через «;», значения — числа. */
    private static void parseUserInfo(String header, JSONObject into) {
        if (header == null) return;
        try {
            for (String part : header.split(";")) {
                // Limit 2 keeps everything after the first "=", so "a=b=c" yields key a and value
                // "b=c".
                String[] kv = part.trim().split("=", 2);
                if (kv.length != 2) continue;
                // e.g. "upload=10; total=100" stores ui_upload=10 and ui_total=100; a non-numeric
                // value throws and ends the loop, keeping pairs already stored.
                into.put("ui_" + kv[0].trim(), Long.parseLong(kv[1].trim()));
            }
        } catch (Exception ignored) {
            // метаданные тарифа вторичны
        }
    }
}
