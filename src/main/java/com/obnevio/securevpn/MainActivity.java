/*
 * Runs the main VPN screen: it lists WireGuard servers grouped by city, connects, disconnects or
 * switches through SecureVpnService, and compares the public IP seen before and after connecting.
 * Profiles show first from the repository cache and are then refreshed from the network. They are
 * grouped into cityGroups and drawn as a one-open-at-a-time expandable list. A connect runs in
 * order: notification permission, VPN permission, config download, a before-IP lookup, then the
 * service start. Status broadcasts from the service feed renderState, which starts the retrying
 * after-connect IP check once status reads "Connected". Worker threads only read shared fields and
 * post every write back through runOnUiThread.
 */
package com.obnevio.securevpn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Screen state lives in plain fields that only the UI thread writes. The IP-check flags and the
 * ipCheckRun counter decide whether a finished background lookup may still update the screen.
 */
public class MainActivity extends Activity {
    /**
     * Request codes that tell apart the VPN consent result in onActivityResult and the
     * notification result in onRequestPermissionsResult.
     */
    private static final int VPN_PERMISSION_REQUEST = 120;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 121;
    /**
     * Bundle keys that keep the open city group and the highlighted row across activity
     * recreation.
     */
    private static final String STATE_EXPANDED_CITY_GROUP = "expanded_city_group";
    private static final String STATE_HIGHLIGHTED_PROFILE = "highlighted_profile";
    /**
     * Preferences file and key that store the id of the last chosen profile. applyProfiles also
     * accepts a stored name that matches.
     */
    private static final String PREFS_NAME = "secure_vpn_profiles";
    private static final String PREF_SELECTED = "selected_profile";
    /**
     * The after-connect check sleeps this long before each of its IP_CHECK_RETRIES lookups, so it
     * waits 6 × 1.5 s = 9 s in all before giving up, plus lookup time.
     */
    private static final long IP_CHECK_RETRY_DELAY_MS = 1500L;
    private static final int IP_CHECK_RETRIES = 6;
    /**
     * Public IP lookup services, tried in this order by fetchCurrentIp until one answers with a
     * non-empty first line.
     */
    private static final String[] IP_CHECK_URLS = new String[] {
            "https://api.ipify.org",
            "https://checkip.amazonaws.com",
            "https://ifconfig.me/ip"
    };

    /**
     * The full list from the last applyProfiles call. City groups are built from it.
     */
    private final List<WireGuardProfile> allProfiles = new ArrayList<>();
    /**
     * A copy of allProfiles, used to test whether anything is shown and to pick the first profile
     * as fallback.
     */
    private final List<WireGuardProfile> profiles = new ArrayList<>();
    /**
     * Groups sorted by city and then country, each holding its own naturally sorted profiles.
     * renderProfiles draws from this list.
     */
    private final List<CityGroup> cityGroups = new ArrayList<>();

    private LinearLayout rootContent;
    private TextView statusText;
    private TextView serverText;
    private TextView profileDetailText;
    private TextView currentIpText;
    private TextView ipChangeText;
    private TextView durationText;
    private TextView downloadText;
    private TextView uploadText;
    private Button checkIpButton;
    private Button refreshProfilesButton;
    private ImageView shieldIcon;
    private ImageButton powerButton;
    private TextView categoryEmptyText;
    private LinearLayout profileList;
    private VpnProfileRepository profileRepository;
    /**
     * Key of the single expanded city group, or empty when all groups are collapsed. It survives
     * recreation through the saved Bundle.
     */
    private String expandedCityGroupKey = "";
    /**
     * Id of the row drawn as selected. It is set on select, switch and connect, and cleared on
     * disconnect, so it can differ from selectedProfile.
     */
    private String highlightedProfileId = "";
    private WireGuardProfile selectedProfile;
    /**
     * True while the last service broadcast said "Connected" or "Connecting". Only statusReceiver
     * writes it.
     */
    private boolean connected;
    /**
     * Set when a connect tap had to ask for notification permission first, so a grant can resume
     * that same connect.
     */
    private boolean connectAfterNotificationPermission;
    /**
     * Armed just before the service is started. It lets the first "Connected" render launch one
     * after-connect IP check, and is cleared when that check ends or on disconnect.
     */
    private boolean pendingIpChangeCheck;
    private boolean postConnectIpCheckRunning;
    private boolean switchingProfile;
    /**
     * Public IP seen before connecting. Empty means that lookup failed, and any later successful
     * lookup then counts as a change.
     */
    private String ipBeforeConnect = "";
    // Bumped by each disconnect and each new connect, so a stale after-connect check writes nothing.
    private int ipCheckRun;

