/*
 * Runnable that dismisses the dialog given at construction each time it runs.
 */
package app.home;

import android.app.Dialog;

/** Dismisses a dialog. */
public final class DismissTask implements Runnable {
    public final Dialog dialog;

    public DismissTask(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        this.dialog.dismiss();
    }
}
