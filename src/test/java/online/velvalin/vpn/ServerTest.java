/*
 * Checks Server.parse against one line of each supported form and a list of lines it must refuse.
 * assertServer flattens a result into "name | protocol | host:port", so one string compares all
 * four fields. A null result fails there with a NullPointerException. vmess builds a line with
 * java.util.Base64, using the standard alphabet with padding.
 */
package online.velvalin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    private static String vmess(String json) {
        return "vmess://" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static void assertServer(String expected, String line) {
        Server s = Server.parse(line);
        assertEquals(line, expected, s.name + " | " + s.protocol + " | " + s.host + ":" + s.port);
    }

    @Test
    public void parsesEachForm() {
        // The surrounding spaces are trimmed. The percent-encoded fragment decodes to "Германия
        // 1", with + becoming a space.
        assertServer("Германия 1 | vless | de.example:443",
                " vless://uuid@de.example:443?security=reality&sni=a.example#%D0%93%D0%B5%D1%80%D0%BC%D0%B0%D0%BD%D0%B8%D1%8F+1 ");
        assertServer("fi.example | trojan | fi.example:8443", "trojan://pw@fi.example:8443");
        assertServer("SS | ss | 10.0.0.1:8388", "ss://Y2hhY2hhMjA6cGFzcw@10.0.0.1:8388#SS");
        // The upper-case scheme is lowered, and the empty fragment falls back to the host as the
        // name.
        assertServer("us.example | hysteria2 | us.example:443", "HYSTERIA2://pw@us.example:443?obfs=salamander#");
        // The IPv6 host keeps its brackets.
        assertServer("Hy | hy2 | [2001:db8::1]:443", "hy2://pw@[2001:db8::1]:443#Hy");
        assertServer("JP | tuic | jp.example:443", "tuic://id:pw@jp.example:443?alpn=h3#JP");
        assertServer("Польша | vmess | pl.example:443", vmess("{\"add\":\"pl.example\",\"port\":\"443\",\"ps\":\"Польша\"}"));
        // Without ps, the host becomes the name. The port may be a JSON number or a string.
        assertServer("pl.example | vmess | pl.example:80", vmess("{\"add\":\"pl.example\",\"port\":80}"));
    }

    @Test
    public void rejectsEverythingElse() {
        // Each entry covers one refusal: null, blank, a comment, a foreign scheme, no port, an
        // empty host, a space in the host, a bad percent escape, bytes that are not Base64, and
        // vmess JSON without a port or with an empty add.
        for (String line : new String[]{null, "", "   ", "# комментарий", "http://h.example:80#web",
                "socks://h.example:1080", "vless://uuid@h.example#no-port", "vless://uuid@:443",
                "vless://uuid@bad host:443", "trojan://pw@h.example:443#%zz", "just text",
                "vmess://@@@", vmess("{\"add\":\"h.example\"}"), vmess("{\"add\":\"\",\"port\":443}")}) {
            assertNull(line, Server.parse(line));
        }
    }
}
