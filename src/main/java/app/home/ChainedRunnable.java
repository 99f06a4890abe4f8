/*
 * Captures the arguments of a deferred SettingsHost.verifyApproval call in final fields and
 * forwards them unchanged on every run.
 */
package app.home;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ChainedRunnable implements Runnable {
    public final SettingsHost owner;
    public final Runnable onSuccess;
    public final Runnable[] callbacks;
    public final AtomicBoolean cancelled;
    public final String key;
    public final String label;
    public final AdbShellClient options;
    public final boolean flag;

    public ChainedRunnable(SettingsHost owner, ActionRunnable onSuccess, Runnable[] callbacks, AtomicBoolean cancelled, String key, String label, AdbShellClient options, boolean flag) {
        this.owner = owner;
        this.onSuccess = onSuccess;
        this.callbacks = callbacks;
        this.cancelled = cancelled;
        this.key = key;
        this.label = label;
        this.options = options;
        this.flag = flag;
    }

    @Override
    public void run() {
        // Passes false in the eighth position and flag last; the cast back to ActionRunnable
        // cannot fail because the constructor only accepts that type.
        SettingsHost.verifyApproval(owner, (ActionRunnable) onSuccess, callbacks, cancelled, key, label, options, false, flag);
    }
}
