/*
 * Predicate whose test depends on mode. Mode 0 compares a ParamSet's name with a string, mode 1
 * compares a ScheduleEntry's title with a string, and any other mode compares two ScheduleEntry
 * names.
 */
package app.home;

import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {
    public final Object value;
    public final int mode;

    public FilterPredicate(Object value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final boolean test(Object item) {
        switch(this.mode) {
            case 0  :
                return ((ParamSet) item).name.equals(((String)value));
            case 1 :
                return ((ScheduleEntry)item).title.equals((String)value);
            default:
                // Every mode other than 0 and 1 lands here and expects value itself to be a
                // ScheduleEntry.
                return ((ScheduleEntry)item).name.equals(((ScheduleEntry)value).name);
        }
    }
}
