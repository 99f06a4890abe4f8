/*
 * Frame layout that works out its padding on each measure pass from the height the parent offers.
 * Top and bottom shrink to 12 scaled units when space is tight. The sides are always 104 scaled
 * units plus the side inset.
 */
package app.home;

import android.content.Context;
import android.widget.FrameLayout;

public final class PaddedFrameLayout extends FrameLayout {
    public final DialogHelper dimens;
    public final int topThreshold;
    public final int basePadding;
    public final boolean compact;
    public final boolean wide;
    public final int sideInset;

    public PaddedFrameLayout(DialogHelper dimens, Context context, int topThreshold, int basePadding, boolean compact, boolean wide, int sideInset) {
        super(context);
        this.dimens = dimens;
        this.topThreshold = topThreshold;
        this.basePadding = basePadding;
        this.compact = compact;
        this.wide = wide;
        this.sideInset = sideInset;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        DialogHelper dimens = this.dimens;
        // Shrink the padding when far less height is available than expected
        boolean constrained = availableHeight > 0 && this.topThreshold - availableHeight > dimens.scaledPx(140.0f);
        int bottom = constrained ? dimens.scaledPx(12.0f)
                : basePadding + dimens.scaledPx(compact ? 16.0f : wide ? 56.0f : 304.0f);
        int top = constrained ? dimens.scaledPx(12.0f)
                : basePadding + dimens.scaledPx(compact ? 16.0f : 56.0f);
        // setPadding requests a new layout, so it runs only when the top or bottom value differs
        // from the current one.
        if (getPaddingTop() != top || getPaddingBottom() != bottom) {
            setPadding(dimens.scaledPx(104.0f) + sideInset, top, dimens.scaledPx(104.0f) + sideInset, bottom);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
