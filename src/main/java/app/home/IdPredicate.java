/*
 * Matches WidgetSpec objects whose kind equals the stored id; any other object type throws
 * ClassCastException.
 */
package app.home;

import java.util.function.Predicate;

public final class IdPredicate implements Predicate {
    public final int id; public IdPredicate(int id) { this.id = id; }

    @Override
    public final boolean test(Object o) {
        return ((WidgetSpec) o).kind == id;
    }
}
