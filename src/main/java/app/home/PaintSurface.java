/*
 * Defines the drawing target that rendering code paints through. Primitives such as text, shapes,
 * bitmaps, clipping and measuring must be implemented, while the frame hooks, bounds, transform,
 * save and hit testing default to no-ops or false. Colour queries return fixed defaults whatever
 * rectangle is passed.
 */
package app.home;

public interface PaintSurface {
    /**
     * Default no-op, so surfaces without per-frame setup need not override it.
     */
    default void beginFrame() {
    }

    void clearCanvas();
    void drawRoundRect(float left, float top, float right, float bottom, float radius);
    void drawBitmap(float left, float top, float right, float bottom,
            float radius, int kind, int argb, float alpha);
    void drawText(String text, float x, float y, float size, int argb);
    float measureText(String text, float size, int argb);
    /**
     * Returns per-glyph measurements of text, unlike measureText, which returns a single width.
     */
    float[] measureGlyphs(String text, float size, int argb);
    float drawTextOnPath(String text, float fraction, float size, float amp, int argb, float[] poly);
    void drawCircle(float cx, float cy, float radius, int argb);
    default void onBounds(float left, float top, float right, float bottom) {
    }

    default void begin() {
    }

    default void end() {
    }

    /**
     * By default a reset is just a clear; implementations with more state can override it.
     */
    default void resetCanvas() {
        clearCanvas();
    }

    void drawPolyline(float[] xy, float amp, float width, float dx, int argb, float cap);
    void drawTextShadowed(String text, float size, float argb, float amp, int shadow, int shapeMask);
    void setOffset(int page, float width, float height);
    void drawArc(float left, float top, float right, float bottom, int startAngle, float sweepAngle);
    default void setTransform(float[] matrix, boolean absolute) {
    }

    boolean clipRect(float left, float top, float right, int argbResId);
    boolean clipCircle(int argb, float cx, float cy, float radius, int shapeMask);
    default void save() {
    }

    /**
     * Surfaces that cannot hit-test report no hit for any pointer or point.
     */
    default boolean isHit(int pointer, float x, float y) {
        return false;
    }

    /**
     * Constant default that ignores the rectangle arguments; the accent and text colour defaults
     * behave the same way.
     */
    default int getBackgroundColor(float left, float top, float right, float bottom) {
        return -460_037;
    }

    default int getAccentColor(float left, float top, float right, float bottom) {
        return -14_335_139;
    }

    default int getTextColor(float left, float top, float right, float bottom, boolean y) {
        return -460_037;
    }

}
