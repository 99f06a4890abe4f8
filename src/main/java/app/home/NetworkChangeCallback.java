/*
 * Network callback that reacts to a network becoming available, changing capabilities or being
 * lost. Each time, it removes any queued poll and posts one fresh poll on the owner's handler.
 */
package app.home;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkStateMonitor owner;

    public NetworkChangeCallback(NetworkStateMonitor owner) {
        this.owner = owner;
    }

    @Override
    public final void onAvailable(Network network) {
        // Removing before posting keeps at most one poll from these callbacks in the queue, so a
        // burst of events leads to a single poll.
        owner.handler.removeCallbacks(owner.pollRunnable);
        owner.handler.post(owner.pollRunnable);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        owner.handler.removeCallbacks(owner.pollRunnable);
        owner.handler.post(owner.pollRunnable);
    }

    @Override
    public final void onLost(Network network) {
        owner.handler.removeCallbacks(owner.pollRunnable);
        owner.handler.post(owner.pollRunnable);
    }
}
