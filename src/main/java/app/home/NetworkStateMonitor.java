/*
 * Gathers Wi-Fi, VPN and Bluetooth status into a shared SettingsState, then runs a completion
 * callback. refresh clears the status flags and queries WifiManager. It then walks all
 * ConnectivityManager networks and reads the global Bluetooth setting, tolerating security
 * failures in each step. A poll runnable, a network callback and a broadcast receiver are built
 * once in the constructor. stop cancels the poll and unregisters whichever of the other two is
 * flagged as registered.
 */
package app.home;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import ru.evrozo.home.Extras;

// Network-state monitor: collects Wi-Fi, VPN and Bluetooth state into the settings state.
public final class NetworkStateMonitor {
    public final ConnectivityManager connectivityManager;
    public final Context context;
    public final NetworkChangeCallback networkCallback;
    public final TaskRunner pollRunnable;
    public final ScreenReceiver receiver;
    public final SettingsState state;
    public final Handler handler;
    public final Runnable onComplete;
    public boolean callbackRegistered;
    public boolean receiverRegistered;
    public boolean scheduled;

    /**
     * The handler posts to the main looper. The poll runnable, callback and receiver are created
     * once and kept, so stop removes the same instances that were scheduled or registered.
     */
    public NetworkStateMonitor(Context context, SettingsState state, ActivityTask onComplete) {
        this.handler = new Handler(Looper.getMainLooper());
        this.pollRunnable = new TaskRunner(this, 2);
        this.networkCallback = new NetworkChangeCallback(this);
        this.receiver = new ScreenReceiver(this, 0);
        this.context = context.getApplicationContext();
        this.state = state;
        this.onComplete = onComplete;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public final void refresh() {
        Context ctx = this.context;
        SettingsState s = this.state;
        // Every flag starts false, so a query that throws leaves its fields off instead of stale.
        // wifiName is not reset and keeps its last value when Wi-Fi is not connected.
        s.wifiEnabled = false; s.wifiConnected = false; s.vpnConnected = false; s.networksChecked = false; s.bluetoothKnown = false; s.bluetoothEnabled = false;
        try {
            WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            s.wifiEnabled = manager != null && manager.isWifiEnabled();
        } catch (SecurityException ignored) { }
        ConnectivityManager cm = this.connectivityManager;
        if (cm != null) {
            try {
                Network[] networks = cm.getAllNetworks();
                for (Network network : networks) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                    if (caps != null) {
                        // Transport 1 is Wi-Fi, transport 4 is VPN.
                        if (caps.hasTransport(1)) { s.wifiConnected = true; s.wifiName = Extras.ssid(ctx); }
                        if (caps.hasTransport(4)) { s.vpnConnected = true; }
                    }
                }
                // Set only after every network was inspected, so a SecurityException midway leaves
                // networksChecked false.
                s.networksChecked = true;
            } catch (SecurityException ignored) { }
        }
        try {
            // A missing setting keeps bluetoothKnown false; any non-zero value counts as on.
            int v = Settings.Global.getInt(ctx.getContentResolver(), "bluetooth_on");
            s.bluetoothKnown = true; s.bluetoothEnabled = v != 0;
        } catch (Settings.SettingNotFoundException | SecurityException ignored) { }
        // Runs after every refresh, whether or not single queries failed.
        this.onComplete.run();
    }

    public final void stop() {
        scheduled = false;
        // Clearing scheduled and the pending poll keeps the monitor from running again.
        // Unregistration errors are ignored, and the flags are reset either way.
        handler.removeCallbacks(pollRunnable);
        if (callbackRegistered) {
            try { connectivityManager.unregisterNetworkCallback(networkCallback); } catch (IllegalArgumentException ignored) { }
            callbackRegistered = false;
        }
        if (receiverRegistered) {
            try { context.unregisterReceiver(receiver); } catch (IllegalArgumentException ignored) { }
            receiverRegistered = false;
        }
    }
}
