/*
 * Drives the whole app as a user would under Robolectric. Each test writes a server list and
 * WireGuard config files into a temporary folder that StubServer serves, then launches
 * MainActivity through Host. It taps views by id name or visible text and asserts on texts,
 * toasts, dialogs and notifications. startServer writes a default list of three active servers in
 * two cities plus one inactive entry; tests overwrite files or set server.faults to change what
 * the next request sees. Loading, connecting and IP checks finish later, so most assertions poll
 * through host.waitUntil with a time limit.
 */
package com.obnevio.securevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnevio.securevpn.stubs.Host;
import com.obnevio.securevpn.stubs.StubServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
    /**
     * Relative to the folder root; faults are keyed by "/" + LIST, the request path of this file.
     */
    private static final String LIST = "vpn/vpn-files.json";
    /**
     * Two different peer keys, so configs can be told apart; tokyo-10 and paris-1 share KEY_1.
     */
    private static final String KEY_1 = "jO7pCj3xBNH+C40KWa6hd6JQn6zE5FTkzBZyvfhKahY=";
    private static final String KEY_2 = "lH7b9aNySICaTD2kQSY3o+7rZh1t4ZlE6/w61OT1/UI=";

    /**
     * A fresh root for every test, so files written by one test never reach another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private Host host;

    @Before
    public void startServer() throws Exception {
        // The server is built before any file exists; the refresh test rewrites the list after
        // launch and expects the new one, so files are read at request time.
        server = new StubServer(folder.getRoot().toPath());
        // Uses the {"servers": [...]} shape. Tokyo 2 has a lowercase city and country, yet launch
        // expects one group "Tokyo, Japan (2)". The Berlin entry is inactive and has no config; it
        // must never be shown.
        write(LIST, "{\"servers\": ["
                + server("tokyo-10", "Tokyo 10", "Tokyo", "Japan", "configs/tokyo-10.conf", "")
                + "," + server("tokyo-2", "Tokyo 2", "tokyo", "japan", "configs/tokyo-2.conf", "203.0.113.2")
                + "," + server("paris-1", "Paris 1", "Paris", "France", "configs/paris-1.conf", "198.51.100.1")
                + ", {\"serverName\": \"Berlin 1\", \"city\": \"Berlin\", \"country\": \"Germany\", \"active\": false}]}");
        // tokyo-10 has an empty ip in the list, so its row shows "Not available" even though this
        // endpoint holds an address.
        write("vpn/configs/tokyo-10.conf", config("10.8.0.10/32", KEY_1, "203.0.113.10:51820"));
        write("vpn/configs/tokyo-2.conf", config("10.8.0.2/32", KEY_2, "203.0.113.2:51820"));
        write("vpn/configs/paris-1.conf", config("10.9.0.1/32", KEY_1, "198.51.100.1:51820"));
    }

    @After
    public void stop() {
        // host is still null when a test fails before launching.
        if (host != null) host.close();
        server.close();
    }

    @Test
    public void emptyListShowsTheEmptyScreen() throws Exception {
        // The bare-array shape with no entries at all.
        write(LIST, "[]");
        host = new Host();
        // The empty result is announced by a toast that comes only once the fetch finishes, hence
        // the wait.
        assertTrue(host.waitUntil(() -> "No active VPN servers found.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("Disconnected", host.text("statusText"));
        assertEquals("No Profile", host.text("serverText"));
        assertEquals("Check IP", host.text("checkIpButton"));
        assertEquals("Refresh servers", host.text("refreshProfilesButton"));
        assertEquals("No VPN servers available.", host.text("categoryEmptyText"));
    }

    @Test
    public void listIsGroupedByCityAndKeepsItsOpenGroupOnRecreate() {
        launch();
        String screen = host.show();
        // Groups are ordered by city, so Paris comes first although Tokyo comes first in the file.
        assertTrue(screen.indexOf("Paris, France (1)") < screen.indexOf("Tokyo, Japan (2)"));
        assertFalse(screen.contains("Berlin"));
        // Every group starts collapsed, so no profile row is on screen.
        assertFalse(screen.contains("profileNameText"));

        host.tap("Tokyo, Japan");
        screen = host.show();
        // Natural order inside a group: plain string order would put "Tokyo 10" first, since '1'
        // sorts before '2'.
        assertTrue(screen.indexOf("profileNameText: Tokyo 2\n") < screen.indexOf("profileNameText: Tokyo 10\n"));
        // The IP line comes from the list's ip field; the empty ip of Tokyo 10 gives the next
        // line.
        assertTrue(screen.contains("profileMetaText: IP: 203.0.113.2\n"));
        assertTrue(screen.contains("profileMetaText: IP: Not available\n"));

        host.tap("Tokyo 2");
        // A configuration change must keep both the open group and the selection.
        host.recreate();
        assertTrue(host.show().contains("profileNameText: Tokyo 2"));
        // Children of profileList are 0 Paris header, 1 Tokyo header, 2 Tokyo 2, 3 Tokyo 10.
        // Backgrounds are compared by ConstantState because each view holds its own Drawable
        // object, while drawables from one resource share that state.
        assertSame(drawable(R.drawable.bg_server_selected), row(2).getBackground().getConstantState());
        assertSame(drawable(R.drawable.bg_server), row(3).getBackground().getConstantState());

        // Tapping the open header collapses it again.
        host.tap("Tokyo, Japan");
        assertFalse(host.show().contains("profileNameText"));
    }

    @Test
    public void refreshUpdatesTheListOrKeepsTheCachedOneWithAFriendlyMessage() throws Exception {
        launch();
        // Swaps the list for a single Rome server in the bare-array shape.
        write(LIST, "[" + server("rome-1", "Rome 1", "Rome", "Italy", "configs/rome-1.conf", "") + "]");
        refreshAndExpect("VPN server list updated.");
        assertTrue(host.show().contains("Rome, Italy (1)"));

        // A missing file makes the server answer not-found, which must read as a friendly message.
        Files.delete(folder.getRoot().toPath().resolve(LIST));
        refreshAndExpect("Could not load VPN list: VPN file was not found on the server. Showing cached VPN list.");
        // faults map a request path to the status code the server returns instead.
        server.faults.put("/" + LIST, 503);
        refreshAndExpect("Could not load VPN list: Server is temporarily unavailable. Try again. Showing cached VPN list.");
        server.faults.clear();
        // Truncated JSON, which cannot be parsed.
        write(LIST, "{\"servers\": [{\"name\": ");
        refreshAndExpect("Could not load VPN list: Invalid server list data. Try refresh. Showing cached VPN list.");
        // After three failed refreshes, the last good list is still shown.
        assertTrue(host.show().contains("Rome, Italy (1)"));

        host.close();
        server.faults.put("/" + LIST, 503);
        host = new Host();
        // Checked right after launch while the list fails with 503, so the Rome list must come
        // from a cache kept across launches.
        assertTrue(host.show().contains("Rome, Italy (1)"));
    }

    @Test
    public void selectedServerIsShownAndRestoredOnTheNextLaunch() {
        launch();
        // With no saved choice, the first active entry in file order is selected; neither city nor
        // natural order would give Tokyo 10.
        assertEquals("Tokyo 10", host.text("serverText"));
        host.tap("Paris, France");
        host.tap("Paris 1");
        assertEquals("Paris 1", host.text("serverText"));
        assertSame(drawable(R.drawable.bg_server_selected), row(1).getBackground().getConstantState());

        // A new Host builds a new activity, so Paris 1 must come from stored state.
        host.close();
        launch();
        assertEquals("Paris 1", host.text("serverText"));
    }

    @Test
    public void connectBringsTheTunnelUpAndComparesTheIp() {
        launch();
        connect("Tokyo, Japan", "Tokyo 2");
        assertEquals("Tokyo 2", host.text("serverText"));
        // Address and endpoint of the downloaded config, joined by a newline.
        assertEquals("10.8.0.2/32\n203.0.113.2:51820", host.text("profileDetailText"));
        TextView status = host.activity().findViewById(R.id.statusText);
        // Connected is expected in this exact green.
        assertEquals(Color.rgb(12, 124, 89), status.getCurrentTextColor());
        assertTrue(host.show().contains("notification: Secure VPN | Connected to Tokyo 2"));
        // Requests are recorded as host plus path; the list's relative configFileUrl resolves
        // against the vpn/ folder of the list.
        assertTrue(server.requests.contains("servers.example/vpn/configs/tokyo-2.conf"));

        assertTrue(host.waitUntil(() -> host.text("ipChangeText").equals("IP not changed after retry: 127.0.0.1"), 20000));
        assertEquals("Current IP: 127.0.0.1", host.text("currentIpText"));
    }

    @Test
    public void aRowTappedWhileConnectingDoesNotRenameTheConnection() {
        launch();
        requestConnect("Tokyo, Japan", "Tokyo 2");
        // Whether the config has loaded yet or not, one of these taps comes before the service starts.
        host.tap("Tokyo 10");
        // A second tap covers the case where the first one came before the config loaded.
        host.tap("Tokyo 10");
        assertTrue(host.waitUntil(() -> host.text("statusText").equals("Connected"), 10000));
        // The connection keeps the name it was started with, not the row tapped meanwhile.
        assertEquals("Tokyo 2", host.text("serverText"));
        assertEquals("10.8.0.2/32\n203.0.113.2:51820", host.text("profileDetailText"));
        assertTrue(host.show().contains("notification: Secure VPN | Connected to Tokyo 2"));
    }

    @Test
    public void durationAndTrafficComeFromTheTunnel() {
        launch();
        connect("Paris, France", "Paris 1");
        // rx is shown as download: 1536 / 1024 = 1.5 KB. tx is shown as upload: 5242880 / 1048576
        // = 5.0 MB.
        host.traffic(1536, 5242880);
        assertTrue(host.waitUntil(() -> host.text("downloadText").equals("1.5 KB") && host.text("uploadText").equals("5.0 MB"), 3000));
        // Needs at least one second of connection and fewer than ten.
        assertTrue(host.waitUntil(() -> host.text("durationText").matches("00:00:0[1-9]"), 3000));
        // 3723500 ms is 3723 s, which is 1 h 2 min 3 s; the extra 500 ms is dropped.
        assertEquals("01:02:03", SecureVpnService.formatDuration(3723500));
        // A negative duration is shown as zero.
        assertEquals("00:00:00", SecureVpnService.formatDuration(-5000));
    }

    @Test
    public void disconnectAsksFirstAndStopsTheService() {
        launch();
        connect("Paris, France", "Paris 1");
        host.tap("powerButton");
        assertTrue(host.show().contains("dialog: Disconnect VPN? | Stop the current VPN connection to Paris 1?"));
        // Cancel must leave the tunnel up.
        host.dialog("Cancel");
        assertEquals("Connected", host.text("statusText"));

        host.tap("powerButton");
        host.dialog("Disconnect");
        assertEquals("Disconnected", host.text("statusText"));
        // The ongoing notification goes away once the service has stopped, which may take a few
        // looper steps.
        assertTrue(host.waitUntil(() -> !host.show().contains("notification:"), 3000));
        assertEquals("Disconnected", host.text("statusText"));
    }

    @Test
    public void switchReplacesTheTunnelWithoutADropAlertAndADropStillAlerts() {
        launch();
        connect("Tokyo, Japan", "Tokyo 2");
        host.tap("Tokyo 10");
        // While connected, tapping another row asks before switching.
        assertTrue(host.show().contains("dialog: Allow IP change? | Switch VPN connection from Tokyo 2 to Tokyo 10?"));
        host.dialog("Cancel");
        assertEquals("IP switch canceled.", host.text("ipChangeText"));
        assertEquals("Tokyo 2", host.text("serverText"));

        // The receiver adds while the test reads the list, hence a list that copies on write.
        List<String> statuses = new CopyOnWriteArrayList<>();
        // Records every status broadcast during the switch, to prove that no Disconnected status
        // is sent between the two tunnels.
        host.activity().getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(SecureVpnService.EXTRA_STATUS));
            }
        }, new IntentFilter(SecureVpnService.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED);
        host.tap("Tokyo 10");
        host.dialog("Allow");
        assertTrue(host.waitUntil(() -> host.show().contains("Connected to Tokyo 10"), 10000));
        assertEquals("Connected", host.text("statusText"));
        assertEquals("10.8.0.10/32\n203.0.113.10:51820", host.text("profileDetailText"));
        // The recorded statuses are printed if this fails.
        assertFalse(statuses.toString(), statuses.contains("Disconnected"));
        assertFalse(host.show().contains("VPN disconnected"));

        // A drop the app did not start must still raise the alert notification.
        host.drop();
        assertTrue(host.waitUntil(() -> host.show().contains("notification: VPN disconnected | Tokyo 10 disconnected unexpectedly."), 3000));
        assertEquals("Disconnected", host.text("statusText"));
    }

    @Test
    public void checkIpTakesTheFirstServiceThatAnswers() {
        launch();
        // The first IP service, asked at "/", fails, so the check must fall through to the one
        // asked at /ip.
        server.faults.put("/", 503);
        host.tap("checkIpButton");
        assertTrue(host.waitUntil(() -> host.text("currentIpText").equals("Current IP: 127.0.0.1"), 10000));
        assertTrue(server.requests.contains("ifconfig.me/ip"));

        // The "/" fault is still set, so both services now fail and the check gives up.
        server.faults.put("/ip", 503);
        host.tap("checkIpButton");
        assertTrue(host.waitUntil(() -> host.text("currentIpText").equals("Could not check IP. Try again."), 10000));
        // The button label is restored after a failure.
        assertEquals("Check IP", host.text("checkIpButton"));
    }

    @Test
    public void configThatWireGuardRejectsEndsInFailed() throws Exception {
        // The config still has a valid layout, but its peer key is one that WireGuard rejects when
        // the tunnel comes up.
        write("vpn/configs/paris-1.conf", config("10.9.0.1/32", "not-a-key", "198.51.100.1:51820"));
        launch();
        requestConnect("Paris, France", "Paris 1");
        assertTrue(host.waitUntil(() -> host.text("statusText").equals("Failed"), 10000));
        String error = host.text("ipChangeText");
        assertTrue(error, error.startsWith("Could not connect to Paris 1: "));
        // The same error is shown as a toast.
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitUntil(() -> host.show().contains("notification: VPN connection failed | " + error), 3000));
        // After a second the status must still read Failed rather than being reset.
        host.waitFor(1000);
        assertEquals("Failed", host.text("statusText"));
    }

    @Test
    public void configProblemsAreExplainedBeforeTheServiceStarts() throws Exception {
        // Three entries in one city: a missing file (not-found), an empty config URL, and a config
        // without a Peer section.
        write(LIST, "[" + server("a", "Lisbon 1", "Lisbon", "Portugal", "configs/missing.conf", "")
                + "," + server("b", "Lisbon 2", "Lisbon", "Portugal", "", "")
                + "," + server("c", "Lisbon 3", "Lisbon", "Portugal", "configs/no-peer.conf", "") + "]");
        write("vpn/configs/no-peer.conf", "[Interface]\nAddress = 10.0.0.2/32\n");
        host = new Host();
        assertTrue(host.waitUntil(() -> host.show().contains("Lisbon, Portugal (3)"), 5000));
        host.tap("Lisbon, Portugal");
        // Lisbon 1 is selected by default as the first entry.
        host.tap("powerButton");
        // Answered twice, like requestConnect does. Host allows consent once and keeps it, so the
        // later attempts need no answers.
        host.answer(true);
        host.answer(true);
        // Each problem ends in "Config error" before any tunnel starts.
        expectConfigError("VPN file was not found on the server.");
        host.tap("Lisbon 2");
        host.tap("powerButton");
        expectConfigError("VPN config URL is missing.");
        host.tap("Lisbon 3");
        host.tap("powerButton");
        expectConfigError("Invalid VPN config file.");
    }

    private void expectConfigError(String message) {
        assertTrue(host.waitUntil(() -> host.text("statusText").equals("Config error"), 10000));
        assertEquals("Could not load VPN config: " + message, host.text("ipChangeText"));
    }

    /**
     * Returns once the default list has loaded and its Tokyo group is shown.
     */
    private void launch() {
        host = new Host();
        assertTrue(host.waitUntil(() -> host.show().contains("Tokyo, Japan (2)"), 5000));
    }

    private void connect(String city, String name) {
        requestConnect(city, name);
        assertTrue(host.waitUntil(() -> host.text("statusText").equals("Connected"), 10000));
    }

    /**
     * The two answers cover the notification permission and VPN consent; Host.answer answers
     * whichever prompt is open, and does nothing when none is open.
     */
    private void requestConnect(String city, String name) {
        host.tap(city);
        host.tap(name);
        host.tap("powerButton");
        host.answer(true);
        host.answer(true);
    }

    private void refreshAndExpect(String toast) {
        host.tap("refreshProfilesButton");
        assertTrue(toast, host.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /**
     * The index counts group headers and profile rows alike.
     */
    private View row(int index) {
        return ((LinearLayout) host.activity().findViewById(R.id.profileList)).getChildAt(index);
    }

    private Object drawable(int id) {
        return host.activity().getDrawable(id).getConstantState();
    }

    /**
     * Empty arguments stay as "" fields rather than being left out.
     */
    private static String server(String id, String name, String city, String country, String configFileUrl, String ip) {
        return String.format("{\"id\": \"%s\", \"serverName\": \"%s\", \"city\": \"%s\", \"country\": \"%s\", \"configFileUrl\": \"%s\", \"ip\": \"%s\"}",
                id, name, city, country, configFileUrl, ip);
    }

    /**
     * Every config shares one interface private key; only the address, the peer key and the
     * endpoint vary.
     */
    private static String config(String address, String peerKey, String endpoint) {
        return "[Interface]\nPrivateKey = SCVMiFgdKg0pNExmCsf6M6Sp9mjbhAOfhU9NU07xsM4=\nAddress = " + address
                + "\n\n[Peer]\nPublicKey = " + peerKey + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = " + endpoint + "\n";
    }

    /**
     * Creates parent folders, so nested paths such as vpn/configs/... can be written.
     */
    private void write(String name, String text) throws IOException {
        Path file = folder.getRoot().toPath().resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
