/*
 * Dismiss listener that turns off the DialogHelper backdrop, then runs a fallback callback unless
 * a shared flag says the dialog was already handled.
 */
package app.home;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final DialogHelper dialogHelper;

    public final boolean[] handled;

    public final Runnable onDismissed;

    public final int mode;

    public DialogDismissListener(DialogHelper dialogHelper, boolean[] handled, Runnable onDismissed, int mode) {
        this.mode = mode;
        this.dialogHelper = dialogHelper;
        this.handled = handled;
        this.onDismissed = onDismissed;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dialogHelper.setBackdrop(false);
        // handled is a one-element array, so other code holding the same array can set it before
        // dismissal to skip onDismissed.
        if (!handled[0]) {
            onDismissed.run();
        }
    }
}
