package app.home;

import java.util.Comparator;

public final class SortComparator2 implements Comparator {
    public final int type;

    public SortComparator2(int i) {
        this.type = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // Type 0 sorts entries with directories first, then by id ignoring case. Type 1 compares
        // the second element of String arrays. Any other type sorts widgets by shape area, largest
        // first.
        switch (this.type) {
            case 0:
                DocumentEntry documentEntry = (DocumentEntry) obj;
                DocumentEntry documentEntry2 = (DocumentEntry) obj2;
                if (documentEntry.isDirectory() == documentEntry2.isDirectory()) {
                    return documentEntry.id.compareToIgnoreCase(documentEntry2.id);
                }
                return documentEntry.isDirectory() ? -1 : 1;
            case 1:
                return ((String[]) obj)[1].compareToIgnoreCase(((String[]) obj2)[1]);
            default:
                OwnWidget ownWidget = (OwnWidget) obj;
                OwnWidget ownWidget2 = (OwnWidget) obj2;
                // Larger widgets first
                return Integer.compare(ReflowUtil.getShapeWidth(ownWidget2.kind) * ReflowUtil.getShapeHeight(ownWidget2.kind), ReflowUtil.getShapeWidth(ownWidget.kind) * ReflowUtil.getShapeHeight(ownWidget.kind));
        }
    }
}
