/*
 * Carries two steps of resuming an unfinished update. The non-zero mode checks the installed
 * signature digest against the update's channel, checks that the update is newer and still valid,
 * and checks whether a verified APK exists. It then posts mode 0, an install result or a failure
 * to the UI thread. Mode 0 shows a continue-or-later dialog only if the owner is visible and the
 * stored pending update is still this one.
 */
package app.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;

import java.io.IOException;

import ru.evrozo.home.ModalBackdrop;

public final class UpdateRunnable implements Runnable {
    public final int mode;
    public final UpdateChecker owner;
    public final PendingUpdate update;
    public final boolean downloaded;

    public UpdateRunnable(UpdateChecker owner, PendingUpdate update, boolean downloaded, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.update = update;
        this.downloaded = downloaded;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                UpdateChecker owner = this.owner;
                PendingUpdate update = this.update;
                // checkRunning is cleared on every path through this branch.
                owner.checkRunning = false;
                if (!owner.isVisible()) {
                    owner.resumeStarted = false;
                    return;
                }
                Activity activity = owner.activity;
                PendingUpdate pending = PendingUpdate.loadPending(activity);
                // A pending update that was replaced or cleared since the check began ends here
                // without a dialog.
                if (!update.sameAs(pending)) return;
                owner.installPending = true;
                Dialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("Обновление ещё не установлено")
                        .setMessage(downloaded
                                ? "Файл уже скачан и проверен. Продолжить установку? Настройки tvOS HOME сохранятся."
                                : "Предыдущая установка не завершена. Продолжить подготовку обновления?")
                        .setNegativeButton("Позже", new UpdateDialogListener(owner, update, 1))
                        .setPositiveButton("Продолжить", new UpdateDialogListener(owner, update, 2))
                        .create();
                dialog.setOnCancelListener(new DeferredCancelListener(owner, update, 0));
                dialog.setOnDismissListener(new DialogDismissListener2(owner, 0));
                ModalBackdrop.showAlert(dialog);
                return;
            }
            default: {
                PendingUpdate update = this.update;
                UpdateChecker owner = this.owner;
                Activity activity = owner.activity;
                try {
                    PackageInfo own = owner.getOwnPackageInfo();
                    if (!UpdateChecker.signatureDigest(own).equals(update.channel))
                        throw new IOException("Channel");
                    // An installed version equal to or above the update's counts as done: the
                    // checkpoint is recorded and an install result is posted instead of mode 0.
                    if (own.versionCode >= update.version) {
                        owner.recordCheckpoint(update);
                        activity.runOnUiThread(new InstallResultRunnable(owner, 0));
                        return;
                    }
                    // Validity is checked against the current epoch time in seconds and the
                    // license state.
                    if (!update.isValidAt(System.currentTimeMillis() / 1000L,
                            HomeUtils.hasValidLicense(activity))) {
                        throw new IOException("Entitlement");
                    }
                    // Only whether a verified APK exists is passed on; it chooses the dialog
                    // message.
                    boolean downloaded = owner.getVerifiedApk(update, own) != null;
                    activity.runOnUiThread(new UpdateRunnable(owner, update, downloaded, 0));
                } catch (Exception ignored) {
                    // Any failure, including a wrong channel or lost entitlement, drops the
                    // pending record. downloaded here is the field given at construction, because
                    // the local one is scoped to the try block.
                    PendingUpdate.clearPending(activity, update);
                    activity.runOnUiThread(new UpdateCheckRunnable(owner, downloaded, 0));
                }
                return;
            }
        }
    }
}
