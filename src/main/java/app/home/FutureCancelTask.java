/*
 * Cancels a running settings request. It sets the shared cancelled flag, then tries to cancel the
 * stored future with interruption. The slot for taskId is released only when that cancel succeeds
 * and the finished flag is still false, so work that already finished is not released here.
 * Finally it hands whatever AdbShellClient the result reference holds to closeAppAsync.
 */
package app.home;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class FutureCancelTask implements Runnable {
    public final SettingsHost target;
    public final AtomicBoolean cancelled;
    public final AtomicReference futureRef;
    public final AtomicBoolean finished;
    public final int taskId;
    public final AtomicReference resultRef;

    public FutureCancelTask(SettingsHost target, AtomicBoolean cancelled, AtomicReference futureRef, AtomicBoolean finished, int taskId, AtomicReference resultRef) {
        this.target = target;
        this.cancelled = cancelled;
        this.futureRef = futureRef;
        this.finished = finished;
        this.taskId = taskId;
        this.resultRef = resultRef;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SettingsHost debugSessionController = this.target;
        debugSessionController.getClass();
        this.cancelled.set(true);
        Future future = (Future) this.futureRef.get();
        if (future != null && future.cancel(true) && !this.finished.get()) {
            debugSessionController.releaseRequest(this.taskId);
        }
        SettingsHost.closeAppAsync((AdbShellClient) this.resultRef.get());
    }
}
