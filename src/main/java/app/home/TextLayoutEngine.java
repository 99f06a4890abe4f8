package app.home;

/**
 * Lays out text as one glyph per char. x positions are absolute: the block is centred at 960, or
 * anchored with its centre at 1816 - width/2 or 104 + width/2.
 */
public final class TextLayoutEngine {
    public final TranslatingCanvas paint;
    public final String text;
    public final String[] glyphs;
    public final float[] glyphX;
    public final float[] glyphY;
    public final float[] fitSizes;
    public final float[] fontSettings;
    public final int fontSize;
    public final int align;
    public final int direction;
    public final int mode;
    public final int style;
    public final int width;
    public final int height;
    public final float scale;
    public final float startX;
    public final float textWidth;
    public final float blockWidth;
    public final float maxWidth;
    public float offsetY;
    public float offsetX;

    public TextLayoutEngine(TranslatingCanvas paint, SettingsState settings) {
        this.paint = paint;
        this.text = settings.timeText;
        this.fontSize = ButtonNames.clockTypeface(settings);
        this.align = settings.clockSize;
        this.direction = settings.clockPosition;
        this.mode = settings.wallpaperKind;
        this.fontSettings = settings.depthMask;
        this.style = settings.clockDepth;
        this.width = settings.clockOffsetX;
        this.height = settings.clockOffsetY;
        int l = text.length();
        this.glyphs = new String[l];
        this.glyphX = new float[l];
        this.glyphY = new float[l];
        int i = 0;
        while (true) {
            String[] arr = this.glyphs;
            if (i >= arr.length) {
                break;
            }
            int n = i + 1;
            arr[i] = this.text.substring(i, n);
            i = n;
        }
        PaintSurface canvas = paint.delegate;
        // Measurements are taken at a reference size of 256 and scaled later. Every non-colon char
        // gets the width of the widest digit, so the total width does not shift as digits change.
        float[] bounds8 = canvas.measureGlyphs("8", 256.0f, this.fontSize);
        float maxWidth = 0.0f;
        for (int d = 0; d < 10; d++) {
            maxWidth = Math.max(maxWidth, canvas.measureText(Integer.toString(d), 256.0f, this.fontSize));
        }
        float colonWidth = canvas.measureText(":", 256.0f, this.fontSize);
        float totalWidth = 0.0f;
        for (String glyph : this.glyphs) {
            totalWidth += glyph.equals(":") ? colonWidth : maxWidth;
        }
        float limit = CurveData.levels[this.align];
        float
        widthScale = 1.0f;
        // The floor of 1 avoids division by zero for empty text or zero bounds. Example: limit
        // 300, "8" height 200, total width 500 gives min(1.5, 2.66) so scale 384.
        float
        heightRatio = limit / Math.max(widthScale, bounds8[3] - bounds8[1]);
        float
        maxTextWidth = 1330.0f / Math.max(widthScale, totalWidth);
        this.scale = (256.0f
                * Math.min(heightRatio, maxTextWidth));
        float glyphFactor = this.scale / 256.0f;
        this.textWidth = totalWidth * glyphFactor;
        this.startX = this.direction == 1 ? 960.0f : this.direction == 2 ? 1816.0f - (this.textWidth / 2.0f) : 104.0f + (this.textWidth / 2.0f);
        float offset = this.startX - this.textWidth / 2.0f;
        float left = Float.MAX_VALUE;
        float right = -3.4028235E38f;
        int index = 0;
        while (true) {
            String[] arr2 = this.glyphs;
            if (index < arr2.length) {
                String pair = arr2[index];
                float adjust = (pair.equals(":") ? colonWidth : maxWidth) * glyphFactor;
                float[] m = canvas.measureGlyphs(pair, this.scale, this.fontSize);
                // glyphY is the x at which a reference "8" sits centred in this cell, and glyphX
                // is the x that centres the actual glyph.
                this.glyphY[index] = ((adjust - ((bounds8[0] + bounds8[2]) * glyphFactor)) / 2.0f) + offset;
                this.glyphX[index] = ((adjust - m[0]) - m[2]) / 2.0f + offset;
                offset += adjust;
                left = Math.min(left, m[1]);
                right = Math.max(right, m[3]);
                index++;
            } else {
                // Despite its name, blockWidth is the scaled vertical extent of "8".
                float startLine = bounds8[1] * glyphFactor;
                this.blockWidth = (bounds8[3] * glyphFactor) - startLine;
                this.maxWidth = direction == 2 ? 298.0f : 122.0f;
                float topMax = this.mode == 6 ? 235.0f : this.mode == 1 ? 315.0f : 150.0f;
                // Unless direction is 3, the top is raised to at most max(maxWidth, topMax).
                // offsetX is the baseline that puts the top of "8" at offsetY.
                float y = 738.0f - this.blockWidth;
                if (this.direction != 3) {
                    y = Math.min(y, Math.max(this.maxWidth, topMax));
                }
                this.offsetY = y;
                this.offsetX = y - startLine;
                float[] curve = null;
                switch (settings.wallpaperKind) {
                    case 0:
                        curve = CurveData.pathUp;
                        break;
                    case 1:
                        curve = CurveData.pathDown;
                        break;
                    case 3:
                        curve = this.fontSettings;
                        break;
                    case 6:
                        curve = CurveData.pathMid;
                        break;
                }
                // fitSizes is non-null only when style > 0 and mode is 0, 1, 3 or 6.
                this.fitSizes = settings.clockDepth > 0 && curve != null ? curve : null;
                if (settings.clockDepth > 0 && curve != null) {
                    // matchesInput compares customCurve by reference, so an array changed in place
                    // still counts as a match.
                    if (settings.cachedLayout != null && settings.cachedLayout.matchesInput(paint, settings)) {
                        this.offsetY = settings.cachedLayout.offsetY;
                        this.offsetX = settings.cachedLayout.offsetX;
                        return;
                    }
                    int[] offsets = CurveData.offsets;
                    // Tries up to 10 raised positions, never above maxWidth. A position is
                    // accepted only if every glyph, tested as "8" or ":", has a finite overlap in
                    // [0, limit]. The limit is 1 for colons, 0.15 for style 1 and 0.25 otherwise.
                    // If none passes, the initial offsets stay.
                    for (int step = 0; step < 10; step++) {
                        float y2 = Math.max(this.maxWidth, y - offsets[step]);
                        float x2 = y2 - startLine;
                        float clearance = settings.clockDepth == 1 ? 0.15f : 0.25f;
                        int j = 0;
                        while (true) {
                            if (j >= this.glyphs.length) {
                                this.offsetY = y2;
                                this.offsetX = x2;
                                return;
                            }
                            String test = this.glyphs[j].equals(":") ? this.glyphs[j] : "8";
                            float trim = canvas.drawTextOnPath(test, this.glyphY[j], x2, this.scale, this.fontSize, curve);
                            if (!Float.isFinite(trim) || trim < 0.0f || trim > (this.glyphs[j].equals(":") ? 1.0f : clearance)) {
                                break;
                            } else {
                                j++;
                            }
                        }
                        if (y2 <= this.maxWidth) {
                            break;
                        }
                    }
                    return;
                }
                return;
            }
        }
    }

    public final boolean matchesInput(TranslatingCanvas paint, SettingsState settings) {
        return this.paint == paint && this.fontSize == ButtonNames.clockTypeface(settings) && this.align == settings.clockSize && this.direction == settings.clockPosition && this.mode == settings.wallpaperKind && this.style == settings.clockDepth && this.fontSettings == settings.depthMask;
    }
}
