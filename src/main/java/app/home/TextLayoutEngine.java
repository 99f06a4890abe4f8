/*
 * Lays out a clock string for drawing. It splits the text into one-character glyphs and sizes them
 * to fit both a height limit chosen by clockSize and a width of 1330. Each glyph gets a
 * fixed-width cell, and the block gets a vertical position. When clockDepth is set and the
 * wallpaper kind supplies a curve, the engine tries a few raised positions until every glyph
 * passes an overlap test, or reuses a cached result when the inputs match.
 */
package app.home;

public final class TextLayoutEngine {
    public final TranslatingCanvas paint;
    public final String text;
    /**
     * One string per char of text; glyphX and referenceX use the same indexes.
     */
    public final String[] glyphs;
    public final float[] glyphX;
    public final float[] referenceX;
    public final float[] curve;
    public final float[] depthMask;
    public final int typeface;
    public final int clockSize;
    public final int clockPosition;
    public final int wallpaperKind;
    public final int clockDepth;
    public final int clockOffsetX;
    public final int clockOffsetY;
    public final float textSize;
    /**
     * The horizontal centre of the whole clock block, not its left edge.
     */
    public final float startX;
    public final float textWidth;
    public final float blockHeight;
    public final float minTop;
    /**
     * topY and baseline are the only mutable outputs; the curve search or the cache may overwrite
     * them before the constructor ends.
     */
    public float topY;
    public float baseline;

