/*
 * Turns a cancelled dialog into a deferral of one pending update: on cancel, the target update is
 * moved to the "deferred" phase through PendingUpdate.changePhase, using the owner's activity.
 */
package app.home;

import android.content.DialogInterface;

public final class DeferredCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final UpdateChecker owner;
    public final PendingUpdate target;
    public DeferredCancelListener(UpdateChecker owner, PendingUpdate target, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.target = target;
    }
    /**
     * Both switch branches make the same call, so the stored mode does not change the outcome.
     */
    @Override public void onCancel(DialogInterface dialog) {
        switch (mode) {
            case 0:
                PendingUpdate.changePhase(owner.activity, target, "deferred");
                return;
            default:
                PendingUpdate.changePhase(owner.activity, target, "deferred");
                return;
        }
    }
}
