/*
 * Handles update-dialog buttons, where the action code picks one of three outcomes: defer the
 * pending update, start preparing it, or open the system screen that allows installs from unknown
 * sources. Starting a preparation needs both the static updateInProgress flag shared by all
 * UpdateChecker instances and the per-checker checkRunning flag. The work then runs in UpdateTask
 * on its own thread. Phase changes go through PendingUpdate.changePhase, whose boolean result
 * decides whether the download may begin.
 */
package app.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final UpdateChecker updater;
    public final PendingUpdate installer;

    public UpdateDialogListener(UpdateChecker updater, PendingUpdate installer, int index) {
        this.action = index;
        this.updater = updater;
        this.installer = installer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0:
                // Actions 0 and 1 both only move the update to the deferred phase.
                PendingUpdate.changePhase(this.updater.activity, this.installer, "deferred");
                break;
            case 1:
                PendingUpdate.changePhase(this.updater.activity, this.installer, "deferred");
                break;
            case 2: {
                UpdateChecker updateManager = this.updater;
                // A paused or already-running checker ignores the click silently, with no toast.
                if (!updateManager.paused) {
                    if (!updateManager.checkRunning) {
                        AtomicBoolean running = UpdateChecker.updateInProgress;
                        // compareAndSet claims the process-wide flag atomically; a second click
                        // from any dialog sees true and only gets a toast.
                        if (!running.compareAndSet(false, true)) {
                            updateManager.showToast("Подготовка обновления уже выполняется");
                            break;
                        } else {
                            Activity activity = updateManager.activity;
                            PendingUpdate installer = this.installer;
                            // If the phase cannot switch to downloading, the flag is released so a
                            // later attempt can claim it; otherwise it stays set when this method
                            // returns.
                            if (!PendingUpdate.changePhase(activity, installer, "downloading")) {
                                running.set(false);
                            } else {
                                updateManager.checkRunning = true;
                                updateManager.showToast("Готовим обновление…");
                                // The download runs on a named thread so the click handler returns
                                // at once.
                                new Thread(new UpdateTask(updateManager, installer, 0),
                                        "home-update-download").start();
                            }
                        }
                    }
                }
                break;
            }
            default: {
                UpdateChecker updateManager = this.updater;
                Activity activity = updateManager.activity;
                try {
                    Intent source = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()));
                    // Request code 88 lets the activity recognise the return from this settings
                    // screen in onActivityResult.
                    activity.startActivityForResult(source, 88);
                } catch (Exception e) {
                    // If the settings screen cannot be opened, the update is deferred and the user
                    // is told the manual menu path.
                    PendingUpdate.changePhase(activity, this.installer, "deferred");
                    updateManager.showToast("Откройте настройки Android → Установка неизвестных приложений → tvOS HOME");
                }
                break;
            }
        }
    }
}
