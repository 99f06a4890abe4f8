/*
 * Click handler that writes its value into the shared one-element array, runs the action, then
 * moves focus to the given view; the action runs after the write, so it already sees the new value
 * in values[0].
 */
package app.home;

import android.view.View;
import android.widget.TextView;

public final class FocusClickListener implements View.OnClickListener {
    public final int[] values;
    public final int value;
    public final Runnable action;
    public final TextView fallbackFocusView;

    public FocusClickListener(int[] values, int value, Runnable action, TextView fallbackFocusView) {
        this.values = values;
        this.value = value;
        this.action = action;
        this.fallbackFocusView = fallbackFocusView;
    }

    @Override
    public void onClick(View view) {
        values[0] = value;
        action.run();
        fallbackFocusView.requestFocus();
    }
}
