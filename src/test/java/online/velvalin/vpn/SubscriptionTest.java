/*
 * Covers both steps of an import. normalize must turn each accepted spelling of a link into SUB
 * plus the token, and refuse everything else with null. fetch must return the servers and one info
 * object, or throw with the exact message the screen shows. The failure test writes two token
 * files of its own into target/subs/ before fetching them.
 */
package online.velvalin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Against the stand-in service of stubs/, which serves stubs/subs/ from target/subs/. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /**
     * The canonical form that every accepted link normalizes to.
     */
    private static final String SUB = "https://vpn-service.example/vpn/sub/";

    @Test
    public void normalizeGivesTheCanonicalLink() {
        assertEquals(SUB + "abcd_-89", Subscription.normalize(SUB + "abcd_-89"));
        // Surrounding spaces are trimmed, scheme and host case are ignored, the default port 443
        // is dropped and the fragment is discarded.
        assertEquals(SUB + "abcd_-89", Subscription.normalize(" HTTPS://VPN-Service.Example:443/vpn/sub/abcd_-89#x "));
        assertEquals(SUB + "abcd_-89", Subscription.normalize("RadarVPN://import/" + SUB + "abcd_-89"));
        // 128 token characters are still accepted. 129 are refused, and so is the 7-character
        // "abc1234".
        assertEquals(SUB + "a".repeat(128), Subscription.normalize(SUB + "a".repeat(128)));
    }

    @Test
    public void normalizeRefusesEveryOtherLink() {
        // Refused: a foreign host, another port, a query, userinfo, dots or an extra path segment,
        // another path, plain http, and plain http inside a deep link.
        for (String link : new String[]{null, "", "demo-full-0001",
                "https://other.example/vpn/sub/demo-full-0001",
                "https://vpn-service.example:8443/vpn/sub/demo-full-0001",
                SUB + "demo-full-0001?x=1",
                "https://user@vpn-service.example/vpn/sub/demo-full-0001",
                SUB + "abc1234", SUB + "a".repeat(129), SUB + "demo.full.0001", SUB + "demo-full-0001/x",
                "https://vpn-service.example/vpn/api/sub/demo-full-0001",
                "http://vpn-service.example/vpn/sub/demo-full-0001",
                "radarvpn://import/http://vpn-service.example/vpn/sub/demo-full-0001"}) {
            assertNull(link, Subscription.normalize(link));
        }
    }

    @Test
    public void fetchImportsServersBrandAndAccount() throws Exception {
        Subscription.Result r = Subscription.fetch(SUB + "demo-full-0001");
        assertEquals(6, r.servers.size());
        assertEquals("Германия", r.servers.get(0).name);
        assertEquals("vmess", r.servers.get(3).protocol);
        // The info holds the ui_ fields from the response headers and the account fields together.
        // traffic_used 5368709120 equals ui_upload plus ui_download, 1073741824 + 4294967296,
        // which is 5 GiB. 107374182400 is 100 GiB.
        assertEquals(new JSONObject("{ui_upload:1073741824, ui_download:4294967296, ui_total:107374182400,"
                        + " ui_expire:1830297600, brand:'Велвалин Демо', name:'demo@velvalin.online', state:active,"
                        + " expires_at:1830297600, traffic_used:5368709120, traffic_limit:107374182400}").toString(),
                r.info.toString());
    }

    @Test
    public void fetchReadsEveryBodyFormAndDeepLinks() throws Exception {
        Subscription.Result plain = Subscription.fetch(SUB + "demo-plain-0002");
        assertEquals(2, plain.servers.size());
        assertEquals("tr1.vpn-nodes.example", plain.servers.get(1).name);
        // The data has neither account name, state, expiry nor traffic used: info leaves them out.
        assertEquals("{\"ui_total\":10737418240,\"brand\":\"Velvalin Lite\",\"traffic_limit\":10737418240}",
                plain.info.toString());

        // fetch also accepts the deep-link form, and reads a URL-safe Base64 body.
        Subscription.Result urlSafe = Subscription.fetch("radarvpn://import/" + SUB + "demo-urlsafe-0003");
        assertEquals(2, urlSafe.servers.size());
        assertEquals("Швеция ?>", urlSafe.servers.get(0).name);
        assertEquals("Стокгольм", urlSafe.servers.get(1).name);
        // 536870912 is 512 MiB.
        assertEquals(536870912L, urlSafe.info.getLong("traffic_used"));
    }

    @Test
    public void fetchFailsWithTheCodesOwnMessages() throws Exception {
        // Both files are written under target/subs/ at run time. The first has no blank line and
        // no "key: value" pair, and is expected to fail with the server's 500. The second holds
        // 45000 lines of 25 bytes, about 1.1 million bytes, and is expected to be refused as too
        // large.
        Files.writeString(Path.of("target/subs/broken-0004"), "no header\n");
        Files.writeString(Path.of("target/subs/huge-0005"),
                "encoding: plain\n\n" + "vless://id@h.example:443\n".repeat(45000));
        // An empty link and a foreign host both fail with the message for a link normalize
        // refuses.
        assertFails("Нужна ссылка https://", "");
        assertFails("Нужна ссылка https://", "https://other.example/vpn/sub/demo-full-0001");
        assertFails("Подписка не найдена", SUB + "no-such-token");
        assertFails("Сервер ответил 500", SUB + "broken-0004");
        assertFails("Слишком большой ответ", SUB + "huge-0005");
    }

    private static void assertFails(String message, String link) {
        try {
            Subscription.fetch(link);
            // fail throws an AssertionError, which is not an Exception, so it passes the catch
            // below and still fails the test.
            fail(link);
        } catch (Exception e) {
            assertEquals(link, message, e.getMessage());
        }
    }
}
