/*
 * One-shot listener that waits until the window gains focus, then removes itself from owner.root's
 * view tree observer and moves focus to view. It must therefore be registered on that same root's
 * observer.
 */
package app.home;

import android.view.View;
import android.view.ViewTreeObserver;

public final class FocusOnWindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final View view;
    public final DialogHelper owner;

    public FocusOnWindowFocusListener(DialogHelper owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        // A loss of focus is ignored, and the listener stays registered until focus is gained.
        if (hasFocus) {
            this.owner.root.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
            this.view.requestFocus();
        }
    }
}
