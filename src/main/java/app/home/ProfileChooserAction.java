package app.home;

import java.util.List;
import java.util.function.Consumer;

/**
 * Passes the picked list row's item to the target, e.g. the hidden app to show again.
 */
public final class ProfileChooserAction implements IndexCallback {
    public final Consumer target;
    public final List items;
    public final int kind;

    public ProfileChooserAction(Consumer target, List items, int kind) {
        this.target = target;
        this.items = items;
        this.kind = kind;
    }

    @Override
    public void onIndexSelected(int index) {
        // Kind 1 lists profiles and passes the picked profile's id.
        target.accept(kind == 1 ? ((ParamSet) items.get(index)).name : items.get(index));
    }
}
