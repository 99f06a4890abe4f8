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
     * clock is drawn as on the home screen, but into a 1×1 scratch canvas, so nothing shows. The
     * bounds come from the recorder drawClock draws through (state.renderContext), which keeps
     * them before the clock offset is added.
     */
    public static float[] measure(PaintSurface screen, SettingsState s) {
        if (!s.clockVisible) {
            return null;
        }
        HomeView view = screen instanceof HomeView ? (HomeView) screen : null;
        Canvas previous = view != null ? view.canvas : null;
        Bitmap scratch = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        if (view != null) {
            view.canvas = new Canvas(scratch);
        }
        try {
            ButtonNames.drawPreview(screen, s);
        } finally {
            if (view != null) {
                view.canvas = previous;
            }
            scratch.recycle();
        }
        TranslatingCanvas drawn = s.renderContext;
        if (drawn == null || drawn.minX > drawn.maxX || drawn.minY > drawn.maxY) {
            return null;
        }
        return new float[]{drawn.minX + drawn.offsetX, drawn.minY + drawn.offsetY,
                drawn.maxX + drawn.offsetX, drawn.maxY + drawn.offsetY};
    }
}
