/*
 * Calls VpnProfileRepository directly against StubServer. It checks which JSON shapes of the
 * server list are accepted, that failed fetches leave the cached list in place, and how often a
 * request is retried. Each test writes vpn/vpn-files.json into a fresh temporary folder, and a new
 * repository on the same application reads the cache an earlier one wrote.
 */
package com.obnevio.securevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnevio.securevpn.stubs.StubServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnProfileRepositoryTest {
    /**
     * Request path of the list; the server records requests prefixed with servers.example.
     */
    private static final String LIST_PATH = "/vpn/vpn-files.json";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private VpnProfileRepository repository;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(folder.getRoot().toPath());
        repository = new VpnProfileRepository(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void listIsReadFromEachShapeWithoutInactiveEntries() throws Exception {
        // Bare-array shape; the entry with active false is dropped.
        writeList("[{\"name\": \"A\"}, {\"name\": \"B\", \"active\": false}]");
        assertEquals(Collections.singletonList("A"), names(repository.fetchProfiles()));
        // A "vpnFiles" key is read like "servers".
        writeList("{\"vpnFiles\": [{\"name\": \"C\"}]}");
        assertEquals(Collections.singletonList("C"), names(repository.fetchProfiles()));
        // An unknown key such as "files" gives an empty list, not an error.
        writeList("{\"files\": [{\"name\": \"D\"}]}");
        assertTrue(repository.fetchProfiles().isEmpty());
    }

    @Test
    public void responsesThatDoNotParseKeepTheCachedList() throws Exception {
        writeList("{\"servers\": [{\"name\": \"A\"}]}");
        repository.fetchProfiles();
        // An HTML body fails with an IOException and this message before any JSON parsing.
        writeList("<!DOCTYPE html><html>Maintenance</html>");
        try {
            repository.fetchProfiles();
            fail();
        } catch (IOException expected) {
            assertEquals("Server returned an HTML error page", expected.getMessage());
        }
        // Truncated JSON fails with a JSONException instead.
        writeList("{\"servers\": [{\"name\": ");
        try {
            repository.fetchProfiles();
            fail();
        } catch (JSONException expected) {
        }
        // A new repository reads the stored cache, which still holds A from the first fetch.
        assertEquals(Collections.singletonList("A"), names(new VpnProfileRepository(RuntimeEnvironment.getApplication()).loadCachedProfiles()));
    }

    @Test
    public void requestsAreRetriedOnServerErrorsButNotOnNotFound() throws Exception {
        server.faults.put(LIST_PATH, 503);
        // A 503 is tried three times in all.
        fetchFails("Server returned HTTP 503");
        assertEquals(3, Collections.frequency(server.requests, "servers.example" + LIST_PATH));

        server.faults.clear();
        server.requests.clear();
        // Not-found is not retried: exactly one request.
        fetchFails("Server returned HTTP 404");
        assertEquals(1, Collections.frequency(server.requests, "servers.example" + LIST_PATH));
    }

    private void fetchFails(String message) throws JSONException {
        try {
            repository.fetchProfiles();
            fail();
        } catch (IOException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    private void writeList(String json) throws IOException {
        Path file = folder.getRoot().toPath().resolve("vpn/vpn-files.json");
        Files.createDirectories(file.getParent());
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> names(List<WireGuardProfile> profiles) {
        return profiles.stream().map(profile -> profile.name).collect(Collectors.toList());
    }
}
