/*
 * Clears UpdateChecker's installPending flag when a dialog closes; ids 0, 1 and any other id all
 * do exactly the same thing.
 */
package app.home;

public final class DialogDismissListener2 implements android.content.DialogInterface.OnDismissListener {
    public final int id;
    public final UpdateChecker dialog;

    public DialogDismissListener2(UpdateChecker dialog, int id) { this.id = id; this.dialog = dialog; }

    @Override public final void onDismiss(android.content.DialogInterface d) {
        switch(id) {
            case 0: dialog.installPending = false; break;
            case 1: dialog.installPending = false; break;
            default: dialog.installPending = false; break;
        }
    }
}
