/*
 * Exposes LAN hosting, room discovery, local-address lookup, vibration and app info to the page's
 * JavaScript, and also acts as LanNet's Platform, since LanNet is built with this object. Every
 * JS-facing method hands off to LanNet or a system service inside a catch-all, so a failure is
 * logged and turned into a fallback value rather than thrown across the bridge. The Platform side
 * supplies the address lookup chain and takes or releases one shared multicast lock, with every
 * access guarded by lockGuard. MainActivity calls stopAll when the renderer dies and shutdown on
 * destroy, and shutdown also releases the lock itself.
 */
package com.dalrolix.tycoon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;

import com.dalrolix.tycoon.net.LanNet;
import com.dalrolix.tycoon.net.NetLog;
import com.dalrolix.tycoon.net.NetUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Locale;

/**
 * JS-facing bridge object ({@code window.AndroidNet}) wrapping {@link LanNet}.
 *
 * <p>Multicast lock: held while discovery runs. The lock is best-effort;
 * failures to take or release it are only logged.
 */
public final class AndroidNet implements LanNet.Platform {

    /**
     * The application context is kept, not the Activity, so this bridge holds no reference to the
     * activity that created it.
     */
    private final Context app;
    private final LanNet net;
    /**
     * Created on the first discoveryStarted and then reused; it is read and written only while
     * lockGuard is held.
     */
    private WifiManager.MulticastLock multicastLock;
    /**
     * Serialises discoveryStarted and discoveryStopped so that creating the lock and checking
     * whether it is held cannot interleave.
     */
    private final Object lockGuard = new Object();

    AndroidNet(Context context) {
        this.app = context.getApplicationContext();
        // app is assigned first, so LanNet already has a working platform context while it is
        // being constructed.
        this.net = new LanNet(this);
    }

    // --- exposed to JS ---------------------------------------------------

    @JavascriptInterface
    public String startHost(String localID, int port) {
        try {
            // Any throwable, Errors included, becomes an error JSON built by NetUtil, so the page
            // always gets a string back.
            return net.startHost(localID, port);
        } catch (Throwable e) {
            NetLog.e("startHost failed", e);
            return NetUtil.errorJson(NetUtil.describe(e));
        }
    }

    @JavascriptInterface
    public String startHost(String localID) {
        // The single-argument form falls back to port 47900.
        return startHost(localID, 47900);
    }

    @JavascriptInterface
    public void stopHost() {
        // Failures are only logged, and the page gets no indication.
        try { net.stopHost(); } catch (Throwable e) { NetLog.e("stopHost failed", e); }
    }

    @JavascriptInterface
    public void startDiscovery() {
        try { net.startDiscovery(); } catch (Throwable e) { NetLog.e("startDiscovery failed", e); }
    }

    @JavascriptInterface
    public void stopDiscovery() {
        try { net.stopDiscovery(); } catch (Throwable e) { NetLog.e("stopDiscovery failed", e); }
    }

    @JavascriptInterface
    public String getRooms() {
        try { return net.getRooms(); } catch (Throwable e) {
            NetLog.e("getRooms failed", e);
            // An empty JSON array on failure keeps the result parseable as a room list.
            return "[]";
        }
    }

    @JavascriptInterface
    public String getLocalIp() {
        return net.getLocalIp();
    }

