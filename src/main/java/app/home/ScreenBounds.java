package app.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Measures the screen area the clock group covers, in virtual 1920×1080 coordinates.
 */
public final class ScreenBounds {
    private ScreenBounds() {
    }

    /**
     * Returns {left, top, right, bottom}, or null when the clock is hidden or draws nothing. The
     * clock is drawn as on the home screen, but into a 1×1 scratch canvas, so nothing shows.
     */
    public static float[] measure(PaintSurface screen, SettingsState s) {
        if (!s.clockVisible) {
            return null;
        }
        TranslatingCanvas probe = new TranslatingCanvas(screen);
        probe.minX = Float.POSITIVE_INFINITY;
        probe.minY = Float.POSITIVE_INFINITY;
        probe.maxX = Float.NEGATIVE_INFINITY;
        probe.maxY = Float.NEGATIVE_INFINITY;
        HomeView view = screen instanceof HomeView ? (HomeView) screen : null;
        Canvas previous = view != null ? view.canvas : null;
        Bitmap scratch = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        if (view != null) {
            view.canvas = new Canvas(scratch);
        }
        try {
            ButtonNames.drawPreview(probe, s);
        } finally {
            if (view != null) {
                view.canvas = previous;
            }
            scratch.recycle();
        }
        if (probe.minX > probe.maxX || probe.minY > probe.maxY) {
            return null;
        }
        return new float[]{probe.minX, probe.minY, probe.maxX, probe.maxY};
    }
}
