/*
 * Installs a freshly downloaded wallpaper image for one profile key, but only while the
 * downloader's rotation is still on and its cancelCount still equals the generation captured with
 * this task. The active profile and URL setting must also be unchanged. On success the temp file
 * is moved over the wallpaper file, the key's time, next index and status are stored, and the
 * downloader's onChanged callback runs. On an I/O or runtime failure only a failure status is
 * written. The temp file is deleted in the finally block, which also clears pendingTask when the
 * generation is still current.
 */
package app.home;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public final class SaveImageTask implements Runnable {
    public final WallpaperDownloader cache;
    public final int generation;
    public final String key;
    public final String url;
    public final File tempFile;
    public final int index;
    public final List<String> urls;

    public SaveImageTask(
            WallpaperDownloader cache,
            int generation,
            String key,
            String url,
            File tempFile,
            int index,
            List<String> urls
    ) {
        this.cache = cache;
        this.generation = generation;
        this.key = key;
        this.url = url;
        this.tempFile = tempFile;
        this.index = index;
        this.urls = urls;
    }

    @Override
    public void run() {
        WallpaperDownloader downloader = cache;
        int generation = this.generation;
        String key = this.key;
        String url = this.url;
        File tempFile = this.tempFile;
        int index = this.index;
        List<String> urls = this.urls;
        try {
            // A cancelCount that no longer matches this task's generation marks the result as
            // stale. Returning here still runs the finally block, so the temp file is removed.
            if (downloader.cancelled
                    || !downloader.rotationActive
                    || generation != downloader.cancelCount
                    || !downloader.isRotationEnabled()) {
                return;
            }
            com.google.zxing.qrcode.encoder.ProfileStore profileStore =
                    new com.google.zxing.qrcode.encoder.ProfileStore(downloader.prefs);
            profileStore.load();
            // The stored profile and URL setting are re-read, so a profile switch or URL edit made
            // during the download discards the result.
            if (!key.equals(((HomeConfig) profileStore.data).activeProfile)
                    || !url.equals(
                    BenchmarkHost.readString(
                            downloader.prefs,
                            "extraWallUrls"
                    )
            )) {
                return;
            }
            File wallpaper = downloader.wallpaperFile(key);
            File directory = wallpaper.getParentFile();
            // A missing parent directory that cannot be created becomes an IOException. That lands
            // in the failure branch with the existing wallpaper untouched.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException();
            }
            // REPLACE_EXISTING overwrites the old wallpaper in the same step. If an atomic move is
            // impossible, Files.move throws an IOException, which the catch below reports.
            Files.move(
                    tempFile.toPath(),
                    wallpaper.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
            // The stored index advances with wraparound. For example, index 2 with 3 URLs becomes
            // (2 + 1) % 3 = 0.
            SharedPreferences.Editor editor = downloader.wallpaperPrefs.edit()
                    .putLong(key + ".time", System.currentTimeMillis())
                    .putInt(key + ".index", (index + 1) % urls.size())
                    .putString(key + ".status", "Изображение обновлено");
            editor.apply();
            downloader.onChanged.run();
        } catch (IOException | RuntimeException error) {
            SharedPreferences.Editor editor = downloader.wallpaperPrefs.edit()
                    .putString(
                            key + ".status",
                            "Не удалось сохранить изображение. Предыдущий фон сохранён."
                    );
            editor.apply();
        } finally {
            tempFile.delete();
            // Only the task of the current generation clears pendingTask, so a stale task does not
            // drop a newer task's reference.
            if (generation == downloader.cancelCount) {
                downloader.pendingTask = null;
            }
        }
    }
}
