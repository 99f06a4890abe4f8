/*
 * Watches for the screen turning off through a broadcast receiver registered on the activity at
 * construction, and keeps a main-looper handler that runs the hide task after a short delay. On
 * API 33 and up the receiver is registered as not exported. A RuntimeException from registration
 * is caught and recorded as false in receiverRegistered, so construction never fails on it.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.function.BooleanSupplier;

public final class ScreenOffWatcher {
    public boolean screenOff;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean active = true;
    public final ScreenReceiver screenOffReceiver = new ScreenReceiver(this, 1);
    public final TaskRunner hideTask = new TaskRunner(this, 15);
    public final Activity activity;
    public final BooleanSupplier condition;
    public final boolean receiverRegistered;

    public ScreenOffWatcher(final Activity activity, ConditionCheck condition) {
        this.activity = activity;
        this.condition = condition;
        boolean registered;
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(screenOffReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else activity.registerReceiver(screenOffReceiver, filter);
            registered = true;
        } catch (RuntimeException ignored) {
            registered = false;
        }
        receiverRegistered = registered;
    }

    public final void scheduleHide() {
        // While screenOff is set nothing is scheduled; otherwise any pending hide is removed and
        // reposted 180 ms out, so repeated calls collapse into one run 180 ms after the last.
        if (screenOff) return;
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, 180L);
    }
}
