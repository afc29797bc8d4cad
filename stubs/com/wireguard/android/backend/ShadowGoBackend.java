package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's tunnel: a Robolectric shadow of the tunnel library's GoBackend, whose
 * native wg-go library and VpnService do not exist here. It keeps one tunnel up at a time, calls
 * the tunnel's onStateChange as the real backend does, and reports the byte counts that the host
 * feeds it. Registered in robolectric.properties; it sits in the library's package so that it can
 * fill a Statistics.
 */
@Implements(value = GoBackend.class, isInAndroidSdk = false)
public class ShadowGoBackend {
    private static Tunnel currentTunnel;
    private static Config currentConfig;
    private static long rxBytes;
    private static long txBytes;

    @Implementation
    protected void __constructor__(Context context) {
        // The real constructor loads the native library; there is none to load here.
    }

    @Implementation
    protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        // Unlike GoBackend, UP replaces the current tunnel without sending the old one DOWN, and
        // TOGGLE changes nothing and reports DOWN.
        if (state == Tunnel.State.UP) {
            synchronized (ShadowGoBackend.class) {
                currentTunnel = tunnel;
                currentConfig = config;
                rxBytes = 0;
                txBytes = 0;
            }
            tunnel.onStateChange(Tunnel.State.UP);
            return Tunnel.State.UP;
        }
        if (state == Tunnel.State.DOWN && takeDown(tunnel)) tunnel.onStateChange(Tunnel.State.DOWN);
        return Tunnel.State.DOWN;
    }

    @Implementation
    protected Statistics getStatistics(Tunnel tunnel) {
        Statistics statistics = new Statistics();
        synchronized (ShadowGoBackend.class) {
            if (tunnel == currentTunnel && !currentConfig.getPeers().isEmpty()) {
                // Unlike GoBackend, only the first peer is reported, with a handshake time of
                // zero.
                statistics.add(currentConfig.getPeers().get(0).getPublicKey(), rxBytes, txBytes, 0);
            }
        }
        return statistics;
    }

    /** The host's traffic: the byte counts that the current tunnel reports from now on. */
    public static synchronized void setTraffic(long rx, long tx) {
        rxBytes = rx;
        txBytes = tx;
    }

    /** The current tunnel goes down by itself, as when the network drops it. */
    public static void drop() {
        Tunnel tunnel = currentTunnel;
        if (tunnel != null && takeDown(tunnel)) tunnel.onStateChange(Tunnel.State.DOWN);
    }

    private static synchronized boolean takeDown(Tunnel tunnel) {
        if (tunnel != currentTunnel) return false;
        currentTunnel = null;
        currentConfig = null;
        return true;
    }

    @Resetter
    public static synchronized void reset() {
        currentTunnel = null;
        currentConfig = null;
        rxBytes = 0;
        txBytes = 0;
    }
}
