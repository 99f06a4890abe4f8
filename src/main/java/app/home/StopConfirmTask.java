/*
 * Runnable with two roles picked by the constructor: mode 0 acts only while confirmed is still
 * false, and mode 1 wraps such a task and passes it to SettingsHost.applyStopResult. target holds
 * the AtomicReference of the ADB connection in mode 0 and the wrapped task in mode 1.
 */
package app.home;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class StopConfirmTask implements Runnable {

    public final int mode;
    public final SettingsHost owner;
    public final AtomicBoolean confirmed;
    public final boolean notify;
    public final Object target;

    public StopConfirmTask(SettingsHost owner, AtomicBoolean confirmed, AtomicReference<AdbShellClient> connection, boolean notify) {
        this.mode = 0;
        this.owner = owner;
        this.confirmed = confirmed;
        this.target = connection;
        this.notify = notify;
    }

    public StopConfirmTask(SettingsHost owner, StopConfirmTask task, AtomicBoolean confirmed, boolean notify) {
        this.mode = 1;
        this.owner = owner;
        this.target = task;
        this.confirmed = confirmed;
        this.notify = notify;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                SettingsHost controller = owner;
                // compareAndSet lets exactly one party claim the stop result; if another path
                // already set confirmed, this task does nothing.
                if (confirmed.compareAndSet(false, true)) {
                    SettingsHost.closeAppAsync((AdbShellClient) ((AtomicReference<?>) target).get());
                    controller.statusMessage = "Нет подтверждения остановки. Проверьте разрешение отладки на ТВ.";
                    if (notify)
                        controller.showToast("Нет подтверждения остановки. Проверьте разрешение отладки на ТВ.");
                }
                break;
            }

            default: {
                SettingsHost controller = owner;
                SettingsHost.applyStopResult(controller, (StopConfirmTask) target, confirmed, false, notify);
                break;
            }
        }
    }
}
