/*
 * Dismiss listener that clears a dialog owner's backdrop when a dialog closes, with mode choosing
 * whether the target is a DialogHelper or a DialogState.
 */
package app.home;

import android.content.DialogInterface;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final Object target;
    public final int mode;

    public DismissHandler(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {

        switch (mode) {
            case 0:
                ((DialogHelper) target).setBackdrop(false);
                break;
            // The dismissed flag makes the backdrop reset and dismissAction run at most once, even
            // if the dismissal is reported again.
            default:
                DialogState state = (DialogState) this.target;
                boolean dismissed = state.dismissed;
                if (!dismissed) {
                    state.dismissed = true;
                    state.owner.setBackdrop(false);
                    Runnable action = state.dismissAction;
                    if (action != null) {
                        action.run();
                    }
                }
                break;
        }
    }
}
