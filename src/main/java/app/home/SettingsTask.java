/*
 * Restores settings from a HomeConfig snapshot in three modes. The default mode either reports a
 * missing snapshot or asks the manager to confirm the restore. Mode 0 passes a mode-1 task to
 * runIfReady and, if that succeeds, fires the change callback and a toast. Mode 1 performs the
 * save itself.
 */
package app.home;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class SettingsTask implements Runnable {
    public final int mode;
    public final NamePresenter manager;
    public final HomeConfig snapshot;

    public SettingsTask(NamePresenter manager, HomeConfig snapshot, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                NamePresenter owner = manager;
                SettingsTask task = new SettingsTask(owner, snapshot, 1);
                // If runIfReady returns false, neither the change callback nor the toast runs.
                if (!owner.runIfReady(task)) {
                    return;
                }
                owner.onChanged.run();
                owner.showToast("Настройки восстановлены");
            }
            case 1 -> {
                com.google.zxing.qrcode.encoder.ProfileStore profileStore = manager.store;
                HomeConfig snapshot = this.snapshot;
                HomeConfig imported;
                try {
                    // Exporting and reloading the snapshot produces a new HomeConfig from its
                    // serialized form, so the snapshot object itself is not the one saved. An
                    // IOException here becomes an IllegalArgumentException.
                    imported = HomeConfig.load(new ByteArrayInputStream(snapshot.export()));
                } catch (IOException error) {
                    throw new IllegalArgumentException("Не удалось подготовить настройки");
                }
                profileStore.save(imported, true, System.currentTimeMillis());
            }
            default -> {
                NamePresenter owner = manager;
                if (!owner.canShowDialog()) {
                    return;
                }
                HomeConfig loaded = snapshot;
                // A null snapshot only shows an error and leaves the current settings as they are.
                if (loaded == null) {
                    owner.showError("Внутренняя копия недоступна или повреждена. Текущие настройки не изменены.");
                    return;
                }
                owner.confirmRestore(loaded);
            }
        }
    }
}
