/*
 * Scroll view whose measured height is capped at a size chosen by screen class, converted to
 * pixels by the owning DialogHelper. Setting expandDescription lifts the cap, and the view then
 * measures normally.
 */
package app.home;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public final class CappedScrollView extends ScrollView {
    public boolean expandDescription;
    public final DialogHelper host;
    public final boolean compact;
    public final boolean medium;
    public final boolean large;

    public CappedScrollView(DialogHelper host, Context context, boolean compact, boolean medium, boolean large) {
        super(context);
        this.host = host;
        this.compact = compact; this.medium = medium; this.large = large;
    }

    @Override
    public final void onMeasure(int w, int h) {
        if (expandDescription) {
            super.onMeasure(w, h);
        } else {
            // The first true flag wins: compact gives 28 dp, medium 50, large 90, and none of them
            // 146.
            float dp = compact ? 28 : medium ? 50 : large ? 90 : 146;
            int cap = host.scaledPx(dp);
            // AT_MOST with the smaller of the cap and the parent's offered height, so the view may
            // be shorter but never taller than either.
            super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(Math.min(cap, View.MeasureSpec.getSize(h)),
                View.MeasureSpec.AT_MOST));
        }
    }
}