    public TextLayoutEngine(TranslatingCanvas paint, SettingsState settings) {
        this.paint = paint;
        this.text = settings.timeText;
        this.typeface = ButtonNames.clockTypeface(settings);
        this.clockSize = settings.clockSize;
        this.clockPosition = settings.clockPosition;
        this.wallpaperKind = settings.wallpaperKind;
        this.depthMask = settings.depthMask;
        this.clockDepth = settings.clockDepth;
        this.clockOffsetX = settings.clockOffsetX;
        this.clockOffsetY = settings.clockOffsetY;
        int l = text.length();
        this.glyphs = new String[l];
        this.glyphX = new float[l];
        this.referenceX = new float[l];
        int i = 0;
        while (true) {
            String[] glyphArray = this.glyphs;
            if (i >= glyphArray.length) {
                break;
            }
            int n = i + 1;
            glyphArray[i] = this.text.substring(i, n);
            i = n;
        }
        PaintSurface canvas = paint.delegate;
        // All sizes are measured at a reference size of 256 and later scaled by textSize / 256.
        float[] bounds8 = canvas.measureGlyphs("8", 256.0f, this.typeface);
        float maxWidth = 0.0f;
        // Every digit cell uses the widest of 0 to 9, so changing digits never shift the other
        // glyphs; colons get their own width. Example: widest digit 150 and colon 60 make "12:34"
        // 660 wide at size 256.
        for (int d = 0; d < 10; d++) {
            maxWidth = Math.max(maxWidth, canvas.measureText(Integer.toString(d), 256.0f, this.typeface));
        }
        float colonWidth = canvas.measureText(":", 256.0f, this.typeface);
        float totalWidth = 0.0f;
        for (String glyph : this.glyphs) {
            totalWidth += glyph.equals(":") ? colonWidth : maxWidth;
        }
        float limit = CurveData.levels[this.clockSize];
        float
        widthScale = 1.0f;
        // The floor of 1 avoids division by zero for empty text or zero bounds. Example: limit
        // 300, "8" height 200, total width 500 gives min(1.5, 2.66) so textSize 384.
        float
        heightRatio = limit / Math.max(widthScale, bounds8[3] - bounds8[1]);
        float
        maxTextWidth = 1330.0f / Math.max(widthScale, totalWidth);
        this.textSize = (256.0f
                * Math.min(heightRatio, maxTextWidth));
        float glyphFactor = this.textSize / 256.0f;
        this.textWidth = totalWidth * glyphFactor;
        // Position 1 centres the block at 960, position 2 puts its right edge at 1816, and any
        // other value puts its left edge at 104. Example: textWidth 600 at position 2 gives startX
        // 1516 and a left edge of 1216.
        this.startX = this.clockPosition == 1 ? 960.0f : this.clockPosition == 2 ? 1816.0f - (this.textWidth / 2.0f) : 104.0f + (this.textWidth / 2.0f);
        // offset walks left to right across the cells, starting at the block's left edge.
        float offset = this.startX - this.textWidth / 2.0f;
        float left = Float.MAX_VALUE;
        float right = -3.4028235E38f;
        int index = 0;
        while (true) {
            String[] glyphArray = this.glyphs;
            if (index < glyphArray.length) {
                String pair = glyphArray[index];
                float adjust = (pair.equals(":") ? colonWidth : maxWidth) * glyphFactor;
                float[] m = canvas.measureGlyphs(pair, this.textSize, this.typeface);
                // referenceX is the x at which a reference "8" sits centred in this cell, and glyphX
                // is the x that centres the actual glyph.
                this.referenceX[index] = ((adjust - ((bounds8[0] + bounds8[2]) * glyphFactor)) / 2.0f) + offset;
                // Subtracting m[0] and m[2] centres the glyph by its own bounds. Example: a cell
                // 100 wide with bounds 10..70 gives glyphX offset+10, so the ink spans offset+20
                // to offset+80.
                this.glyphX[index] = ((adjust - m[0]) - m[2]) / 2.0f + offset;
                offset += adjust;
                left = Math.min(left, m[1]);
                right = Math.max(right, m[3]);
                index++;
            } else {
                // blockHeight is the scaled vertical extent of "8".
                float startLine = bounds8[1] * glyphFactor;
                this.blockHeight = (bounds8[3] * glyphFactor) - startLine;
                // 298 for position 2 and 122 otherwise; the curve search never places the top
                // above this.
                this.minTop = clockPosition == 2 ? 298.0f : 122.0f;
                float topMax = this.wallpaperKind == 6 ? 235.0f : this.wallpaperKind == 1 ? 315.0f : 150.0f;
                // Unless clockPosition is 3, the top is raised to at most max(minTop, topMax).
                // baseline is the y that puts the top of "8" at topY.
                float y = 738.0f - this.blockHeight;
                // Example: blockHeight 300 gives y 438. With wallpaperKind 1 and minTop 122 the
                // cap is 315, so topY becomes 315.
                if (this.clockPosition != 3) {
                    y = Math.min(y, Math.max(this.minTop, topMax));
                }
                this.topY = y;
                this.baseline = y - startLine;
                float[] curve = null;
                // Kind 3 uses the settings' own depthMask as the curve; any kind without a case
                // leaves curve null, which skips the search.
                switch (settings.wallpaperKind) {
                    case 0:
                        curve = CurveData.pathUp;
                        break;
                    case 1:
                        curve = CurveData.pathDown;
                        break;
                    case 3:
                        curve = this.depthMask;
                        break;
                    case 6:
                        curve = CurveData.pathMid;
                        break;
                }
                // curve is non-null only when clockDepth > 0 and wallpaperKind is 0, 1, 3 or 6.
                this.curve = settings.clockDepth > 0 && curve != null ? curve : null;
                if (settings.clockDepth > 0 && curve != null) {
                    // matchesInput compares depthMask by reference, so an array changed in place
                    // still counts as a match.
                    if (settings.cachedLayout != null && settings.cachedLayout.matchesInput(paint, settings)) {
                        this.topY = settings.cachedLayout.topY;
                        this.baseline = settings.cachedLayout.baseline;
                        return;
                    }
                    int[] offsets = CurveData.offsets;
                    // Tries up to 10 raised positions, never above minTop. A position is
                    // accepted only if every glyph, tested as "8" or ":", has a finite overlap in
                    // [0, limit]. The limit is 1 for colons, 0.15 for clockDepth 1 and 0.25 otherwise.
                    // If none passes, the initial offsets stay.
                    for (int step = 0; step < 10; step++) {
                        // Each step raises y by offsets[step] and clamps it to minTop. The first
                        // step at which all glyphs pass sets topY and baseline and returns.
                        float y2 = Math.max(this.minTop, y - offsets[step]);
                        float base2 = y2 - startLine;
                        float clearance = settings.clockDepth == 1 ? 0.15f : 0.25f;
                        int j = 0;
                        while (true) {
                            if (j >= this.glyphs.length) {
                                this.topY = y2;
                                this.baseline = base2;
                                return;
                            }
                            // Every digit cell is tested with the same "8" shape at referenceX, so
                            // the outcome does not depend on which digits are showing.
                            String test = this.glyphs[j].equals(":") ? this.glyphs[j] : "8";
                            float trim = canvas.drawTextOnPath(test, this.referenceX[j], base2, this.textSize, this.typeface, curve);
                            if (!Float.isFinite(trim) || trim < 0.0f || trim > (this.glyphs[j].equals(":") ? 1.0f : clearance)) {
                                break;
                            } else {
                                j++;
                            }
                        }
                        // Once y2 has reached minTop, no further step is tried.
                        if (y2 <= this.minTop) {
                            break;
                        }
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * True when this layout was built from the same canvas object with the same typeface, size,
     * position, wallpaper kind, depth and depth mask.
     */
    public final boolean matchesInput(TranslatingCanvas paint, SettingsState settings) {
        return this.paint == paint && this.typeface == ButtonNames.clockTypeface(settings) && this.clockSize == settings.clockSize && this.clockPosition == settings.clockPosition && this.wallpaperKind == settings.wallpaperKind && this.clockDepth == settings.clockDepth && this.depthMask == settings.depthMask;
    }
}
