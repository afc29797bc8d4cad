/*
 * Tests WireGuardProfile's three ways of building a profile: parsing config text, reading one
 * server-list JSON entry, and overlaying a downloaded config on a stored entry. Each case checks
 * which field wins when several sources or spellings are given.
 */
package com.obnevio.securevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class WireGuardProfileTest {
    @Test
    public void parseReadsSectionsKeysAndTheNameFromTheFileName() {
        // The Address before any section is ignored, as are the comment line and the line with no
        // key. Section and key names match in any case, CRLF endings and padding are trimmed, and
        // a value keeps every '=' after the first.
        WireGuardProfile profile = WireGuardProfile.parse("configs/us-east_1.conf",
                "Address = 10.0.0.99/32\r\n# comment\r\n[interface]\r\nAddress = 10.0.0.2/32\r\n=dropped\r\n"
                        + "[PEER]\r\n  publickey = abc=def==  \r\nEndpoint = [2001:db8::1]:51820\r\n");
        // From "us-east_1": the folder and ".conf" are removed, '-' and '_' become spaces, and
        // each word is capitalised.
        assertEquals("Us East 1", profile.name);
        assertEquals("Us East 1", profile.id);
        assertEquals("10.0.0.2/32", profile.address);
        assertEquals("abc=def==", profile.publicKey);
        // Brackets and port are stripped from an IPv6 endpoint.
        assertEquals("2001:db8::1", profile.ip);
        assertTrue(profile.isUsable());

        // An empty base name falls back to the endpoint as the name.
        WireGuardProfile unnamed = WireGuardProfile.parse(".conf", "[Peer]\nEndpoint = vpn.example:51820\n");
        assertEquals("vpn.example:51820", unnamed.name);
        assertEquals("vpn.example", unnamed.ip);
        // Not usable: it has no address and no key.
        assertFalse(unnamed.isUsable());
        assertEquals("WireGuard Profile", WireGuardProfile.parse(null, "[Interface]\n").name);
    }

    @Test
    public void serverJsonFallsBackAcrossItsFieldNames() throws Exception {
        // "name" and "fileUrl" are accepted as fallbacks; the URL's spaces are trimmed, and ip
        // comes from the endpoint's host.
        WireGuardProfile named = WireGuardProfile.fromServerJson(new JSONObject(
                "{\"name\": \"Oslo A\", \"fileUrl\": \" configs/a.conf \", \"endpoint\": \"198.51.100.7:51820\"}"));
        assertEquals("Oslo A", named.id);
        assertEquals("configs/a.conf", named.configFileUrl);
        assertEquals("198.51.100.7", named.ip);
        // active defaults to true when missing.
        assertTrue(named.active);

        WireGuardProfile located = WireGuardProfile.fromServerJson(new JSONObject(
                "{\"id\": \"x\", \"city\": \"Oslo\", \"country\": \"Norway\", \"configFileUrl\": \"a\", \"configUrl\": \"b\", \"active\": false}"));
        assertEquals("Oslo Norway", located.name);
        assertEquals("a", located.configFileUrl);
        assertFalse(located.active);
        // An empty object gets the default name.
        assertEquals("VPN Server", WireGuardProfile.fromServerJson(new JSONObject("{}")).name);
    }

    @Test
    public void runtimeConfigReplacesAddressEndpointAndKeyButKeepsTheStoredIp() throws Exception {
        WireGuardProfile stored = WireGuardProfile.fromServerJson(new JSONObject(
                "{\"serverName\": \"Oslo 1\", \"ip\": \"192.0.2.1\", \"address\": \"10.1.0.1/32\", \"publicKey\": \"old\"}"));
        // The config's Address and Endpoint replace the stored ones; it has no PublicKey line, so
        // "old" stays.
        WireGuardProfile runtime = stored.withRuntimeConfigMetadata(
                "[Interface]\nAddress = 10.2.0.2/32\n[Peer]\nEndpoint = 203.0.113.9:51820\n");
        assertEquals("192.0.2.1", runtime.ip);
        assertEquals("10.2.0.2/32", runtime.address);
        assertEquals("203.0.113.9:51820", runtime.endpoint);
        assertEquals("old", runtime.publicKey);
        assertEquals("Oslo 1", runtime.name);

        // With no stored ip, ip is taken from the config's endpoint host.
        WireGuardProfile noIp = WireGuardProfile.fromServerJson(new JSONObject("{\"serverName\": \"Oslo 2\"}"))
                .withRuntimeConfigMetadata("[Peer]\nEndpoint = 203.0.113.9:51820\n");
        assertEquals("203.0.113.9", noIp.ip);
    }
}
