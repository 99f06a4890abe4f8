/*
 * A Comparator whose ordering depends on type. Type 0 puts DocumentEntry directories before files,
 * then sorts by id ignoring case. Type 1 sorts string arrays by element 1 ignoring case. Any other
 * type sorts OwnWidget by shape area, largest first.
 */
package app.home;

import java.util.Comparator;

public final class SortComparator2 implements Comparator {
    public final int type;

    public SortComparator2(int type) {
        this.type = type;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.type) {
            case 0:
                DocumentEntry firstEntry = (DocumentEntry) first;
                DocumentEntry secondEntry = (DocumentEntry) second;
                if (firstEntry.isDirectory() == secondEntry.isDirectory()) {
                    return firstEntry.id.compareToIgnoreCase(secondEntry.id);
                }
                return firstEntry.isDirectory() ? -1 : 1;
            case 1:
                // Every array compared here needs at least two elements.
                return ((String[]) first)[1].compareToIgnoreCase(((String[]) second)[1]);
            default:
                // Area is the ReflowUtil width times height; widgets with equal areas compare as
                // 0.
                OwnWidget firstWidget = (OwnWidget) first;
                OwnWidget secondWidget = (OwnWidget) second;
                // Larger widgets first
                return Integer.compare(ReflowUtil.getShapeWidth(secondWidget.kind) * ReflowUtil.getShapeHeight(secondWidget.kind), ReflowUtil.getShapeWidth(firstWidget.kind) * ReflowUtil.getShapeHeight(firstWidget.kind));
        }
    }
}
