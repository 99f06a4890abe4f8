/*
 * A FrameLayout whose height is capped at scaledPx(360), while the width spec passes through
 * unchanged.
 */
package app.home;

import android.content.Context;
import android.widget.FrameLayout;

public final class MaxWidthFrameLayout extends FrameLayout {
    public final DialogHelper helper;

    public MaxWidthFrameLayout(Context context, DialogHelper helper) {
        super(context);
        this.helper = helper;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int limit = helper.scaledPx(360f);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // An unspecified parent gives exactly the limit. If the limit is 540 px and the parent
        // gives 400, the result is 400, sent as AT_MOST.
        int height = mode == MeasureSpec.UNSPECIFIED ? limit : Math.min(limit, MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }
}
