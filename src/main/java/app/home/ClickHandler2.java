/*
 * Handles a click by either cancelling the owner's dialog or dismissing it through dismissThen
 * with the stored action, depending on a kind code. The two-argument constructor always sets kind
 * 2.
 */
package app.home;

import android.view.View;

/** Click listener that cancels the dialog, or dismisses it before running an action. */
public final class ClickHandler2 implements View.OnClickListener {
    public final int kind;
    public final DialogHelper owner;
    public final Runnable action;

    public ClickHandler2(DialogHelper owner, Runnable action, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.action = action;
    }

    public ClickHandler2(Runnable action, DialogHelper owner) {
        kind = 2;
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View ignored) {
        // Kinds 0 and 2 cancel the dialog when there is no action. Kind 1 and any other value
        // always call dismissThen, even when action is null.
        switch (kind) {
            case 0 -> {
                if (action == null) owner.dialog.cancel();
                else owner.dismissThen(action);
            }
            case 1 -> owner.dismissThen(action);
            case 2 -> {
                if (action == null) owner.dialog.cancel();
                else owner.dismissThen(action);
            }
            default -> owner.dismissThen(action);
        }
    }
}
