package app.home;

import android.widget.TextView;

/**
 * An open status dialog: its helper, the status line and the action run once on dismiss.
 * DismissHandler mode 1 sets dismissed and runs dismissAction; status changes and close are
 * posted to the main thread and do nothing once the dialog is dismissed.
 */
public final class DialogState {
    public final DialogHelper owner;
    public final TextView view;
    public final Runnable dismissAction;
    public boolean dismissed;

    public DialogState(DialogHelper owner, TextView view, Runnable dismissAction) {
        this.owner = owner;
        this.view = view;
        this.dismissAction = dismissAction;
    }

    /** Sets the first status text while the dialog is being built. */
    public final void start(String status) {
        view.setText(status);
        view.setContentDescription(status);
    }

    public final void setStatus(String status) {
        DialogHelper.mainHandler.post(new MultiActionRunnable(this, status, 19));
    }

    public final void close() {
        DialogHelper.mainHandler.post(new TaskRunner(this, 14));
    }
}
