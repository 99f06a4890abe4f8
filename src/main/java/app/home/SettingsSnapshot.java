package app.home;

/**
 * A fixed copy of the SettingsState fields, used to restore them later.
 */
public final class SettingsSnapshot {
    // Holds the ten clock values and the clock visibility that LayoutController and HomeView roll
    // back: offsetX and offsetY the clock offsets, scaleX the font, scaleY the weight, rotation the
    // size, alpha the color, width the position, height the layout, padding the depth and margin
    // the weather placement. The screen size is not part of it.
    public final int offsetX;
    public final int offsetY;
    public final int scaleX;
    public final int scaleY;
    public final int rotation;
    public final int alpha;
    public final int width;
    public final int height;
    public final int padding;
    public final int margin;
    public final boolean visible;

    public SettingsSnapshot(SettingsState s) {
        offsetX = s.clockOffsetX;
        offsetY = s.clockOffsetY;
        scaleX = s.clockFont;
        scaleY = s.clockWeight;
        rotation = s.clockSize;
        alpha = s.clockColor;
        width = s.clockPosition;
        height = s.clockLayout;
        padding = s.clockDepth;
        margin = s.weatherPlacement;
        visible = s.clockVisible;
    }

    public void applyTo(SettingsState s) {
        s.clockOffsetX = offsetX;
        s.clockOffsetY = offsetY;
        s.clockFont = scaleX;
        s.clockWeight = scaleY;
        s.clockSize = rotation;
        s.clockColor = alpha;
        s.clockPosition = width;
        s.clockLayout = height;
        s.clockDepth = padding;
        s.weatherPlacement = margin;
        s.clockVisible = visible;
        // cachedLayout is not part of the snapshot, so it is cleared and rebuilt from the restored
        // values.
        s.cachedLayout = null;
    }
}
