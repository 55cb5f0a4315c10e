/*
 * Turns one subscription line into a server with a display name, protocol, host and port, or null
 * when the line is not a supported server. vmess lines carry Base64 JSON whose ps, add and port
 * fields are read. Every other line is parsed as a URI limited to six schemes, with the name taken
 * from the URL-decoded fragment. Both routes end in of, which rejects a missing host or a port not
 * above zero, and falls back to the host as the name.
 */
package online.velvalin.vpn;

import android.util.Base64;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/** Сервер из строки подписки: scheme://[userinfo@]host:port[?params][#name] либо vmess://base64(JSON). */
final class Server {

    final String name;
    final String protocol;
    final String host;
    final int port;

    private Server(String name, String protocol, String host, int port) {
        this.name = name;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    /** Одна строка подписки -> сервер; пустые строки, комментарии, чужие схемы и мусор -> null. */
    static Server parse(String line) {
        if (line == null) return null;
        line = line.trim();
        try {
            // vmess is checked first because its payload is Base64, not a URI. A missing add or
            // port makes getString or getInt throw, so the line yields null. A port given as "443"
            // is accepted.
            if (line.startsWith("vmess://")) {
                JSONObject j = new JSONObject(new String(
                        Base64.decode(line.substring(8), Base64.DEFAULT), StandardCharsets.UTF_8));
                return of(j.optString("ps"), "vmess", j.getString("add"), j.getInt("port"));
            }
            URI u = new URI(line);
            // String.valueOf turns a missing scheme into "null", which fails the match, so
            // schemeless text returns null instead of throwing. Lowercasing lets "HYSTERIA2"
            // match.
            String scheme = String.valueOf(u.getScheme()).toLowerCase(Locale.ROOT);
            if (!scheme.matches("vless|trojan|ss|hysteria2|hy2|tuic")) return null;
            // URLDecoder turns + into a space and decodes percent escapes as UTF-8. A bad escape
            // such as %zz throws and yields null. An empty fragment gives "", so the host becomes
            // the name.
            String name = u.getRawFragment() == null ? "" : URLDecoder.decode(u.getRawFragment(), "UTF-8");
            return of(name, scheme, u.getHost(), u.getPort());
        } catch (Exception e) {
            return null;
        }
    }

    private static Server of(String name, String protocol, String host, int port) {
        // URI.getPort returns -1 when no port is written, and this check rejects it.
        if (host == null || host.isEmpty() || port <= 0) return null;
        return new Server(name.isEmpty() ? host : name, protocol, host, port);
    }
}
