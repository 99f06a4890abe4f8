/*
 * Gives fixed pixel sizes for three widget shapes and searches by backtracking for one widget per
 * group such that no two chosen widgets are nearby within a margin of 16.
 */
package app.home;

import java.util.ArrayList;
import java.util.List;

public abstract class ReflowUtil {
    /**
     * Valid shapes are 0, 1 and 2, one for each row of shapeSizes.
     */
    public static void checkShape(int shape) {
        if (shape < 0 || shape > 2) {
            throw new IllegalArgumentException("Unknown widget shape");
        }
    }

    public static final WidgetRect defaultBounds
        = new WidgetRect(72, 72, 1776, 676);

    public static int getShapeWidth(int shape) {
        checkShape(shape);
        return shapeSizes[shape][0];
    }

    public static int getShapeHeight(int shape) {
        checkShape(shape);
        return shapeSizes[shape][1];
    }

    /**
     * Tries each candidate of group index in order and recurses into the next group, undoing the
     * choice on failure. budget[0] is shared by every level and decremented per candidate tried,
     * so it caps the total work; once it drops below zero the whole search returns false. On
     * success, placed holds one widget per group in group order.
     */
    public static boolean placeItems(int index, List<List<OwnWidget>> groups,
                                      List<OwnWidget> placed, int[] budget) {
        if (index == groups.size()) {
            return true;
        }
        for (OwnWidget widget : groups.get(index)) {
            if (--budget[0] < 0) {
                return false;
            }
            boolean intersects = false;
            for (OwnWidget other : placed) {
                if (widget.toInfo().isNearby(other.toInfo(), 16)) {
                    intersects = true;
                    break;
                }
            }
            if (intersects) {
                continue;
            }
            placed.add(widget);
            if (placeItems(index + 1, groups, placed, budget)) {
                return true;
            }
            placed.remove(placed.size() - 1);
        }
        return false;
    }

    // ширина и высота для каждой формы виджета
    public static final int[][] shapeSizes = {
        {164, 164},
        {308, 308},
        {632, 164},
    };
}
