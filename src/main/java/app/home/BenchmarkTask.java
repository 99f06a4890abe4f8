/*
 * Runnable whose integer kind picks an action on a BenchmarkHost. Kind 0 shows a dialog with
 * directions for moving iPhone photos to the TV as wallpaper. Kind 1 calls the host's
 * cancelPending. Kind 2 starts a benchmark. Any other value opens the wallpaper menu. Starting a
 * benchmark uses a kind-1 task as the dialog's cancel action, so this one class supplies both the
 * start step and the cancel step.
 */
package app.home;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BenchmarkTask implements Runnable {

    public final int kind;
    public final BenchmarkHost host;

    public BenchmarkTask(BenchmarkHost host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                StaticCacheTask dismissAction = new StaticCacheTask(0);
                DialogHelper.showInstructions(this.host.activity, "Обои с iPhone", "Самый простой способ без дополнительного приложения на телефоне — сохранить фото на USB-накопитель через компьютер или подходящий адаптер. Подключите накопитель к ТВ. В tvOS HOME откройте «Обои» → «Свои фото и видео» → «Выбрать фото», затем выберите файл и подтвердите изображение в предпросмотре.\n\nЕсли на вашем ТВ уже есть приложение приёма файлов с iPhone, можно передать фото через него и затем выбрать сохранённый файл. Способ передачи зависит от приложений и возможностей вашего телевизора.", "Понятно", dismissAction, null);
                return;
            case 1:
                this.host.cancelPending();
                return;
            case 2:
                BenchmarkHost extraSettingsMenu = this.host;
                // Does nothing unless the host reports itself usable and readBoolean returns true
                // for the extraBenchmark preference.
                if (!extraSettingsMenu.isUsable() || !BenchmarkHost.readBoolean(extraSettingsMenu.prefs, true, "extraBenchmark")) {
                    return;
                }
                // Called before the cancelled, onCancel and task fields are overwritten below, so
                // it still acts on the previous run's handles.
                extraSettingsMenu.cancelPending();
                int version = extraSettingsMenu.version;
                com.google.zxing.qrcode.encoder.ProfileStore profiles = extraSettingsMenu.profiles;
                profiles.load();
                String activeProfile = ((HomeConfig) profiles.data).activeProfile;
                // A new flag for each run is stored on the host and given to the worker, so both
                // share this one instance.
                AtomicBoolean cancelled = new AtomicBoolean();
                extraSettingsMenu.cancelled = cancelled;
                BenchmarkTask cancelTask = new BenchmarkTask(extraSettingsMenu, 1);
                Activity activity = extraSettingsMenu.activity;
                // The dialog's cancel action is the kind-1 task built above, which calls
                // cancelPending on this same host.
                extraSettingsMenu.onCancel = DialogHelper.showCancelable(activity, "Проверка производительности", "Короткая проверка процессора и копирования памяти. Проверка запускается только по вашему нажатию.", cancelTask);
                ViewUpdateTask benchmarkWorker = new ViewUpdateTask(extraSettingsMenu, cancelled, version, activeProfile);
                // The worker gets the version and active profile read above, and the Future it
                // returns is kept in task.
                extraSettingsMenu.task = extraSettingsMenu.worker.submit(benchmarkWorker);
                return;
            default:
                this.host.showWallpaperMenu();
                return;
        }
    }
}
