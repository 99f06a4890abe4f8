/*
 * Rotates a downloaded wallpaper image for the active profile, using a single background thread.
 * maybeStart decides whether a download is due from per-profile keys in the "network-wallpaper-v1"
 * preferences (.time, .try, .config, .index, .status), then submits an ImageRotateTask. download
 * streams one URL into a file within size and time limits. cancel aborts the current connection
 * and task and bumps cancelCount, which each task receives at submission as its version.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

public final class WallpaperDownloader {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final SettingsState settings;
    public final Activity activity;
    public final Runnable onChanged;
    public final SharedPreferences prefs;
    public final SharedPreferences wallpaperPrefs;
    public boolean rotationActive;
    public volatile boolean cancelled;
    public Future<?> pendingTask;
    public volatile HttpsURLConnection connection;
    public volatile int cancelCount;

    public WallpaperDownloader(Activity activity, SettingsState settings, Runnable onChanged) {
        this.activity = activity;
        this.settings = settings;
        this.onChanged = onChanged;
        prefs = activity.getPreferences(Context.MODE_PRIVATE);
        wallpaperPrefs = activity.getSharedPreferences("network-wallpaper-v1", Context.MODE_PRIVATE);
    }

    public final File wallpaperFile(String key) {
        // Only keys accepted by isMd5Hex become a file name; anything else throws
        // IllegalArgumentException.
        if (!ColorUtils.isMd5Hex(key)) {
            throw new IllegalArgumentException();
        }
        return new File(activity.getNoBackupFilesDir(), "network-wallpapers-v1/" + key + ".jpg");
    }

    public final boolean isRotationEnabled() {
        return settings.premium && BenchmarkHost.readBoolean(prefs, true, "extraWallRotation");
    }

    public final void maybeStart() {
        // Any of these ends the attempt silently: cancelled, rotation off, a task already pending,
        // no window focus, or a dialog, edit, reorder or backdrop state in the way.
        if (cancelled
                || !rotationActive
                || !isRotationEnabled()
                || pendingTask != null
                || !activity.hasWindowFocus()
                || settings.dialogShown
                || settings.editMode
                || settings.reorderMode
                || DialogHelper.isBackdropActive(activity)) {
            return;
        }
        com.google.zxing.qrcode.encoder.ProfileStore store = new com.google.zxing.qrcode.encoder.ProfileStore(prefs);
        store.load();
        String profile = ((HomeConfig) store.data).activeProfile;
        String raw = BenchmarkHost.readString(prefs, "extraWallUrls");
        List<String> urls;
        try {
            // An invalid URL list, or an empty one, means no download and no status change.
            urls = ImageUrlValidator.parseImageUrls(raw);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (urls.isEmpty()) {
            return;
        }
        int hours = prefs.getInt("extraWallHours", 6);
        long attempt = wallpaperPrefs.getLong(profile + ".time", 0L);
        // A changed URL list skips both waits below. Otherwise isExpired must pass for the last
        // success time with extraWallHours (default 6), and for the last try time with 1.
        boolean changed = !raw.equals(BenchmarkHost.readString(wallpaperPrefs, profile + ".config"));
        if (!changed && !ImageUrlValidator.isExpired(System.currentTimeMillis(), attempt, hours)) {
            return;
        }
        long lastTry = wallpaperPrefs.getLong(profile + ".try", 0L);
        if (!changed && !ImageUrlValidator.isExpired(System.currentTimeMillis(), lastTry, 1)) {
            return;
        }
        // floorMod keeps the stored index inside the list even if the list has shrunk or the index
        // is negative; for example, index 5 with 3 URLs gives 2, and -1 also gives 2.
        int index = Math.floorMod(wallpaperPrefs.getInt(profile + ".index", 0), urls.size());
        // The task gets the cancel count at submission, so after cancel() its version no longer
        // matches cancelCount.
        int version = cancelCount;
        // commit writes synchronously, and if the try time, config and status cannot be saved, no
        // task is submitted.
        if (!wallpaperPrefs.edit()
                .putLong(profile + ".try", System.currentTimeMillis())
                .putString(profile + ".config", raw)
                .putString(profile + ".status", "Загрузка изображения…").commit()) {
            return;
        }
        // A non-null pendingTask blocks any further start until it is cleared.
        pendingTask = executor.submit(new ImageRotateTask(this, profile, version, urls, index, raw));
    }

    public final void cancel() {
        // Disconnecting the live connection unblocks a read in progress, and cancel(true)
        // interrupts the worker, which the read loop in download checks.
        cancelCount++;
        HttpsURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
        Future<?> currentTask = pendingTask;
        if (currentTask != null) {
            currentTask.cancel(true);
            pendingTask = null;
        }
    }

    public final void download(File destination, String url) throws IOException {
        HttpsURLConnection current = (HttpsURLConnection) new URL(url).openConnection();
        connection = current;
        try {
            current.setConnectTimeout(8000);
            current.setReadTimeout(10000);
            // Redirects are not followed, so any 3xx answer fails the 200 check below.
            current.setInstanceFollowRedirects(false);
            current.setUseCaches(false);
            current.setRequestProperty("Accept", "image/jpeg,image/png,image/webp");
            if (current.getResponseCode() != 200) {
                throw new IOException();
            }
            String contentType = current.getContentType();
            if (contentType == null
                    || !contentType.toLowerCase(Locale.ROOT).startsWith("image/")
                    || current.getContentLengthLong() > 8388608L) {
                throw new IOException();
            }
            // Whole body must arrive within 25 seconds and stay under 8 MiB
            long deadline = SystemClock.elapsedRealtime() + 25000L;
            long total = 0L;
            try (InputStream input = current.getInputStream()) {
                try (FileOutputStream output = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[32768];
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        // The deadline is checked only between reads, so a single stalled read can
                        // still wait up to the 10-second read timeout.
                        if (Thread.currentThread().isInterrupted()
                                || SystemClock.elapsedRealtime() > deadline) {
                            throw new InterruptedIOException();
                        }
                        total += read;
                        if (total > 8388608L) {
                            throw new InterruptedIOException();
                        }
                        output.write(buffer, 0, read);
                    }
                }
            }
            // A response that streamed zero bytes fails even with status 200 and an image type.
            if (total == 0L) {
                throw new IOException();
            }
        } finally {
            // Clearing the field before disconnecting means cancel() only ever sees a connection
            // that is still in use.
            connection = null;
            current.disconnect();
        }
    }
}
