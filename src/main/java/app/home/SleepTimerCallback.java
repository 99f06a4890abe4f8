/*
 * Completes a sleep-timer broadcast that was kept alive asynchronously. When the toggle result
 * arrives, it records the on/off outcome and timeout through DrawUtils, then finishes the
 * broadcast's PendingResult.
 */
package app.home;

import android.content.BroadcastReceiver;
import android.content.Context;

import ru.evrozo.home.SleepTimerReceiver;

public final class SleepTimerCallback implements StateListener {
    public final Context context;
    public final long timeoutMillis;
    public final BroadcastReceiver.PendingResult pendingResult;

    public SleepTimerCallback(Context context, long timeoutMillis, BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.timeoutMillis = timeoutMillis;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void onToggle(boolean isOn, int supportsPip) {
        Context data = context;
        long metadata = timeoutMillis;
        int pipInfo = isOn ? 1 : 0;
        BroadcastReceiver.PendingResult pip = pendingResult;
        int hasExportedComponent = SleepTimerReceiver.NONE;
        // finish sits in finally, so the broadcast is released even if recording throws.
        try {
            // Only isOn is recorded; supportsPip is not passed on.
            DrawUtils.recordSleepTimerResult(data, metadata, pipInfo != 0);
        } finally {
            pip.finish();
        }
    }
}
