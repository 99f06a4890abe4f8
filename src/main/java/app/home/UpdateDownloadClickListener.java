/*
 * Dialog button handler that starts preparing an update. It builds a "downloading" PendingUpdate,
 * using a size and modified time of 0 when there is no file metadata. It proceeds only when no
 * check is running, the checker is not paused and the pending update is valid now. It then claims
 * a process-wide flag, saves the pending update, marks a check as running and starts UpdateTask on
 * a new thread.
 */
package app.home;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;

public final class UpdateDownloadClickListener implements DialogInterface.OnClickListener {
    public final UpdateChecker owner;
    public final String fileName;
    public final FileMeta info;
    public final String packageName;
    public final int versionCode;

    public UpdateDownloadClickListener(UpdateChecker owner, PackageInfo installed, int versionCode, String packageName, String fileName, FileMeta info) {
        this.owner = owner;
        this.versionCode = versionCode;
        this.packageName = packageName;
        this.fileName = fileName;
        this.info = info;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UpdateChecker updateManager = owner;
        PendingUpdate pending = new PendingUpdate(versionCode, packageName, fileName, "downloading", info != null, info == null ? 0L : info.size, info == null ? 0L : info.modifiedTime);
        // Validity is tested against the current time in seconds together with the license result.
        if (updateManager.checkRunning || updateManager.paused || !pending.isValidAt(System.currentTimeMillis() / 1000L, HomeUtils.hasValidLicense(updateManager.activity))) {
            return;
        }
        // compareAndSet claims the static flag atomically, so only one preparation runs across all
        // instances; a second attempt just shows a toast.
        if (!UpdateChecker.updateInProgress.compareAndSet(false, true)) {
            updateManager.showToast("Подготовка обновления уже выполняется");
            return;
        }
        // If saving fails, the flag is released so a later click can try again.
        if (!PendingUpdate.savePending(updateManager.activity, pending)) {
            UpdateChecker.updateInProgress.set(false);
            updateManager.showToast("Не удалось сохранить подготовку обновления");
            return;
        }
        // checkRunning is set before the thread starts, so a repeated click returns at the first
        // check.
        updateManager.checkRunning = true;
        updateManager.showToast("Готовим обновление…");
        UpdateTask updateTask = new UpdateTask(updateManager, pending, 0);
        new Thread(updateTask, "home-update-download").start();
    }
}
