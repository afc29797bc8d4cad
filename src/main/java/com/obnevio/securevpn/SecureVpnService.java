/*
 * Runs a WireGuard tunnel as a foreground service driven by start intents: a connect intent
 * carries a server name, endpoint and raw config text, and a disconnect intent takes the tunnel
 * down. Both kinds of work are queued on one worker thread, which parses the config, brings the
 * tunnel up through the backend and starts a one-second timer that reads traffic counters. Each
 * state change is reported as a status broadcast limited to this app's package, carrying server,
 * endpoint, error, elapsed time and byte totals. The userRequestedDisconnect flag is shared by the
 * start handler, the worker and the tunnel's DOWN callback, and it separates intended teardowns
 * from unexpected drops, which raise a high-priority alert.
 */
package com.obnevio.securevpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SecureVpnService extends Service {
    public static final String ACTION_CONNECT = "com.obnevio.securevpn.CONNECT";
    public static final String ACTION_DISCONNECT = "com.obnevio.securevpn.DISCONNECT";
    public static final String ACTION_STATUS = "com.obnevio.securevpn.STATUS";
    /**
     * Keys shared by connect intents and status broadcasts; EXTRA_SERVER and EXTRA_ENDPOINT are
     * read from the first and written back into the second.
     */
    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_SERVER = "server";
    public static final String EXTRA_ENDPOINT = "endpoint";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_DURATION = "duration";
    public static final String EXTRA_DOWN = "down";
    public static final String EXTRA_UP = "up";
    public static final String EXTRA_STATUS = "status";

    private static final String CHANNEL_ID = "vpn_status";
    private static final String ALERT_CHANNEL_ID = "vpn_alerts";
    /**
     * Separate ids let an alert stand on its own, so removing the ongoing status notification
     * leaves the alert in place.
     */
    private static final int NOTIFICATION_ID = 21;
    private static final int ALERT_NOTIFICATION_ID = 22;

    private String serverName = "United States";
    private String endpoint = "";
    private String runtimeConfigContent = "";
    private Backend backend;
    private AppTunnel tunnel;
    private Timer statsTimer;
    /**
     * Zero until the first successful connect, and sendStatus reports a duration of 0 while it is
     * zero.
     */
    private long connectedAt;
    private long downloadedBytes;
    private long uploadedBytes;
    /**
     * Volatile because it is written on the main and worker threads and read in the tunnel's state
     * callback.
     */
    private volatile boolean userRequestedDisconnect;
    // Connects and disconnects run one at a time, in the order their requests arrived.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Id of the newest start request, captured by disconnect so stopSelf(startId) is ignored when
     * a later request has arrived.
     */
    private int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what a START_STICKY restart delivers; the config lived only in memory,
        // so nothing is reconnected.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        lastStartId = startId;
        String action = intent.getAction();
        if (ACTION_DISCONNECT.equals(action)) {
            userRequestedDisconnect = true;
            disconnect();
            return START_NOT_STICKY;
        }
        if (ACTION_CONNECT.equals(action)) {
            serverName = intent.getStringExtra(EXTRA_SERVER);
            // A missing or blank server name falls back to the default, which also names the
            // tunnel and fills the notifications.
            if (serverName == null || serverName.trim().isEmpty()) serverName = "United States";
            endpoint = defaultIfBlank(intent.getStringExtra(EXTRA_ENDPOINT), "");
            // The raw WireGuard config is held only in memory and cleared once parsed.
            runtimeConfigContent = defaultIfBlank(intent.getStringExtra(EXTRA_CONFIG), "");
            userRequestedDisconnect = false;
            connect();
            // Sticky while a tunnel is wanted, so the system may restart the service if it is
            // killed.
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A service that already ended with Failed or Disconnected has no tunnel left, and its
        // final status stays on screen.
        if (tunnel != null) disconnect();
        // Tasks already queued, such as the disconnect above, still run; new ones are rejected.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connect() {
        createNotificationChannel();
        // The foreground notification and the Connecting status are posted on the calling thread,
        // before any queued work runs.
        startForeground(NOTIFICATION_ID, buildNotification("Connecting to " + serverName));
        sendStatus("Connecting");

        // Parsing and the backend calls block, so they run off the main thread. Every path ends
        // with a status broadcast, either Connected or Failed. The config is taken now, before an
        // earlier disconnect that is still queued clears it.
        String configContent = runtimeConfigContent;
        worker.execute(() -> {
            try {
                // An empty config takes the Failed path, giving a reason such as "Could not
                // connect to Germany: WireGuard config is empty".
                if (configContent.isEmpty()) throw new IOException("WireGuard config is empty");

                // Any earlier tunnel is taken down first, so at most one tunnel is up at a time. Its
                // DOWN callback belongs to this connect, so it is not reported as a drop.
                userRequestedDisconnect = true;
                replaceExistingTunnel();
                userRequestedDisconnect = false;

                Config config = Config.parse(new ByteArrayInputStream(configContent.getBytes(StandardCharsets.UTF_8)));
                runtimeConfigContent = "";

                // The backend is created once and reused by every later connect.
                if (backend == null) backend = new GoBackend(getApplicationContext());
                // The name goes through safeTunnelName, and a DOWN state change reaches
                // handleTunnelDown.
                tunnel = new AppTunnel(safeTunnelName(serverName), this::handleTunnelDown);
                backend.setState(tunnel, Tunnel.State.UP, config);

                // Counters are reset for the new session before the timer starts, so the first
                // tick counts only this tunnel.
                connectedAt = System.currentTimeMillis();
                downloadedBytes = 0;
                uploadedBytes = 0;
                startStatsTimer();

                // Posting again under the same id replaces the Connecting text.
                startForeground(NOTIFICATION_ID, buildNotification("Connected to " + serverName));
                sendStatus("Connected");
            } catch (Exception e) {
                runtimeConfigContent = "";
                String failureReason = failureMessage(e);
                sendStatus("Failed", failureReason);
                showDisconnectAlert("VPN connection failed", failureReason);
                // Both the foreground notification and the service go away, while the alert
                // remains.
                stopForeground(true);
                stopSelf();
            }
        });
    }

    private void disconnect() {
        // Runs on a background thread because taking the tunnel down can block. The service
        // stops only if no connect request came after this one.
        int startId = lastStartId;
        worker.execute(() -> {
            // Set again here, as a connect that arrived after this request may have cleared it.
            userRequestedDisconnect = true;
            runtimeConfigContent = "";
            replaceExistingTunnel();
            sendStatus("Disconnected");
            stopForeground(true);
            // For example, a disconnect with start id 3 followed by a connect with id 4 makes
            // stopSelf(3) a no-op.
            stopSelf(startId);
        });
    }

    /**
     * The timer stops first so no tick reads statistics from a tunnel being taken down. Errors
     * from the backend are ignored, and the field is cleared in every case, which makes
     * updateTrafficStats return early afterwards.
     */
    private void replaceExistingTunnel() {
        stopStatsTimer();
        if (backend != null && tunnel != null) {
            try { backend.setState(tunnel, Tunnel.State.DOWN, null); } catch (Exception ignored) {}
        }
        tunnel = null;
    }

    /**
     * Reached only when the tunnel drops without a request. The service stays alive and the
     * notification stays visible, but it is no longer foreground.
     */
    private void handleTunnelDown() {
        if (userRequestedDisconnect) return;
        stopStatsTimer();
        sendStatus("Disconnected");
        showDisconnectAlert("VPN disconnected", serverName + " disconnected unexpectedly.");
        stopForeground(false);
    }

    /**
     * Any older timer is cancelled first, so one timer at most runs. Ticks start after one second,
     * repeat every second and run on the timer's own thread.
     */
    private void startStatsTimer() {
        stopStatsTimer();
        statsTimer = new Timer();
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateTrafficStats();
                sendStatus("Connected");
            }
        }, 1000, 1000);
    }

    private void stopStatsTimer() {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    private void sendStatus(String status) {
        sendStatus(status, "");
    }

    private void sendStatus(String status, String error) {
        // Connected broadcasts always carry fresh byte totals, whether sent by connect or by a
        // timer tick.
        if ("Connected".equals(status)) updateTrafficStats();
        Intent statusIntent = new Intent(ACTION_STATUS);
        // Restricting the broadcast to this package keeps it from reaching other apps.
        statusIntent.setPackage(getPackageName());
        statusIntent.putExtra(EXTRA_STATUS, status);
        statusIntent.putExtra(EXTRA_SERVER, serverName);
        statusIntent.putExtra(EXTRA_ENDPOINT, endpoint);
        statusIntent.putExtra(EXTRA_ERROR, error);
        statusIntent.putExtra(EXTRA_DURATION, connectedAt == 0 ? 0 : System.currentTimeMillis() - connectedAt);
        statusIntent.putExtra(EXTRA_DOWN, downloadedBytes);
        statusIntent.putExtra(EXTRA_UP, uploadedBytes);
        sendBroadcast(statusIntent);
    }

    /**
     * A blank message falls back to the exception's class, so an IOException without a message
     * gives "Could not connect to Germany: IOException".
     */
    private String failureMessage(Exception e) {
        String message = e.getMessage();
        if (message == null || message.trim().isEmpty()) message = e.getClass().getSimpleName();
        return "Could not connect to " + serverName + ": " + message;
    }

    /**
     * Totals count from the moment the tunnel came up. Without a tunnel, or when the backend call
     * fails, the last values are kept.
     */
    private void updateTrafficStats() {
        if (backend == null || tunnel == null) return;
        try {
            Statistics stats = backend.getStatistics(tunnel);
            downloadedBytes = stats.totalRx();
            uploadedBytes = stats.totalTx();
        } catch (Exception ignored) {}
    }

    private Notification buildNotification(String text) {
        Intent launchIntent = new Intent(this, MainActivity.class);
        // Request code 0, against 1 for the alert, keeps the two pending intents apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.ic_shield).setContentTitle("Secure VPN").setContentText(text).setContentIntent(pendingIntent).setOngoing(true).build();
    }

    private void createNotificationChannel() {
        // Channels exist only on API 26 and later; creating them again on each connect and alert
        // is harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel statusChannel = new NotificationChannel(CHANNEL_ID, "VPN status", NotificationManager.IMPORTANCE_LOW);
        // Status uses low importance so it stays quiet, while alerts use high importance with the
        // default notification sound.
        NotificationChannel alertChannel = new NotificationChannel(ALERT_CHANNEL_ID, "VPN alerts", NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        alertChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(statusChannel);
            manager.createNotificationChannel(alertChannel);
        }
    }

    private void showDisconnectAlert(String title, String text) {
        createNotificationChannel();
        Intent launchIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, ALERT_CHANNEL_ID) : new Notification.Builder(this);
        Notification notification = builder
                .setSmallIcon(R.drawable.ic_shield)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(ALERT_NOTIFICATION_ID, notification);
    }

    public static String formatDuration(long millis) {
        // Negative input clamps to zero. For example, 3723500 ms gives 3723 s, which is 1 h, 2 min
        // and 3 s, shown as "01:02:03"; hours above 99 take more digits.
        long totalSeconds = Math.max(0, millis / 1000);
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    private static String defaultIfBlank(String value, String fallback) {
        // A value that is not blank comes back trimmed.
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    private static String safeTunnelName(String serverName) {
        // Characters other than letters, digits and _=+.- turn into dashes, so "New York #2"
        // becomes "New-York--2"; a null or blank name gives "secure-vpn".
        String value = serverName == null ? "secure-vpn" : serverName.trim().replaceAll("[^A-Za-z0-9_=+.-]", "-");
        return value.isEmpty() ? "secure-vpn" : value;
    }

    private static class AppTunnel implements Tunnel {
        private final String name;
        private final Runnable downCallback;

        AppTunnel(String name, Runnable downCallback) {
            this.name = name;
            this.downCallback = downCallback;
        }

        @Override public String getName() { return name; }

        @Override
        public void onStateChange(State newState) {
            // Only DOWN transitions reach the callback; other states are ignored.
            if (newState == State.DOWN && downCallback != null) downCallback.run();
        }
    }
}
