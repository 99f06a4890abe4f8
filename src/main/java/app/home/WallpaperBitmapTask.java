/*
 * Decodes one wallpaper bitmap off the main thread and posts the result back to the view's main
 * handler together with the task's token. Without a MediaSource, the bitmap comes from the task's
 * file, a legacy custom image in files storage, or a bundled asset named by kind. With a
 * MediaSource, it comes from a video's poster or a numbered photo frame. Any failure or null
 * result falls back to the bundled wallpaper asset at half resolution, and for media sources it
 * also marks the result unavailable.
 */
package app.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class WallpaperBitmapTask implements Runnable {
    public final File file;
    public final String kind;
    public final VideoWallpaperView loader;
    public final int frameIndex;
    public final MediaSource request;
    public final long token;

    public WallpaperBitmapTask(VideoWallpaperView loader, MediaSource request, int frameIndex, String kind, File file, long token) {
        this.loader = loader;
        this.request = request;
        this.frameIndex = frameIndex;
        this.kind = kind;
        this.file = file;
        this.token = token;
    }

    @Override
    public final void run() {
        String assetName = this.kind;
        VideoWallpaperView decoder = this.loader;
        Context context = decoder.context;
        MediaSource mediaSource = this.request;
        int frameIndex = this.frameIndex;
        boolean unavailable = false;
        Bitmap decoded = null;
        boolean useFallback;
        try {
            if (mediaSource == null) {
                // A network photo without a local file falls through to the asset lookup
                if (assetName.equals("network-photo") && this.file != null) {
                    decoded = MediaLibrary.decodeSampledBitmap(this.file);
                } else if (assetName.equals("legacy-custom")) {
                    decoded = MediaLibrary.decodeSampledBitmap(new File(context.getFilesDir(), "custom.jpg"));
                } else {
                    // The stream is closed by hand on both paths. If decoding throws, the stream
                    // is closed, any close error is attached as suppressed, and the original is
                    // rethrown to the outer catch.
                    InputStream stream = context.getAssets().open(assetName);
                    try {
                        decoded = BitmapFactory.decodeStream(stream);
                    } catch (Throwable t) {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Throwable closeError) {
                                t.addSuppressed(closeError);
                            }
                        }
                        throw t;
                    }
                    if (stream != null) {
                        stream.close();
                    }
                }
            } else {
                boolean isVideo = mediaSource.type.equals("video");
                MediaLibrary mediaLibrary = decoder.library;
                File source;
                if (isVideo) {
                    source = mediaLibrary.posterFile(mediaSource);
                } else {
                    File file = (File) mediaLibrary.storage;
                    File directory = new File(file, mediaSource.id);
                    source = new File(directory,
                            String.format(Locale.ROOT, "frame-%02d.jpg", Math.floorMod(frameIndex, mediaSource.count)));
                }
                decoded = MediaLibrary.decodeSampledBitmap(source);
            }
            // A decoder returning null without throwing is treated the same as an exception.
            useFallback = decoded == null;
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
            useFallback = true;
        }
        if (useFallback) {
            // Only media-source requests are flagged unavailable; built-in kinds fall back without
            // the flag.
            unavailable = mediaSource != null;
            try (InputStream stream = context.getAssets().open("wallpaper.jpg")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes at half width and half height, a quarter of the
                // pixels.
                options.inSampleSize = 2;
                decoded = BitmapFactory.decodeStream(stream, null, options);
            } catch (IOException ignored) {
            }
        }
        // Posted even if the fallback also fails and decoded is null, carrying the token, flag,
        // source and frame index along with it.
        decoder.mainHandler.post(new BitmapApplyRunnable(decoder, this.token, decoded, unavailable, mediaSource, frameIndex));
    }
}
