/*
 * Captures a settings host, a stop-confirm task, a shared running flag and two booleans, so the
 * stop result can be applied later on whichever thread runs this object.
 */
package app.home;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runnable that, when run, passes its captured arguments to
 * SettingsHost.applyStopResult.
 */
public final class DeferredTask2 implements Runnable {
    public final SettingsHost task;
    /**
     * Declared as Runnable but only ever set from a StopConfirmTask parameter, which is why the
     * cast in run succeeds.
     */
    public final Runnable action;
    public final AtomicBoolean running;
    public final boolean flag;
    public final boolean retry;

    public DeferredTask2(
            final SettingsHost task,
            final StopConfirmTask action,
            final AtomicBoolean running,
            final boolean flag,
            final boolean retry
    ) {
        this.task = task;
        this.action = action;
        this.running = running;
        this.flag = flag;
        this.retry = retry;
    }

    @Override
    public void run() {
        SettingsHost.applyStopResult(task, (StopConfirmTask) action, running, flag, retry);
    }
}
