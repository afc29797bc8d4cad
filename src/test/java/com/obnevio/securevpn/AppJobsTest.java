package com.obnevio.securevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnevio.securevpn.stubs.Host;
import com.obnevio.securevpn.stubs.StubServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, run as a user runs it: MainActivity, SecureVpnService and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private Host host;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(folder.getRoot().toPath());
    }

    @After
    public void stop() {
        if (host != null) host.close();
        server.close();
    }

    @Test
    public void emptyListShowsTheEmptyScreen() throws Exception {
        write("vpn/vpn-files.json", "[]");
        host = new Host();
        assertTrue(host.waitUntil(() -> "No active VPN servers found.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("Disconnected", host.text("statusText"));
        assertEquals("No Profile", host.text("serverText"));
        assertEquals("Check IP", host.text("checkIpButton"));
        assertEquals("Refresh servers", host.text("refreshProfilesButton"));
        assertEquals("No VPN servers available.", host.text("categoryEmptyText"));
    }

    private void write(String name, String text) throws IOException {
        Path file = folder.getRoot().toPath().resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