    /**
     * Receives status broadcasts from SecureVpnService, but only between onStart and onStop. While
     * the screen is stopped, it keeps its last drawn state until the next broadcast.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(SecureVpnService.EXTRA_STATUS);
            // "Connecting" also counts as connected, so a tap on the power button during
            // connecting opens the disconnect dialog.
            connected = "Connected".equals(status) || "Connecting".equals(status);
            String error = intent.getStringExtra(SecureVpnService.EXTRA_ERROR);
            // A missing status is drawn as "Disconnected". Missing counters default to 0.
            renderState(
                    status == null ? "Disconnected" : status,
                    intent.getLongExtra(SecureVpnService.EXTRA_DURATION, 0L),
                    intent.getLongExtra(SecureVpnService.EXTRA_DOWN, 0L),
                    intent.getLongExtra(SecureVpnService.EXTRA_UP, 0L)
            );
            // An error text is shown only with a "Failed" status and only when it holds more than
            // whitespace.
            if ("Failed".equals(status) && error != null && !error.trim().isEmpty()) {
                ipChangeText.setText(error);
                Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the expanded group and the highlight are restored. Connection flags start false
        // until a broadcast arrives.
        if (savedInstanceState != null) {
            expandedCityGroupKey = savedInstanceState.getString(STATE_EXPANDED_CITY_GROUP, "");
            highlightedProfileId = savedInstanceState.getString(STATE_HIGHLIGHTED_PROFILE, "");
        }
        profileRepository = new VpnProfileRepository(this);
        // bindViews must run before renderState, because renderState writes to every bound view.
        // displayName handles the still-null selectedProfile.
        setContentView(R.layout.activity_main);
        bindViews();
        renderState("Disconnected", 0L, 0L, 0L);
        loadProfiles();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_EXPANDED_CITY_GROUP, expandedCityGroupKey);
        outState.putString(STATE_HIGHLIGHTED_PROFILE, highlightedProfileId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(SecureVpnService.ACTION_STATUS);
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        // Paired with onStart, so the receiver is never registered twice.
        unregisterReceiver(statusReceiver);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denied or canceled VPN consent returns a result other than RESULT_OK and starts
        // nothing.
        if (requestCode == VPN_PERMISSION_REQUEST && resultCode == RESULT_OK) {
            startVpn();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, because just one permission is requested. A grant
        // resumes the connect only if the request came from a connect tap.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (connectAfterNotificationPermission) {
                connectAfterNotificationPermission = false;
                requestVpnPermissionAndStart();
            }
        } else if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            // On denial the pending connect is dropped. A later tap asks again, because the
            // permission is still not granted.
            connectAfterNotificationPermission = false;
            Toast.makeText(this, "Allow notifications to show VPN disconnect alerts.", Toast.LENGTH_LONG).show();
        }
    }

    private void bindViews() {
        rootContent = findViewById(R.id.rootContent);
        statusText = findViewById(R.id.statusText);
        serverText = findViewById(R.id.serverText);
        profileDetailText = findViewById(R.id.profileDetailText);
        currentIpText = findViewById(R.id.currentIpText);
        ipChangeText = findViewById(R.id.ipChangeText);
        durationText = findViewById(R.id.durationText);
        downloadText = findViewById(R.id.downloadText);
        uploadText = findViewById(R.id.uploadText);
        checkIpButton = findViewById(R.id.checkIpButton);
        refreshProfilesButton = findViewById(R.id.refreshProfilesButton);
        shieldIcon = findViewById(R.id.shieldIcon);
        powerButton = findViewById(R.id.powerButton);
        categoryEmptyText = findViewById(R.id.categoryEmptyText);
        profileList = findViewById(R.id.profileList);

        shieldIcon.setImageResource(R.drawable.ic_shield);
        powerButton.setImageResource(R.drawable.ic_power);

        powerButton.setOnClickListener(v -> toggleVpn());
        checkIpButton.setOnClickListener(v -> checkCurrentIp());
        refreshProfilesButton.setOnClickListener(v -> refreshProfiles(true));
        applySystemBarInsets();
    }

    private void applySystemBarInsets() {
        // The layout padding is captured once, so each inset pass adds system bar sizes to the
        // original values instead of piling them onto earlier results.
        final int baseLeft = rootContent.getPaddingLeft();
        final int baseTop = rootContent.getPaddingTop();
        final int baseRight = rootContent.getPaddingRight();
        final int baseBottom = rootContent.getPaddingBottom();
        rootContent.setOnApplyWindowInsetsListener((view, insets) -> {
            int topInset = insets.getSystemWindowInsetTop();
            int bottomInset = insets.getSystemWindowInsetBottom();
            int leftInset = insets.getSystemWindowInsetLeft();
            int rightInset = insets.getSystemWindowInsetRight();
            view.setPadding(
                    baseLeft + leftInset,
                    baseTop + topInset,
                    baseRight + rightInset,
                    baseBottom + bottomInset
            );
            return insets;
        });
        // Asks for an inset pass now, so the padding is set even if the window already dispatched
        // insets earlier.
        rootContent.requestApplyInsets();
    }

    /**
     * Steps run in a fixed order. Connected leads to the disconnect dialog. With no profile it
     * stops. If notification permission has to be asked, the connect resumes in
     * onRequestPermissionsResult. Otherwise it goes straight to VPN consent.
     */
    private void toggleVpn() {
        if (connected) {
            showDisconnectConfirmationDialog();
            return;
        }
        if (selectedProfile == null) {
            Toast.makeText(this, "No VPN profiles are available in this build.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (requestNotificationPermissionForConnect()) {
            return;
        }
        requestVpnPermissionAndStart();
    }

    private void requestVpnPermissionAndStart() {
        // prepare returns null once the user has already approved this app as the VPN, so consent
        // is asked only the first time.
        Intent permissionIntent = VpnService.prepare(this);
        if (permissionIntent != null) {
            startActivityForResult(permissionIntent, VPN_PERMISSION_REQUEST);
        } else {
            startVpn();
        }
    }

    private boolean requestNotificationPermissionForConnect() {
        // Below Android 13 no runtime notification permission exists, so the connect goes on at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Returning true tells toggleVpn to stop here and leave the rest to the permission
        // callback.
        connectAfterNotificationPermission = true;
        requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATION_PERMISSION_REQUEST);
        return true;
    }

