/*
 * Hands a bitmap and an int made off the UI thread to a HomeView as defaultWallpaper and
 * accentColor, tagged with the generation it was made for.
 */
package app.home;

import android.graphics.Bitmap;

public final class BitmapApplier implements Runnable {
    public final HomeView view;
    public final int generation;
    public final Bitmap bitmap;
    public final int scale;

    public BitmapApplier(HomeView view, int generation, Bitmap bitmap, int scale) {
        this.view = view;
        this.generation = generation;
        this.bitmap = bitmap;
        this.scale = scale;
    }

    @Override
    public void run() {
        HomeView view = this.view;
        // A stale or orphaned result is discarded.
        if (!view.activity.isDestroyed() && generation == view.revision) {
            view.defaultWallpaper = bitmap;
            view.accentColor = scale;
            view.invalidate();
        } else {
            bitmap.recycle();
        }
    }
}
