/*
 * Click listener that turns the current selection into a tariff choice. It reads a TariffCatalog
 * and an index from single-element arrays. If they point at a tariff whose name the catalog
 * accepts, it dismisses through DialogHelper and then runs a kind-11 ActionRunnable with that
 * name.
 */
package app.home;

import android.view.View;

import java.util.List;

public final class ItemClickListener implements View.OnClickListener {

    public final PremiumEventSource handler;
    public final TariffCatalog[] groups;
    public final int[] positions;
    public final DialogHelper sink;

    public ItemClickListener(TariffCatalog[] itemGroupArr, int[] iArr, DialogHelper dialogHelper, PremiumEventSource homeCallback) {
        this.groups = itemGroupArr;
        this.positions = iArr;
        this.sink = dialogHelper;
        this.handler = homeCallback;
    }

    @Override
    public final void onClick(View view) {
        // Only element 0 of each array is read, so the caller can change the selection after
        // building the listener.
        TariffCatalog itemGroup = this.groups[0];
        int i = this.positions[0];
        // A null catalog, a negative index or an index past the end of the list makes the click do
        // nothing.
        if (itemGroup != null && i >= 0) {
            List list = itemGroup.tariffs;
            if (i < list.size()) {
                String name = ((Tariff) list.get(i)).name;
                // The name must also pass hasTariff, otherwise the click does nothing.
                if (itemGroup.hasTariff(name)) {
                    ActionRunnable selectTariff = new ActionRunnable(this.handler, name, itemGroup, 11);
                    this.sink.dismissThen(selectTariff);
                }
            }
        }
    }
}
