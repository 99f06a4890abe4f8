/*
 * Immutable placement of an own widget, with an id from 0 to 9, at a grid column and row. Its
 * width and height come from its shape kind. Ids outside 0 to 9 throw IllegalArgumentException
 * before any other check.
 */
package app.home;

public final class OwnWidget {
    public final int kind;
    public final int ownWidget;
    public final int column;
    public final int row;

    public OwnWidget(int ownWidget, int column, int row, int kind) {
        if (ownWidget >= 0 && ownWidget <= 9) {
            ReflowUtil.checkShape(kind);
            this.kind = kind;
            new WidgetRect(column, row, ReflowUtil.getShapeWidth(kind), ReflowUtil.getShapeHeight(kind));
            this.ownWidget = ownWidget;
            this.column = column;
            this.row = row;
            return;
        }
        throw new IllegalArgumentException("Unknown own widget");
    }

    /**
     * Each call builds a new WidgetRect from the stored column, row and kind.
     */
    public final WidgetRect toInfo() {
        return new WidgetRect(column, row, ReflowUtil.getShapeWidth(kind), ReflowUtil.getShapeHeight(kind));
    }
}
