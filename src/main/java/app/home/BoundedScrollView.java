/*
 * A ScrollView that never measures taller than a scaled limit: 360 for variant 0 and 420 for
 * variant 1. The variant is fixed by which constructor is called, host first or context first.
 */
package app.home;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public final class BoundedScrollView extends ScrollView {
    public final int variant;
    public final DialogHelper host;

    /**
     * The argument order alone selects the variant: host then context gives 0, context then host
     * gives 1.
     */
    public BoundedScrollView(DialogHelper host, Context context) {
        super(context);
        this.variant = 0;
        this.host = host;
    }

    public BoundedScrollView(Context context, DialogHelper host) {
        super(context);
        this.variant = 1;
        this.host = host;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (this.variant) {
            case 0:
                int maxHeight = this.host.scaledPx(360.0f);
                // Mode 0 is UNSPECIFIED, and then the limit alone is used; otherwise the smaller
                // of the limit and the parent's size wins. Integer.MIN_VALUE is AT_MOST, so
                // content can be shorter than the limit but not taller. Example: if scaledPx
                // returns 720 and the parent offers EXACTLY 500, the child is measured with
                // AT_MOST 500.
                super.onMeasure(widthMeasureSpec,
                        View.MeasureSpec.makeMeasureSpec(
                                View.MeasureSpec.getMode(heightMeasureSpec) != 0
                                        ? Math.min(maxHeight, View.MeasureSpec.getSize(heightMeasureSpec))
                                        : maxHeight,
                                Integer.MIN_VALUE));
                return;
            default:
                int largeMaxHeight = this.host.scaledPx(420.0f);
                super.onMeasure(widthMeasureSpec,
                        View.MeasureSpec.makeMeasureSpec(
                                View.MeasureSpec.getMode(heightMeasureSpec) != 0
                                        ? Math.min(largeMaxHeight, View.MeasureSpec.getSize(heightMeasureSpec))
                                        : largeMaxHeight,
                                Integer.MIN_VALUE));
                return;
        }
    }
}
