package app.home;

/**
 * A fixed copy of the SettingsState fields, used to restore them later.
 */
public final class SettingsSnapshot {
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
        offsetX = s.offsetX;
        offsetY = s.offsetY;
        scaleX = s.scaleX;
        scaleY = s.scaleY;
        rotation = s.rotation;
        alpha = s.alpha;
        width = s.width;
        height = s.height;
        padding = s.padding;
        margin = s.margin;
        visible = s.visible;
    }

    public void applyTo(SettingsState s) {
        s.offsetX = offsetX;
        s.offsetY = offsetY;
        s.scaleX = scaleX;
        s.scaleY = scaleY;
        s.rotation = rotation;
        s.alpha = alpha;
        s.width = width;
        s.height = height;
        s.padding = padding;
        s.margin = margin;
        s.visible = visible;
        // cachedPath is not part of the snapshot, so it is cleared and rebuilt from the restored
        // values.
        s.cachedPath = null;
    }
}
