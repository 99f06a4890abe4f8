/*
 * Toggles one Integer value in a shared selection list on click, refuses to add past limit, and
 * runs the callback after any change.
 */
package app.home;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public final class SelectionClickListener implements View.OnClickListener {
    public final Activity activity;
    public final Runnable callback;
    public final int limit;
    public final ArrayList selected;
    public final int value;

    public SelectionClickListener(ArrayList selected, int value, int limit, Activity activity, ViewUpdateTask callback) {
        this.selected = selected;
        this.value = value;
        this.limit = limit;
        this.activity = activity;
        this.callback = callback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ArrayList selectedValues = this.selected;
        int value = this.value;
        // Integer.valueOf makes this remove(Object) rather than remove(int index). A true result
        // means the value was selected and is now cleared.
        if (!selectedValues.remove(Integer.valueOf(value))) {
            // With limit 3 and three values already selected, clicking a fourth shows a toast and
            // returns without running the callback.
            if (selectedValues.size() >= this.limit) {
                Toast.makeText(this.activity, "Можно выбрать до " + this.limit + ". Снимите другую отметку.", Toast.LENGTH_SHORT).show();
                return;
            }
            selectedValues.add(Integer.valueOf(value));
        }
        this.callback.run();
    }
}
