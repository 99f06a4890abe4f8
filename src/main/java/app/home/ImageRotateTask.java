/*
 * Background step of image rotation that downloads the entry at index into one cache file, decodes
 * it and re-encodes it into a second. It then posts SaveImageTask to the main thread on success,
 * or BackgroundTask3 on any failure or cancellation. Both cache names carry tag and generation.
 * The run is abandoned once host.cancelled is set, the thread is interrupted or host.cancelCount
 * no longer equals generation.
 */
package app.home;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

// Downloads one rotation image, re-encodes it as JPEG and hands the result to the main thread.
public final class ImageRotateTask implements Runnable {
    public final WallpaperDownloader host;
    public final String tag;
    public final int generation;
    public final List<String> paths;
    public final int index;
    public final String path;

    public ImageRotateTask(WallpaperDownloader host, String tag, int generation, List<String> paths, int index, String path) {
        this.host = host;
        this.tag = tag;
        this.generation = generation;
        this.paths = paths;
        this.index = index;
        this.path = path;
    }

    @Override
    public void run() {
        List<String> paths = this.paths;
        int index = this.index;
        String path = this.path;
        WallpaperDownloader host = this.host;
        Handler mainHandler = host.mainHandler;
        File input = new File(host.activity.getCacheDir(), "rotation-input-" + tag + "-" + generation + ".tmp");
        File output = new File(host.activity.getCacheDir(), "rotation-image-" + tag + "-" + generation + ".tmp");
        Bitmap bitmap = null;
        try {
            host.download(input, paths.get(index));
            // Checked after the download and again after writing, so a cancel during either slow
            // step keeps the result from being posted as a success.
            if (host.cancelled || Thread.currentThread().isInterrupted() || generation != host.cancelCount) {
                throw new InterruptedIOException();
            }
            bitmap = MediaLibrary.decodeSampledBitmap(input);
            try (FileOutputStream stream = new FileOutputStream(output)) {
                // The re-encoded image may not exceed 8 MiB.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 96, stream) || output.length() > 8388608L) throw new IOException();
                // Forces the bytes to disk before the file is handed to the main thread.
                stream.getFD().sync();
            }
            if (host.cancelled || Thread.currentThread().isInterrupted() || generation != host.cancelCount) {
                throw new InterruptedIOException();
            }
            mainHandler.post(new SaveImageTask(host, generation, tag, path, output, index, paths));
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            output.delete();
            mainHandler.post(new BackgroundTask3(host, generation, tag, 6));
        } finally {
            if (bitmap != null) bitmap.recycle();
            // The input file is always removed; the output file survives only on success, for
            // SaveImageTask to use.
            input.delete();
        }
    }
}