    /**
     * Short haptic tick for in-game interactions. Durations are clamped to
     * 1..5000 ms; lack of a vibrator is a silent no-op.
     */
    @JavascriptInterface
    public void vibrate(int ms) {
        try {
            Vibrator vib = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            if (vib == null || !vib.hasVibrator()) return;
            /* Defensive clamp against zero, negative or huge durations. */
            long duration = Math.max(1, Math.min(ms, 5000));
            // Example: ms 0 or -3 becomes 1, 9000 becomes 5000, and 250 stays 250. API 26 and
            // later use a one-shot VibrationEffect at default amplitude, and older releases use
            // the deprecated duration overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createOneShot(
                        duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //noinspection deprecation
                vib.vibrate(duration);
            }
        } catch (Throwable e) {
            NetLog.w("vibrate failed", e);
        }
    }

    /** Platform name and app version as JSON. */
    @JavascriptInterface
    public String getInfo() {
        // This value is reported when the package lookup throws or versionName is null.
        String ver = "1.0";
        try {
            PackageInfo pi = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 0);
            if (pi.versionName != null) ver = pi.versionName;
        } catch (Throwable ignored) { /* fall back to stub */ }
        return "{\"platform\":\"android\",\"version\":" + NetUtil.jsonString(ver) + "}";
    }

    // --- lifecycle with MainActivity ---------------------------------------

    void stopAll() {
        // Unlike shutdown, this does not release the multicast lock directly.
        try { net.stopAll(); } catch (Throwable e) { NetLog.w("stopAll failed", e); }
    }

    void shutdown() {
        try { net.shutdown(); } catch (Throwable e) { NetLog.w("shutdown failed", e); }
        // Releasing here as well drops the lock even if LanNet.shutdown threw.
        discoveryStopped();
    }

    // --- LanNet.Platform ---------------------------------------------------

    @Override
    public String localIp() {
        // Prefer the address of an active Wi-Fi or Ethernet network, then
        // WifiManager's connection info, then generic enumeration.
        String ip = wifiIpFromConnectivity();
        // Each source returns an empty string on failure, which is the signal to try the next one.
        if (ip.isEmpty()) ip = wifiIpFromWifiManager();
        if (ip.isEmpty()) ip = NetUtil.findLocalIpv4();
        return ip;
    }

    private String wifiIpFromConnectivity() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "";
            // The first match wins. Networks are scanned in getAllNetworks order, and within each
            // one the first IPv4 address that is neither loopback nor link-local (169.254.x.x) is
            // returned.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null) continue;
                // Only Wi-Fi or Ethernet networks are considered, so cellular and other transports
                // are skipped.
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue;
                LinkProperties lp = cm.getLinkProperties(n);
                if (lp == null) continue;
                for (LinkAddress la : lp.getLinkAddresses()) {
                    InetAddress addr = la.getAddress();
                    if (addr instanceof Inet4Address
                            && !addr.isLoopbackAddress()
                            && !addr.isLinkLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Throwable e) {
            // A failure here falls through to the WifiManager lookup.
            NetLog.w("connectivity ip lookup failed: " + NetUtil.describe(e));
        }
        return "";
    }

    private String wifiIpFromWifiManager() {
        try {
            WifiManager wm = (WifiManager)
                    app.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return "";
            WifiInfo info = wm.getConnectionInfo();
            if (info == null) return "";
            // getIpAddress packs the IPv4 address with the first octet in the low byte, and 0
            // means there is no address.
            int ip = info.getIpAddress();
            if (ip == 0) return "";
            return String.format(Locale.US, "%d.%d.%d.%d",
                    ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
        } catch (Throwable e) {
            NetLog.w("wifi ip lookup failed: " + NetUtil.describe(e));
            return "";
        }
    }

    @Override
    public void discoveryStarted() {
        synchronized (lockGuard) {
            try {
                if (multicastLock == null) {
                    WifiManager wm = (WifiManager)
                            app.getSystemService(Context.WIFI_SERVICE);
                    // Without a WifiManager, discovery goes on with no lock and nothing is logged.
                    if (wm == null) return;
                    multicastLock = wm.createMulticastLock("DalroLixDiscovery");
                    // The lock is not reference-counted, so one release undoes any number of
                    // acquires, and the isHeld check below keeps repeated starts from stacking.
                    multicastLock.setReferenceCounted(false);
                }
                if (!multicastLock.isHeld()) {
                    multicastLock.acquire();
                    NetLog.i("multicast lock acquired");
                }
            } catch (Throwable e) {
                // A failed acquire is only logged, and discovery is not told.
                NetLog.w("multicast lock acquire failed", e);
            }
        }
    }

    @Override
    public void discoveryStopped() {
        synchronized (lockGuard) {
            try {
                // A no-op when the lock was never created or is not held, so it can be called
                // repeatedly or before any start.
                if (multicastLock != null && multicastLock.isHeld()) {
                    multicastLock.release();
                    NetLog.i("multicast lock released");
                }
            } catch (Throwable e) {
                NetLog.w("multicast lock release failed", e);
            }
        }
    }
}
