/*
 * Applies the result of a Premium check to the open Premium dialog on the main thread. Results for
 * a request that is no longer current only reset the in-progress flag and post the activity task.
 * Activation closes the dialog, and a failed link tells the user to reopen. Anything else shows a
 * waiting message and schedules the timeout task again.
 */
package app.home;

import android.widget.Toast;

import ru.evrozo.home.MainActivity;

/** Обновляет окно Premium по результату проверки. */
public final class PremiumCheckTask implements Runnable {
    public final PremiumManager host;
    public final int requestId;
    public final boolean activated;
    public final boolean failed;
    public final boolean pending;

    public PremiumCheckTask(PremiumManager host, int requestId, boolean activated, boolean failed, boolean pending) {
        this.host = host;
        this.requestId = requestId;
        this.activated = activated;
        this.failed = failed;
        this.pending = pending;
    }

    @Override
    public final void run() {
        PremiumManager manager = this.host;
        // This flag is cleared and the activity task is posted for every result, including stale
        // ones.
        manager.linkInProgress = false;
        MainActivity activity = manager.activity;
        activity.mainHandler.post(new ActivityTask(activity, 18));
        // A result from an older request must not overwrite the status of the current dialog.
        if (manager.isRequestCurrent(requestId)) {
            DialogState dialog = manager.activeRequest;
            if (dialog != null) {
                if (activated) {
                    dialog.close();
                    // A duration of 1 is Toast.LENGTH_LONG.
                    Toast.makeText(activity, "Premium активирован", 1).show();
                } else if (failed) {
                    dialog.setStatus("Ссылка больше недоступна. Закройте окно и откройте Premium снова.");
                } else {
                    // pending selects a no-server-response message that says the check is being
                    // retried, in place of the plain waiting text.
                    String str = pending ? "Нет ответа сервера. Повторяем проверку…"
                            : "Ожидаем подтверждение. QR можно оставить открытым.";
                    dialog.setStatus(str);
                    // The check is re-armed to run again after 5000 ms; activation and failure do
                    // not re-arm it.
                    manager.mainHandler.postDelayed(manager.timeoutTask, 5000L);
                }
            }
        }
    }
}
