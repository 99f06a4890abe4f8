/*
 * Click handler that closes a dialog and then runs a follow-up ControllerRunnable on the stored
 * PremiumEventSource. Mode 0 builds that runnable with mode 0.
 */
package app.home;

import android.view.View;

public final class DialogClickListener2 implements View.OnClickListener {
    public final int mode;
    public final DialogHelper dialog;
    public final PremiumEventSource model;

    public DialogClickListener2(DialogHelper dialog, PremiumEventSource owner, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.model = owner;
    }

    @Override
    public void onClick(View view) {
        switch (this.mode) {
            case 0 -> {
                PremiumEventSource owner = model;
                DialogHelper dialog = this.dialog;
                ControllerRunnable task = new ControllerRunnable(owner, 0);
                dialog.dismissThen(task);
            }
            // Every mode value other than 0 builds the runnable with mode 1. In both branches
            // dismissThen receives the runnable instead of running it here, so the dialog closes
            // first.
            default -> {
                PremiumEventSource owner = model;
                DialogHelper dialog = this.dialog;
                ControllerRunnable task = new ControllerRunnable(owner, 1);
                dialog.dismissThen(task);
            }
        }
    }
}
