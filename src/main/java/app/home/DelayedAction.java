/*
 * Wraps one onToggle call on a StateListener as a Runnable, with the arguments picked by a fixed
 * integer code, so the call can be passed around and run later.
 */
package app.home;

public final class DelayedAction implements Runnable {
    public final StateListener target;
    public final int code;

    public DelayedAction(StateListener screenState, int i) {
        this.code = i;
        this.target = screenState;
    }

    @Override
    public final void run() {
        // Only codes 3 and 5 pass true, and only code 5 passes 1 instead of -1. Codes 0, 1, 2, 4
        // and 6, and any other value including negatives, all result in onToggle(false, -1).
        switch (this.code) {
            case 0:
                this.target.onToggle(false, -1);
                return;
            case 1:
                this.target.onToggle(false, -1);
                return;
            case 2:
                this.target.onToggle(false, -1);
                return;
            case 3:
                this.target.onToggle(true, -1);
                return;
            case 4:
                this.target.onToggle(false, -1);
                return;
            case 5:
                this.target.onToggle(true, 1);
                return;
            case 6:
                this.target.onToggle(false, -1);
                return;
            default:
                this.target.onToggle(false, -1);
                return;
        }
    }
}
