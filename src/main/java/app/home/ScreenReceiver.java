/*
 * Broadcast receiver with two roles chosen by kind: kind 0 reschedules the owning network
 * monitor's poll, and any other kind sets the watcher's active flag when a screen-off broadcast
 * arrives.
 */
package app.home;

import android.content.Context;
import android.content.Intent;

public final class ScreenReceiver extends android.content.BroadcastReceiver {

    public final int kind;
    public final Object owner;

    public ScreenReceiver(Object owner, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                NetworkStateMonitor monitor = (NetworkStateMonitor) owner;
                // Removing pending copies of the poll before posting keeps repeated broadcasts
                // from queueing it several times; it then runs once, when the handler reaches it.
                monitor.handler.removeCallbacks(monitor.pollRunnable);
                monitor.handler.post(monitor.pollRunnable);
                return;
            }
            default: {
                if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    ((ScreenOffWatcher) owner).active = true;
                }
                return;
            }
        }
    }
}
