/*
 * Handles the result of one selection dialog; the target, the item and the argument type all
 * depend on kind: a title string, a boolean array of weekdays, or an int array of checked profile
 * indices. Schedule results update the ScheduleEntry and reopen the schedule dialog with the same
 * multiSelect value. Profile results are passed to HomeView.setDock.
 */
package app.home;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Applies the result of a selection dialog according to its kind.
 */
public final class SelectionConsumer implements Consumer {
    /** 0: schedule title; 1: schedule days; any other: dock profiles. */
    public final int kind;
    /**
     * Typed Object because each kind casts it differently; if kind does not match the objects
     * passed in, accept fails with a ClassCastException.
     */
    public final Object target;
    public final Object item;
    public final boolean multiSelect;

    public SelectionConsumer(
            final Object target,
            final Object item,
            final boolean multiSelect,
            final int kind
    ) {
        this.kind = kind;
        this.target = target;
        this.item = item;
        this.multiSelect = multiSelect;
    }

    @Override
    public void accept(final Object arg) {
        if (kind == 0) {
            final String title = (String) arg;
            final NamePresenter presenter = (NamePresenter) target;
            final ScheduleEntry item = (ScheduleEntry) this.item;
            final boolean multi = multiSelect;
            item.title = title;
            presenter.showScheduleDialog(item, multi);
            return;
        }
        if (kind != 1) {
            final int[] checked = (int[]) arg;
            final HomeView view = (HomeView) target;
            final List<String> profiles = (List<String>) item;
            final boolean multi = multiSelect;
            final List<String> selected = new ArrayList<>();
            // Keeps the order of the checked indices, and an index outside profiles makes get
            // throw.
            for (final int index : checked) {
                selected.add(profiles.get(index));
            }
            view.setDock(selected, multi);
            return;
        }
        final boolean[] selection = (boolean[]) arg;
        final NamePresenter presenter = (NamePresenter) target;
        final ScheduleEntry item = (ScheduleEntry) this.item;
        final boolean multi = multiSelect;
        int mask = 0;
        // Sets bit n for each true selection[n]: days 0 and 2 give 1 | 4 = 5. The selection array
        // needs at least seven entries.
        for (int day = 0; day < 7; day++) {
            if (selection[day]) {
                mask |= 1 << day;
            }
        }
        // With no day chosen, the entry keeps its old mask and the dialog is not reopened.
        if (mask == 0) {
            presenter.showError("Выберите хотя бы один день");
            return;
        }
        item.daysMask = mask;
        presenter.showScheduleDialog(item, multi);
    }
}
