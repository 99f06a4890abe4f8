/*
 * Closes the owner's dialog on click: modes 0 and 2 cancel it, which also runs any cancel
 * listener, while 1, 3 and every other mode only dismiss it.
 */
package app.home;

import android.view.View;

public final class DialogClickListener implements View.OnClickListener {
    public final int mode;
    public final DialogHelper owner;

    public DialogClickListener(DialogHelper owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                owner.dialog.cancel();
                break;
            case 1:
                owner.dialog.dismiss();
                break;
            case 2:
                owner.dialog.cancel();
                break;
            case 3:
                owner.dialog.dismiss();
                break;
            default:
                owner.dialog.dismiss();
                break;
        }
    }
}
