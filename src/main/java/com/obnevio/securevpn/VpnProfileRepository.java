/*
 * Downloads the list of WireGuard servers from one fixed URL and fetches single config files that
 * the list points to. The last list that parsed is kept as raw JSON in private preferences, so
 * loadCachedProfiles can show servers with no network. All requests go through getWithRetry, which
 * allows three attempts with growing pauses for errors judged transient, and through a connection
 * bound to a network other than a VPN when one exists, so requests avoid the app's own tunnel.
 * Only profiles marked active are returned. The fetch methods block on network I/O and sleeps.
 */
package com.obnevio.securevpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnProfileRepository {
    private static final String PREFS_NAME = "secure_vpn_server_cache";
    private static final String PREF_SERVER_LIST_JSON = "server_list_json";
    /**
     * With a 700 ms base, a first failure waits 700 ms and a second waits 1400 ms; a third failure
     * is thrown, so at most 2100 ms are spent waiting.
     */
    private static final int REQUEST_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 700;
    private final Context context;

    public VpnProfileRepository(Context context) {
        // The application context is kept rather than the one passed in, so the repository can
        // outlive an activity.
        this.context = context.getApplicationContext();
    }

    public List<WireGuardProfile> loadCachedProfiles() {
        String cached = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_SERVER_LIST_JSON, "");
        // An empty or unreadable cache gives an empty list rather than an error.
        if (cached.isEmpty()) return new ArrayList<>();
        try { return parseProfiles(cached); } catch (JSONException ignored) { return new ArrayList<>(); }
    }

    public List<WireGuardProfile> fetchProfiles() throws IOException, JSONException {
        String json = getWithRetry(BuildConfig.VPN_SERVER_LIST_URL);
        List<WireGuardProfile> profiles = parseProfiles(json);
        // The cache is written only after parsing succeeds, so a malformed response never replaces
        // a good list.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREF_SERVER_LIST_JSON, json).apply();
        return profiles;
    }

    public String fetchConfigContent(WireGuardProfile profile) throws IOException {
        if (profile.configFileUrl.isEmpty()) throw new IOException("Config file URL is empty");
        // A relative path such as configs/de.conf resolves into the same directory as the list
        // file; an absolute URL is used as is.
        String config = getWithRetry(resolveConfigUrl(profile.configFileUrl));
        // Both section headers must appear, or the text is rejected before it reaches the tunnel
        // parser.
        if (!config.contains("[Interface]") || !config.contains("[Peer]")) throw new IOException("Invalid WireGuard config response");
        return config;
    }

    private List<WireGuardProfile> parseProfiles(String json) throws JSONException {
        // A top-level array is accepted, as is an object holding a "servers" array or, failing
        // that, a "vpnFiles" array; neither gives an empty list. An element that is not an object
        // aborts the whole parse.
        Object root = json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json);
        JSONArray array = root instanceof JSONArray ? (JSONArray) root : ((JSONObject) root).optJSONArray("servers");
        if (array == null && root instanceof JSONObject) array = ((JSONObject) root).optJSONArray("vpnFiles");
        if (array == null) array = new JSONArray();

        List<WireGuardProfile> profiles = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            WireGuardProfile profile = WireGuardProfile.fromServerJson(array.getJSONObject(i));
            if (profile.active) profiles.add(profile);
        }
        return profiles;
    }

    private String resolveConfigUrl(String configFileUrl) throws MalformedURLException {
        URL listUrl = new URL(BuildConfig.VPN_SERVER_LIST_URL);
        return new URL(listUrl, configFileUrl).toString();
    }

    private String getWithRetry(String urlValue) throws IOException {
        IOException lastError = null;
        for (int attempt = 1; attempt <= REQUEST_RETRIES; attempt++) {
            try {
                return get(urlValue);
            } catch (IOException error) {
                lastError = error;
                // Errors judged not transient, such as HTTP 404, fail after one attempt.
                if (attempt == REQUEST_RETRIES || !isRetryable(error)) break;
                sleepBeforeRetry(attempt);
            }
        }
        throw lastError == null ? new IOException("Network request failed") : lastError;
    }

    private String get(String urlValue) throws IOException {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(urlValue);
            connection = openConnection(url);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json, text/plain, */*");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", "SecureVPN/2.0");

            int code = connection.getResponseCode();
            // The "HTTP <code>" wording is what isRetryable matches on.
            if (code < 200 || code >= 300) throw new IOException("Server returned HTTP " + code);

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) response.append(line).append('\n');
            String text = response.toString().trim();
            if (text.isEmpty()) throw new IOException("Server returned an empty response");
            // An error page sent with a 2xx code would otherwise pass as JSON or config text.
            if (text.startsWith("<!DOCTYPE") || text.startsWith("<html") || text.startsWith("<HTML")) throw new IOException("Server returned an HTML error page");
            return text;
        } finally {
            // The reader is closed and the connection released whether the request succeeds or
            // fails.
            if (reader != null) reader.close();
            if (connection != null) connection.disconnect();
        }
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        Network network = findNonVpnNetwork();
        // Opening through the chosen network sends the request over that network; with none found,
        // default routing is used. A URL that is not HTTP is rejected.
        URLConnection connection = network == null ? url.openConnection() : network.openConnection(url);
        if (!(connection instanceof HttpURLConnection)) throw new IOException("Unsupported server connection");
        return (HttpURLConnection) connection;
    }

    private Network findNonVpnNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return null;

        Network dataNetwork = null;
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities caps = manager.getNetworkCapabilities(network);
            if (caps == null) continue;
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;

            // The first validated network wins at once; otherwise the first unvalidated one that
            // has internet is used, and null results when there is none.
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return network;
            if (dataNetwork == null) dataNetwork = network;
        }
        return dataNetwork;
    }

    private boolean isRetryable(IOException error) {
        String message = error.getMessage();
        // Errors are classed by message text; a missing message counts as transient.
        if (message == null) return true;
        String lower = message.toLowerCase(Locale.US);
        if (lower.contains("http 408") || lower.contains("http 409") || lower.contains("http 415") || lower.contains("http 425") || lower.contains("http 429") || lower.contains("http 500") || lower.contains("http 502") || lower.contains("http 503") || lower.contains("http 504")) return true;
        return lower.contains("timed out") || lower.contains("reset") || lower.contains("unable to resolve host") || lower.contains("network is unreachable");
    }

    private void sleepBeforeRetry(int attempt) throws IOException {
        try {
            // The pause grows with the attempt number. An interrupt keeps the thread's interrupted
            // flag and ends the retries with an IOException.
            Thread.sleep(RETRY_DELAY_MS * attempt);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Network request interrupted", error);
        }
    }
}
