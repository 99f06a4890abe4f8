/*
 * Comparator with two orderings chosen by kind. Kind 0 orders ResolveInfo entries by their loaded
 * label, ignoring case, using the package manager of the anchor HomeView's activity. Any other
 * kind orders OwnWidget positions by squared distance from the anchor widget, nearest first.
 * reflow uses it this way to try the spots closest to a widget's old place first.
 */
package app.home;

import android.content.Context;
import android.content.pm.ResolveInfo;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int kind;
    public final Object anchor;

    public SortComparator(Object object, int kind) {
        this.kind = kind;
        this.anchor = object;
    }

    @Override
    public final int compare(Object arg0, Object arg1) {
        switch (kind) {
            case 0: {
                ResolveInfo a = (ResolveInfo) arg0;
                ResolveInfo b = (ResolveInfo) arg1;
                Context ctx = ((HomeView) anchor).activity;
                String labelA = a.loadLabel(ctx.getPackageManager()).toString();
                String labelB = b.loadLabel(ctx.getPackageManager()).toString();
                return labelA.compareToIgnoreCase(labelB);
            }
            default: {
                OwnWidget a = (OwnWidget) arg0;
                OwnWidget b = (OwnWidget) arg1;
                OwnWidget anchorWidget = (OwnWidget) anchor;
                // Differences are held as long so their squares and sum cannot overflow int; an
                // offset of (3, 4) gives 25 and sorts before (0, 6) at 36.
                long ax = a.column - anchorWidget.column;
                long ay = a.row - anchorWidget.row;
                long bx = b.column - anchorWidget.column;
                long by = b.row - anchorWidget.row;
                long distA = ay * ay + ax * ax;
                long distB = by * by + bx * bx;
                int order = Long.compare(distA, distB);
                // Equal distances fall back to row, then column, so the order is total and
                // repeatable.
                if (order == 0) {
                    if (a.row != b.row) {
                        order = Integer.compare(a.row, b.row);
                    } else {
                        order = Integer.compare(a.column, b.column);
                    }
                }
                return order;
            }
        }
    }
}