    private void showDisconnectConfirmationDialog() {
        // Nothing changes until the user taps Disconnect. Cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Disconnect VPN?")
                .setMessage("Stop the current VPN connection to " + displayName() + "?")
                .setPositiveButton("Disconnect", (dialog, which) -> disconnectVpn())
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void disconnectVpn() {
        // The IP-check flags are cleared before the service is told to stop. A late "Connected"
        // broadcast then cannot start an after-connect check. A check cut short leaves no progress
        // text behind.
        if (postConnectIpCheckRunning) currentIpText.setText(R.string.current_ip_empty);
        pendingIpChangeCheck = false;
        postConnectIpCheckRunning = false;
        switchingProfile = false;
        ipBeforeConnect = "";
        // Bumping the run counter makes any after-connect check still running throw away its
        // result instead of writing it.
        ipCheckRun++;
        highlightedProfileId = "";
        ipChangeText.setText("IP change check not run");
        // This only redraws the screen. The connected flag stays as it is until the service's next
        // broadcast.
        renderState("Disconnected", 0L, 0L, 0L);
        Intent intent = new Intent(this, SecureVpnService.class);
        intent.setAction(SecureVpnService.ACTION_DISCONNECT);
        startService(intent);
    }

    private void startVpn() {
        if (selectedProfile == null) {
            Toast.makeText(this, "Choose a WireGuard profile first.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The row is highlighted before the config loads, so the list shows which server is being
        // connected.
        highlightedProfileId = selectedProfile.id;
        renderState("Connecting", 0L, 0L, 0L);
        fetchSelectedConfigAndStart();
    }

    private void fetchSelectedConfigAndStart() {
        // The power button stays disabled while the config downloads, so a second tap can't start
        // a parallel fetch.
        powerButton.setEnabled(false);
        statusText.setText("Loading config");
        ipChangeText.setText("Loading VPN config from server...");
        // The profile is taken now, so a row tapped while the config loads can't lend its name to
        // this config.
        WireGuardProfile profile = selectedProfile;
        new Thread(() -> {
            try {
                // Network and parsing run off the UI thread. The profile is copied with metadata
                // read from the downloaded config.
                String config = profileRepository.fetchConfigContent(profile);
                WireGuardProfile runtimeProfile = profile.withRuntimeConfigMetadata(config);
                // A config that lacks an address, endpoint or public key becomes an IOException.
                // It reaches the same error branch as a network failure, and the user gets one
                // message path.
                if (!runtimeProfile.isUsable()) {
                    throw new IOException("Invalid WireGuard config: missing address, endpoint, or public key");
                }
                runOnUiThread(() -> {
                    // The runtime copy replaces the list profile, so the service intent and the
                    // details text use the address and endpoint from the config.
                    selectedProfile = runtimeProfile;
                    powerButton.setEnabled(true);
                    checkIpBeforeStartingVpn(config);
                });
            } catch (IOException exception) {
                // On failure only the button and texts are reset. The row highlight and the
                // "Connecting" look set by startVpn stay until the next render.
                runOnUiThread(() -> {
                    powerButton.setEnabled(true);
                    statusText.setText("Config error");
                    ipChangeText.setText(configErrorMessage(exception));
                    Toast.makeText(MainActivity.this, configErrorMessage(exception), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private String configErrorMessage(IOException exception) {
        return "Could not load VPN config: " + friendlyNetworkMessage(exception);
    }

    private void startVpnService(String runtimeConfig) {
        Intent intent = new Intent(this, SecureVpnService.class);
        intent.setAction(SecureVpnService.ACTION_CONNECT);
        // Reads selectedProfile, which checkIpBeforeStartingVpn has just reset to the profile the
        // config belongs to.
        intent.putExtra(SecureVpnService.EXTRA_SERVER, selectedProfile.name);
        intent.putExtra(SecureVpnService.EXTRA_ENDPOINT, selectedProfile.endpoint);
        intent.putExtra(SecureVpnService.EXTRA_CONFIG, runtimeConfig);
        // From Android 8 onward a background start of this service has to be a foreground-service
        // start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void checkIpBeforeStartingVpn(String runtimeConfig) {
        // Clears the previous check state and bumps the run counter, so any after-connect check
        // still running from an earlier connect stops writing to the screen.
        pendingIpChangeCheck = false;
        postConnectIpCheckRunning = false;
        ipBeforeConnect = "";
        ipCheckRun++;
        powerButton.setEnabled(false);
        currentIpText.setText(switchingProfile
                ? "Checking IP before switch..."
                : "Checking IP before connection...");
        ipChangeText.setText(switchingProfile
                ? "Preparing to switch IP..."
                : "Waiting to compare IP change...");
        // Captured before the lookup, so the config and the server name reach the service as a
        // matching pair.
        WireGuardProfile profile = selectedProfile;
        new Thread(() -> {
            String beforeIp = "";
            try {
                // A failed lookup is swallowed and leaves beforeIp empty. The connect goes on, and
                // the later check only reports the connected IP.
                beforeIp = fetchCurrentIp();
            } catch (IOException ignored) {
            }
            String finalBeforeIp = beforeIp;
            runOnUiThread(() -> {
                ipBeforeConnect = finalBeforeIp;
                if (ipBeforeConnect.isEmpty()) {
                    currentIpText.setText("Before IP check failed. Connecting anyway...");
                    ipChangeText.setText("Will check connected IP only.");
                } else {
                    currentIpText.setText("Before IP: " + ipBeforeConnect);
                    ipChangeText.setText(switchingProfile
                            ? "Switching, then checking for IP change..."
                            : "Connecting, then checking for IP change...");
                }
                powerButton.setEnabled(true);
                // Armed only after the before-IP is stored. The "Connected" broadcast that follows
                // then compares against a known value, or knows that there is none.
                pendingIpChangeCheck = true;
                // A row tapped during the lookup doesn't change which server this config connects.
                selectedProfile = profile;
                startVpnService(runtimeConfig);
            });
        }).start();
    }

    private void checkIpAfterConnected() {
        // renderState calls this on every "Connected" render. These two flags let it run once per
        // connect.
        if (!pendingIpChangeCheck || postConnectIpCheckRunning) {
            return;
        }
        postConnectIpCheckRunning = true;
        currentIpText.setText("Checking connected IP...");
        // The current run number is captured, so results are dropped if a disconnect or a new
        // connect bumps the counter meanwhile.
        int run = ipCheckRun;
        new Thread(() -> {
            String afterIp = "";
            boolean changed = false;
            // Each attempt sleeps first, which gives the tunnel time to route traffic. A failed
            // lookup or an IP equal to the before-IP moves on to the next attempt.
            for (int attempt = 1; attempt <= IP_CHECK_RETRIES; attempt++) {
                try {
                    Thread.sleep(IP_CHECK_RETRY_DELAY_MS);
                    afterIp = fetchCurrentIp();
                    // With no before-IP, any successful lookup ends the loop. Otherwise only a
                    // different IP does. For example, with before X, attempt 1 returns X and goes
                    // on, attempt 2 returns Y and stops with changed true.
                    if (ipBeforeConnect.isEmpty() || !afterIp.equals(ipBeforeConnect)) {
                        changed = true;
                        break;
                    }
                } catch (IOException | InterruptedException ignored) {
                }
                // Progress is posted only for attempts that didn't end the loop, and only while
                // the run is still current.
                int finalAttempt = attempt;
                runOnUiThread(() -> {
                    if (run == ipCheckRun) currentIpText.setText("Checking connected IP... " + finalAttempt + "/" + IP_CHECK_RETRIES);
                });
            }
            // afterIp keeps the last successful lookup. If attempt 5 returns X and attempt 6
            // fails, the result is "IP not changed after retry: X", not a failure.
            String finalAfterIp = afterIp;
            boolean finalChanged = changed;
            runOnUiThread(() -> {
                // A stale run returns without touching the flags. Whoever bumped the counter has
                // already reset them.
                if (run != ipCheckRun) return;
                if (finalAfterIp.isEmpty()) {
                    currentIpText.setText("Could not check connected IP.");
                    ipChangeText.setText("IP change check failed.");
                } else {
                    currentIpText.setText("Current IP: " + finalAfterIp);
                    if (ipBeforeConnect.isEmpty()) {
                        ipChangeText.setText("Connected IP checked.");
                    } else if (finalChanged) {
                        ipChangeText.setText("IP changed: " + ipBeforeConnect + " -> " + finalAfterIp);
                    } else {
                        ipChangeText.setText("IP not changed after retry: " + finalAfterIp);
                    }
                }
                // Clearing these flags ends the check. Only the next connect can arm another one.
                pendingIpChangeCheck = false;
                postConnectIpCheckRunning = false;
                switchingProfile = false;
            });
        }).start();
    }

    private void checkCurrentIp() {
        // A manual lookup does not use the run counter. The disabled button keeps manual lookups
        // from overlapping.
        checkIpButton.setEnabled(false);
        checkIpButton.setText("Checking...");
        currentIpText.setText("Looking up current public IP...");
        new Thread(() -> {
            try {
                String ipAddress = fetchCurrentIp();
                runOnUiThread(() -> {
                    currentIpText.setText("Current IP: " + ipAddress);
                    checkIpButton.setText(R.string.check_ip);
                    checkIpButton.setEnabled(true);
                });
            } catch (IOException exception) {
                runOnUiThread(() -> {
                    currentIpText.setText("Could not check IP. Try again.");
                    checkIpButton.setText(R.string.check_ip);
                    checkIpButton.setEnabled(true);
                });
            }
        }).start();
    }

    // Tries each IP lookup service in turn and returns the first non-empty answer.
    private String fetchCurrentIp() throws IOException {
        // When no service returns an address, the last service's exception is thrown, so the
        // caller sees the most recent failure.
        IOException lastException = null;
        for (String ipCheckUrl : IP_CHECK_URLS) {
            try {
                String ipAddress = fetchCurrentIpFrom(ipCheckUrl);
                if (!ipAddress.isEmpty()) {
                    return ipAddress;
                }
            } catch (IOException exception) {
                lastException = exception;
            }
        }
        throw lastException == null ? new IOException("No IP check endpoint responded") : lastException;
    }

    private String fetchCurrentIpFrom(String ipCheckUrl) throws IOException {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(ipCheckUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Six-second connect and read limits, so one service that doesn't respond delays the
            // fallback chain by a bounded time.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "SecureVPN/1.0");

            int responseCode = connection.getResponseCode();
            // A non-2xx response throws with the code in its text. friendlyNetworkMessage later
            // matches such codes, as in "http 503".
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("IP check failed with HTTP " + responseCode);
            }

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line is read and then trimmed, because these services answer with the
            // bare address.
            String line = reader.readLine();
            if (line == null || line.trim().isEmpty()) {
                throw new IOException("Empty IP response from " + ipCheckUrl);
            }
            return line.trim();
        } finally {
            // The reader is closed and the connection released on every path, including a thrown
            // exception.
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void loadProfiles() {
        // Cached profiles are shown at once so the list isn't blank. A silent network refresh then
        // replaces them.
        List<WireGuardProfile> cachedProfiles = profileRepository.loadCachedProfiles();
        applyProfiles(cachedProfiles, false);
        refreshProfiles(false);
    }

    private void refreshProfiles(boolean userRequested) {
        // The refresh button stays disabled until this fetch ends, which keeps refreshes from
        // overlapping.
        refreshProfilesButton.setEnabled(false);
        if (userRequested) {
            Toast.makeText(this, "Refreshing VPN servers...", Toast.LENGTH_SHORT).show();
        }
        new Thread(() -> {
            try {
                List<WireGuardProfile> freshProfiles = profileRepository.fetchProfiles();
                runOnUiThread(() -> {
                    refreshProfilesButton.setEnabled(true);
                    applyProfiles(freshProfiles, true);
                    // An empty server list always gets a toast, even for the automatic refresh at
                    // startup.
                    if (freshProfiles.isEmpty()) {
                        Toast.makeText(MainActivity.this, "No active VPN servers found.", Toast.LENGTH_LONG).show();
                    } else if (userRequested) {
                        Toast.makeText(MainActivity.this, "VPN server list updated.", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    refreshProfilesButton.setEnabled(true);
                    String message = serverListErrorMessage(exception);
                    // An automatic refresh fails without a sound when a list is already shown. It
                    // is reported only if nothing is shown or the user asked for it.
                    if (profiles.isEmpty()) {
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    } else if (userRequested) {
                        Toast.makeText(MainActivity.this, message + " Showing cached VPN list.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    private String serverListErrorMessage(Exception exception) {
        return "Could not load VPN list: " + friendlyNetworkMessage(exception);
    }

    /**
     * The message is lowercased and matched by substring. Checks run in order and the first match
     * wins. For example, "IP check failed with HTTP 503" becomes "... http 503" and maps to the
     * temporarily-unavailable text.
     */
    private String friendlyNetworkMessage(Exception exception) {
        String detail = exception.getMessage();
        // An exception without a message falls back to its class's simple name, so the substring
        // checks still have text to match.
        if (detail == null || detail.trim().isEmpty()) {
            detail = exception.getClass().getSimpleName();
        }
        String normalized = detail.toLowerCase(Locale.US);
        // JSON problems are checked first, so a parse message that also names an HTTP code still
        // reads as bad server data.
        if (exception instanceof JSONException || normalized.contains("json")) {
            return "Invalid server list data. Try refresh.";
        }
        if (normalized.contains("http 404")) {
            return "VPN file was not found on the server.";
        }
        if (normalized.contains("http 415") || normalized.contains("http 429") || normalized.contains("http 500")
                || normalized.contains("http 502") || normalized.contains("http 503")
                || normalized.contains("http 504") || normalized.contains("html error page")) {
            return "Server is temporarily unavailable. Try again.";
        }
        if (normalized.contains("timed out") || normalized.contains("unable to resolve host")
                || normalized.contains("network is unreachable") || normalized.contains("failed to connect")
                || normalized.contains("connection reset")) {
            return "Network connection failed. Try again.";
        }
        if (normalized.contains("empty response")) {
            return "Server returned an empty response. Try again.";
        }
        if (normalized.contains("invalid wireguard config")) {
            return "Invalid VPN config file.";
        }
        if (normalized.contains("config file url is empty")) {
            return "VPN config URL is missing.";
        }
        // Any text that matches none of the patterns gets this generic advice.
        return "Please refresh and try again.";
    }

    /**
     * Replaces the shown list and picks a selection. A saved id or name wins, and otherwise the
     * first profile is used. resetMissingSelection is true only for network results, so an empty
     * cache never wipes the saved choice.
     */
    private void applyProfiles(List<WireGuardProfile> newProfiles, boolean resetMissingSelection) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String savedSelection = prefs.getString(PREF_SELECTED, "");
        allProfiles.clear();
        allProfiles.addAll(newProfiles);
        rebuildCityGroups();
        profiles.clear();
        profiles.addAll(allProfiles);
        // Cleared before matching, so a profile object from an older list never stays selected.
        selectedProfile = null;
        for (WireGuardProfile profile : allProfiles) {
            // The first profile whose id or name equals the saved value is chosen.
            if (profile.id.equals(savedSelection) || profile.name.equals(savedSelection)) {
                selectedProfile = profile;
                break;
            }
        }
        if (!profiles.contains(selectedProfile) && (!connected || selectedProfile == null)) {
            selectedProfile = null;
        }
        // The fallback to the first profile is not saved to preferences. Only an explicit select
        // or switch saves.
        if (selectedProfile == null && !profiles.isEmpty()) {
            selectedProfile = profiles.get(0);
        }
        // The stored choice is removed only when the server itself returned an empty list.
        if (resetMissingSelection && allProfiles.isEmpty()) {
            prefs.edit().remove(PREF_SELECTED).apply();
        }
        // Counters redraw as zero here. The next service broadcast restores the real values.
        renderState(connected ? "Connected" : "Disconnected", 0L, 0L, 0L);
    }

    /**
     * Builds the city groups from scratch. Profiles with blank city and country are left out, so
     * they appear in no group and no row.
     */
    private void rebuildCityGroups() {
        String previousExpandedKey = expandedCityGroupKey;
        Map<String, CityGroup> groupsByKey = new HashMap<>();
        for (WireGuardProfile profile : allProfiles) {
            CityGroup group = CityGroup.fromProfile(profile);
            if (group.isEmpty()) {
                continue;
            }
            // Groups merge by a lowercased key. The first profile seen in a group sets the casing
            // of its label.
            CityGroup existingGroup = groupsByKey.get(group.key);
            if (existingGroup == null) {
                existingGroup = group;
                groupsByKey.put(group.key, existingGroup);
            }
            existingGroup.profiles.add(profile);
        }
        cityGroups.clear();
        cityGroups.addAll(groupsByKey.values());
        // Groups sort by city and then country, both ignoring case.
        Collections.sort(cityGroups, (left, right) -> {
            int cityCompare = left.city.compareToIgnoreCase(right.city);
            if (cityCompare != 0) {
                return cityCompare;
            }
            return left.country.compareToIgnoreCase(right.country);
        });
        for (CityGroup group : cityGroups) {
            Collections.sort(group.profiles, (left, right) ->
                    naturalCompare(profileSortName(left), profileSortName(right)));
        }
        // The open group stays open only if a group with the same key still exists after the
        // rebuild.
        if (containsCityGroup(previousExpandedKey)) {
            expandedCityGroupKey = previousExpandedKey;
        } else {
            expandedCityGroupKey = "";
        }
    }

    private boolean containsCityGroup(String key) {
        // A blank key means nothing is expanded, and it never matches a group.
        if (key == null || key.trim().isEmpty()) {
            return false;
        }
        for (CityGroup group : cityGroups) {
            if (group.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    private void toggleCityGroup(CityGroup group) {
        // Opening one group closes the one before it. Tapping the open group closes it.
        expandedCityGroupKey = group.key.equals(expandedCityGroupKey) ? "" : group.key;
        renderState(connected ? "Connected" : "Disconnected", 0L, 0L, 0L);
    }

    private String profileSortName(WireGuardProfile profile) {
        // A profile with an empty name sorts by its id. A null id sorts as an empty string.
        String value = profile.name.isEmpty() ? profile.id : profile.name;
        return value == null ? "" : value;
    }

    // Case-insensitive comparison where runs of digits are compared by numeric value.
    private int naturalCompare(String left, String right) {
        int leftIndex = 0;
        int rightIndex = 0;
        while (leftIndex < left.length() && rightIndex < right.length()) {
            char leftChar = left.charAt(leftIndex);
            char rightChar = right.charAt(rightIndex);
            // When both sides are at a digit, each whole run of digits is read as one number, so
            // "10" counts as ten and not as '1' then '0'.
            if (Character.isDigit(leftChar) && Character.isDigit(rightChar)) {
                int leftStart = leftIndex;
                int rightStart = rightIndex;
                while (leftIndex < left.length() && Character.isDigit(left.charAt(leftIndex))) {
                    leftIndex++;
                }
                while (rightIndex < right.length() && Character.isDigit(right.charAt(rightIndex))) {
                    rightIndex++;
                }
                int leftNumber = Integer.parseInt(left.substring(leftStart, leftIndex));
                int rightNumber = Integer.parseInt(right.substring(rightStart, rightIndex));
                if (leftNumber != rightNumber) {
                    return leftNumber - rightNumber;
                }
                // Equal numbers such as "01" and "1" just move on. Both indexes already sit past
                // their digit runs.
                continue;
            }
            // Other characters compare after lowercasing, so "a" and "A" are equal here.
            int compare = Character.toLowerCase(leftChar) - Character.toLowerCase(rightChar);
            if (compare != 0) {
                return compare;
            }
            leftIndex++;
            rightIndex++;
        }
        // When one string is a prefix of the other, the shorter one sorts first.
        return left.length() - right.length();
    }

    /**
     * One location bucket with its display label, a case-insensitive key and the profiles that
     * belong to it.
     */
    private static final class CityGroup {
        private final String city;
        private final String country;
        private final String key;
        private final String label;
        private final List<WireGuardProfile> profiles = new ArrayList<>();

        private CityGroup(String city, String country) {
            this.city = city == null ? "" : city.trim();
            this.country = country == null ? "" : country.trim();
            // Key as lowercased "city|country". For example, " Oslo" and "Norway" give
            // "oslo|norway" and the label "Oslo, Norway".
            this.key = normalizedKey(this.city, this.country);
            this.label = locationLabel(this.city, this.country);
        }

        static CityGroup fromProfile(WireGuardProfile profile) {
            return new CityGroup(
                    profile.city == null ? "" : profile.city.trim(),
                    profile.country == null ? "" : profile.country.trim()
            );
        }

        /**
         * True when both parts are blank. rebuildCityGroups skips such profiles.
         */
        boolean isEmpty() {
            return city.isEmpty() && country.isEmpty();
        }

        /**
         * The label leaves out whichever part is blank, so no stray comma appears.
         */
        private static String locationLabel(String city, String country) {
            if (city.isEmpty() && country.isEmpty()) {
                return "Unknown location";
            }
            if (city.isEmpty()) {
                return country;
            }
            if (country.isEmpty()) {
                return city;
            }
            return city + ", " + country;
        }

        private static String normalizedKey(String city, String country) {
            return city.trim().toLowerCase(Locale.US) + "|" + country.trim().toLowerCase(Locale.US);
        }
    }

    private void saveSelectedProfile() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Only the id is stored, so a renamed profile is still found after a refresh.
        prefs.edit().putString(PREF_SELECTED, selectedProfile == null ? "" : selectedProfile.id).apply();
    }

    /**
     * Redraws the whole screen from one status and its counters, rebuilds the list rows, and may
     * start the after-connect IP check.
     */
    private void renderState(String status, long durationMillis, long downBytes, long upBytes) {
        statusText.setText(status);
        serverText.setText(displayName());
        profileDetailText.setText(profileDetails());
        durationText.setText(SecureVpnService.formatDuration(durationMillis));
        downloadText.setText(formatBytes(downBytes));
        uploadText.setText(formatBytes(upBytes));

        boolean isConnected = "Connected".equals(status);
        boolean isConnecting = "Connecting".equals(status);
        // The power button looks active during both Connecting and Connected. The status text
        // turns green only when Connected.
        powerButton.setBackgroundResource(isConnected || isConnecting ? R.drawable.bg_power : R.drawable.bg_power_off);
        statusText.setTextColor(isConnected ? Color.rgb(12, 124, 89) : Color.rgb(103, 112, 132));
        renderProfiles();
        // Called on every Connected render. checkIpAfterConnected's own guards make sure only one
        // check runs per connect.
        if (isConnected) {
            checkIpAfterConnected();
        }
    }

    private void renderProfiles() {
        if (profileList == null) {
            return;
        }
        // All rows are rebuilt on each call, so a change to selection, highlight or expansion
        // shows at the next render.
        profileList.removeAllViews();
        if (categoryEmptyText != null) {
            // The empty-state text depends on groups, not profiles. A list whose profiles all lack
            // a location still shows it.
            categoryEmptyText.setVisibility(cityGroups.isEmpty() ? View.VISIBLE : View.GONE);
            categoryEmptyText.setText("No VPN servers available.");
        }

        for (CityGroup group : cityGroups) {
            boolean expanded = group.key.equals(expandedCityGroupKey);
            View header = LayoutInflater.from(this).inflate(R.layout.item_city_group_header, profileList, false);
            header.setBackgroundResource(expanded ? R.drawable.bg_city_group_header_expanded : R.drawable.bg_city_group_header);
            header.setOnClickListener(view -> toggleCityGroup(group));

            TextView title = header.findViewById(R.id.cityGroupTitleText);
            // The header shows the group label and its profile count, for example "Oslo, Norway
            // (3)".
            title.setText(group.label + " (" + group.profiles.size() + ")");

            TextView arrow = header.findViewById(R.id.cityGroupArrowText);
            arrow.setText(expanded ? "\u25BC" : "\u25B6");

            profileList.addView(header);
            // Rows are added only under the one expanded group.
            if (expanded) {
                for (WireGuardProfile profile : group.profiles) {
                    profileList.addView(createProfileRow(profile));
                }
            }
        }
    }

    private View createProfileRow(WireGuardProfile profile) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_wireguard_profile, profileList, false);
        // The row's look follows highlightedProfileId, not selectedProfile. After a plain fallback
        // selection, no row looks selected.
        boolean selected = isHighlightedProfile(profile);
        row.setBackgroundResource(selected ? R.drawable.bg_server_selected : R.drawable.bg_server);
        row.setOnClickListener(view -> {
            // A tap on the row that is both selected and highlighted is ignored. Any other tap
            // goes on to select or switch.
            if (isSelectedProfile(profile) && isHighlightedProfile(profile)) {
                return;
            }
            // While connected, a tap only opens the switch dialog. While disconnected, it selects
            // the profile without connecting.
            if (connected) {
                showSwitchPermissionDialog(profile);
            } else {
                selectProfile(profile);
            }
        });

        TextView name = row.findViewById(R.id.profileNameText);
        name.setText(profile.name);

        // City and country are joined, and the regex strips a leading or trailing comma. For
        // example, an empty city with "Norway" gives ", Norway" and then "Norway".
        String endpointText = profile.city.isEmpty() && profile.country.isEmpty()
                ? "No location"
                : (profile.city + ", " + profile.country).replaceAll("^,\\s*|,\\s*$", "");
        TextView endpoint = row.findViewById(R.id.profileEndpointText);
        endpoint.setText(endpointText);

        TextView meta = row.findViewById(R.id.profileMetaText);
        meta.setText("IP: " + (profile.ip.isEmpty() ? "Not available" : profile.ip));
        return row;
    }

    private boolean isSelectedProfile(WireGuardProfile profile) {
        // Profiles with an empty id never count as selected.
        return selectedProfile != null
                && profile != null
                && !selectedProfile.id.isEmpty()
                && selectedProfile.id.equals(profile.id);
    }

    private boolean isHighlightedProfile(WireGuardProfile profile) {
        // An empty highlight id matches no row.
        return profile != null
                && !highlightedProfileId.isEmpty()
                && highlightedProfileId.equals(profile.id);
    }

    private void showSwitchPermissionDialog(WireGuardProfile targetProfile) {
        new AlertDialog.Builder(this)
                .setTitle("Allow IP change?")
                .setMessage("Switch VPN connection from " + displayName() + " to " + targetProfile.name + "?")
                .setPositiveButton("Allow", (dialog, which) -> switchToProfile(targetProfile))
                .setNegativeButton("Cancel", (dialog, which) -> {
                    // Cancel only redraws the list, which drops any pressed look. The connection
                    // is left as it is.
                    ipChangeText.setText("IP switch canceled.");
                    renderState(connected ? "Connected" : "Disconnected", 0L, 0L, 0L);
                })
                .show();
    }

    /**
     * Choosing a row while disconnected saves and highlights it and resets the IP texts. It does
     * not connect.
     */
    private void selectProfile(WireGuardProfile profile) {
        selectedProfile = profile;
        highlightedProfileId = profile.id;
        saveSelectedProfile();
        switchingProfile = false;
        ipChangeText.setText("IP change check not run");
        currentIpText.setText(R.string.current_ip_empty);
        renderState("Disconnected", 0L, 0L, 0L);
    }

    /**
     * Switches without disconnecting first. The new config is fetched and the service is started
     * again with it while the old tunnel may still be up.
     */
    private void switchToProfile(WireGuardProfile profile) {
        selectedProfile = profile;
        highlightedProfileId = profile.id;
        saveSelectedProfile();
        // switchingProfile only changes the progress texts. It is cleared when the after-connect
        // check finishes or on disconnect.
        switchingProfile = true;
        renderState("Connecting", 0L, 0L, 0L);
        fetchSelectedConfigAndStart();
    }

    private String displayName() {
        return selectedProfile == null ? "No Profile" : selectedProfile.name;
    }

    /**
     * Address and endpoint go on two lines, and a placeholder stands in for each one that is
     * empty.
     */
    private String profileDetails() {
        if (selectedProfile == null) {
            return "VPN server list is empty";
        }
        String address = selectedProfile.address.isEmpty() ? "No address" : selectedProfile.address;
        String endpoint = selectedProfile.endpoint.isEmpty() ? "No endpoint" : selectedProfile.endpoint;
        return address + "\n" + endpoint;
    }

    /**
     * Negative counts clamp to 0. Each step divides by 1024, and GB is the largest unit. For
     * example, 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
     */
    private String formatBytes(long bytes) {
        double value = Math.max(0, bytes);
        if (value < 1024) {
            return (long) value + " B";
        }
        value /= 1024;
        if (value < 1024) {
            return String.format(Locale.US, "%.1f KB", value);
        }
        value /= 1024;
        if (value < 1024) {
            return String.format(Locale.US, "%.1f MB", value);
        }
        value /= 1024;
        return String.format(Locale.US, "%.1f GB", value);
    }
}
