/*
 * Applies a decoded bitmap to the wallpaper view when a load finishes, unless the view was
 * released or a newer request replaced this one. On success it shows the image, then either
 * reports unavailable storage and stops, or sets the next frame, schedules the folder advance and
 * starts video.
 */
package app.home;

import android.graphics.Bitmap;

public final class BitmapApplyRunnable implements Runnable {
    public final VideoWallpaperView holder;
    public final MediaSource item;
    public final int index;
    public final long requestId;
    public final Bitmap bitmap;
    public final boolean storageUnavailable;

    public BitmapApplyRunnable(VideoWallpaperView holder, long requestId, Bitmap bitmap, boolean storageUnavailable, MediaSource item, int index) {
        this.holder = holder;
        this.requestId = requestId;
        this.bitmap = bitmap;
        this.storageUnavailable = storageUnavailable;
        this.item = item;
        this.index = index;
    }

    @Override
    public final void run() {
        VideoWallpaperView holder = this.holder;
        // A stale or released result is recycled here because nothing else will display it.
        if (holder.released || !holder.tokenSource.matches(requestId)) {
            if (bitmap != null) bitmap.recycle();
            return;
        }
        holder.loading = false;
        ResultListener l = holder.listener;
        if (bitmap != null) {
            holder.imageView.setImageBitmap(bitmap);
            if (l != null) l.showImage(bitmap);
        }
        if (storageUnavailable) {
            holder.videoFailed = true;
            if (l != null) l.showMessage("Сохранённые медиа недоступны. Выберите файлы снова или верните встроенные обои.");
            return;
        }
        // Wraps after the last entry: index 2 of count 3 gives 0, and a null item resets to 0.
        holder.attempt = item == null ? 0 : (index + 1) % item.count;
        if (holder.visible && item != null && item.type.equals("folder")) {
            // Seconds become milliseconds, so 30 schedules the advance 30000 ms later.
            holder.mainHandler.postDelayed(holder.folderAdvance, item.intervalSeconds * 1000L);
        }
        holder.startVideo();
    }
}
