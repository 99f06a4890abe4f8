/*
 * Click listener whose mode chooses the action: mode 0 runs element 0 of a Runnable array, and any
 * other mode closes a DialogState. The target is cast only when clicked, so a mismatched target
 * type fails at that moment.
 */
package app.home;

import android.view.View;

public final class ClickAction implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ClickAction(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                ((Runnable[]) target)[0].run();
                return;
            default:
                ((DialogState) target).close();
                return;
        }
    }
}
