/*
 * Sits between drawing code and another PaintSurface: each coordinate passed on is shifted by
 * offsetX and offsetY, while six of the calls also widen a running box held in minX, minY, maxX
 * and maxY. The box is kept in the caller's unshifted coordinates. Measuring calls go straight to
 * the delegate, since sizes do not depend on position. Callers set the offset and read the box
 * through public fields.
 */
package app.home;

/**
 * Forwards drawing to a delegate shifted by the offset and records the bounds of what is drawn.
 */
public final class TranslatingCanvas implements PaintSurface {
    public final PaintSurface delegate;
    public float offsetX;
    public float offsetY;
    /**
     * The bounds start at 0, so the box always contains the origin. Drawing only from (10, 10) to
     * (20, 20) leaves minX and minY at 0.
     */
    public float minX;
    public float minY;
    public float maxX;
    public float maxY;

    public TranslatingCanvas(PaintSurface delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean clipCircle(int id, float x, float y, float width, int op) {
        // The bounds treat (x, y) as the top-left corner of a square with sides of width. For x 5,
        // y 10 and width 4, this records 5 to 9 by 10 to 14.
        extendBounds(x, y, x + width, y + width);
        float left = x + offsetX;
        float top = y + offsetY;
        return delegate.clipCircle(id, left, top, width, op);
    }

    @Override
    public float measureText(String text, float fontSize, int flags) {
        return delegate.measureText(text, fontSize, flags);
    }

    @Override
    public void drawTextShadowed(
            String text, float x, float baselineY, float fontSize, int color, int flags) {
        // Glyph extents come from the delegate relative to the anchor and are added to the
        // unshifted x and baseline; only the forwarded draw uses the offset.
        float[] bounds = delegate.measureGlyphs(text, fontSize, flags);
        extendBounds(x + bounds[0], baselineY + bounds[1], x + bounds[2], baselineY + bounds[3]);
        float x2 = x + offsetX;
        float y2 = baselineY + offsetY;
        delegate.drawTextShadowed(text, x2, y2, fontSize, color, flags);
    }

    @Override
    public int getBackgroundColor(float x, float baselineY, float fontSize, float distance) {
        float x2 = x + offsetX;
        float y = baselineY + offsetY;
        return delegate.getBackgroundColor(x2, y, fontSize, distance);
    }

    @Override
    public void setOffset(int progress, float fromUser, float reverseProgress) {
        // progress passes through unchanged, and only the two float arguments are shifted.
        float x2 = fromUser + offsetX;
        float y2 = reverseProgress + offsetY;
        delegate.setOffset(progress, x2, y2);
    }

    @Override
    public void drawRoundRect(float x, float baselineY, float fontSize, float distance, float cornerRadius) {
        extendBounds(x, baselineY, x + fontSize, baselineY + distance);
        float y2 = baselineY + offsetY;
        delegate.drawRoundRect(x + offsetX, y2, fontSize, distance, cornerRadius);
    }

    @Override
    public void clearCanvas() {
        delegate.clearCanvas();
    }

    @Override
    public void drawArc(float fontSize, float x, float baselineY, float cornerRadius,
            int color, float strokeWidth) {
        // The endpoints are (fontSize, x) and (baselineY, cornerRadius), and their box is padded
        // by half the stroke. For (0, 0) to (10, 4) with stroke 2, this records -1 to 11 by -1 to
        // 5.
        float smallerX = Math.min(fontSize, baselineY);
        float radius = strokeWidth / 2.0f;
        float xMin = smallerX - radius;
        float yMin = Math.min(x, cornerRadius) - radius;
        float xMax = Math.max(fontSize, baselineY) + radius;
        float yMax = Math.max(x, cornerRadius) + radius;
        extendBounds(xMin, yMin, xMax, yMax);
        float x2 = fontSize + offsetX;
        float y2 = x + offsetY;
        float x3 = baselineY + offsetX;
        float y3 = cornerRadius + offsetY;
        delegate.drawArc(x2, y2, x3, y3, color, strokeWidth);
    }

    @Override
    public int getTextColor(float x, float baselineY, float fontSize, float distance,
            boolean isOpaque) {
        float x2 = x + offsetX;
        float y = baselineY + offsetY;
        return delegate.getTextColor(x2, y, fontSize, distance, isOpaque);
    }

    @Override
    public float[] measureGlyphs(String text, float fontSize, int flags) {
        return delegate.measureGlyphs(text, fontSize, flags);
    }

    @Override
    public float drawTextOnPath(String text, float pathId, float startOffset,
            float hOffset, int vOffset, float[] alignment) {
        float x = pathId + offsetX;
        float y = startOffset + offsetY;
        return delegate.drawTextOnPath(text, x, y, hOffset, vOffset, alignment);
    }

    @Override
    public void drawPolyline(float[] points, float x, float y, float size, int color, float alpha) {
        float x2 = x + offsetX;
        float y2 = y + offsetY;
        delegate.drawPolyline(points, x2, y2, size, color, alpha);
    }

    @Override
    public boolean clipRect(float x, float y, float size, int color) {
        float x2 = x + offsetX;
        float y2 = y + offsetY;
        return delegate.clipRect(x2, y2, size, color);
    }

    @Override
    public void setTransform(float[] lineColor, boolean clip) {
        delegate.setTransform(lineColor, clip);
    }

    @Override
    public void drawBitmap(
            float x,
            float y,
            float width,
            float height,
            float radius,
            int drawable,
            int defaultText,
            float mutedText) {
        extendBounds(x, y, x + width, y + height);
        float left = offsetX + x;
        float top = y + offsetY;
        delegate.drawBitmap(
                left,
                top,
                width,
                height,
                radius,
                drawable,
                defaultText,
                mutedText);
    }

    @Override
    public void drawText(String text, float baseline, float fontSize, float maxWidth, int alpha) {
        // The text is anchored at (baseline, fontSize) and measured with maxWidth as the size and
        // flags 1 before the bounds grow.
        float[] metrics = delegate.measureGlyphs(text, maxWidth, 1);
        extendBounds(baseline + metrics[0], fontSize + metrics[1], baseline + metrics[2],
                fontSize + metrics[3]);
        float x2 = baseline + offsetX;
        float y = fontSize + offsetY;
        delegate.drawText(text, x2, y, maxWidth, alpha);
    }

    @Override
    public int getAccentColor(float red, float green, float blue, float alpha) {
        float x = red + offsetX;
        float y = green + offsetY;
        return delegate.getAccentColor(x, y, blue, alpha);
    }

    @Override
    public void drawCircle(float x, float y, float radius, int color) {
        // Shifts the centre but leaves the bounds unchanged.
        float x2 = x + offsetX;
        float y2 = y + offsetY;
        delegate.drawCircle(x2, y2, radius, color);
    }

    /**
     * The third and fourth arguments are the right and bottom edges, not sizes; every caller
     * passes x plus a width or a measured edge.
     */
    public void extendBounds(float x, float y, float width, float height) {
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, width);
        maxY = Math.max(maxY, height);
    }
}
