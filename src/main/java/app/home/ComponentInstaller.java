/*
 * Runs one of two steps for an optional component described by an AssetEntry. Mode 0 starts a
 * download, but only when the installer can show UI, no install is in progress and the license is
 * valid. It records the pending hash and size in preferences, shows a cancelable dialog and hands
 * the work to the installer's executor. Any other mode calls completePendingInstall and discards
 * every exception it throws.
 */
package app.home;

import android.content.Context;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ComponentInstaller implements Runnable {
    public final int mode;
    public final DepthComponentInstaller installer;
    public final AssetEntry info;

    public ComponentInstaller(DepthComponentInstaller installer, AssetEntry info, int mode) {
        this.mode = mode;
        this.installer = installer;
        this.info = info;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                DepthComponentInstaller depthComponentInstaller = installer;
                if (depthComponentInstaller.canShowUi() && depthComponentInstaller.installing == null && HomeUtils.hasValidLicense(depthComponentInstaller.activity)) {
                    // One AtomicBoolean is stored as the installer's in-progress marker and shared
                    // by the dialog's TaskRunner and the ActionRunnable worker.
                    final AtomicBoolean installing = new AtomicBoolean();
                    depthComponentInstaller.installing = installing;
                    AssetEntry info = this.info;
                    // If the hash and size cannot be committed, the marker is cleared so a later
                    // attempt is not blocked by the `installing == null` check, and an error is
                    // shown.
                    if (!depthComponentInstaller.activity.getSharedPreferences("optional-components-install-v1", Context.MODE_PRIVATE).edit().putString("pending", info.sha256).putLong("bytes", info.sizeBytes).commit()) {
                        depthComponentInstaller.installing = null;
                        depthComponentInstaller.showError("Не удалось подготовить загрузку");
                        return;
                    }
                    depthComponentInstaller.task = DialogHelper.showCancelable(depthComponentInstaller.activity, "Загрузка обработки фото", HomeUtils.formatMegabytes(info.sizeBytes) + " · после проверки откроется установщик Android", new TaskRunner(installing, 12));
                    ActionRunnable itemAction = new ActionRunnable(depthComponentInstaller, info, installing, 8);
                    depthComponentInstaller.executor.execute(itemAction);
                    return;
                }
                return;
            default:
                DepthComponentInstaller depthComponentInstaller2 = installer;
                AssetEntry info2 = this.info;
                try {
                    depthComponentInstaller2.completePendingInstall(info2);
                    return;
                } catch (Exception err) {
                    return;
                }
        }
    }
}
