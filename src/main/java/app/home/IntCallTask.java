/*
 * Runnable that calls resetRequest with the stored value; both mode branches make the same call,
 * so mode does not change the outcome.
 */
package app.home;

/** Runnable that passes a stored int to its premium manager. */
public final class IntCallTask implements Runnable {
    public final int mode;
    public final PremiumManager target;
    public final int value;

    public IntCallTask(PremiumManager target, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> target.resetRequest(value);
            default -> target.resetRequest(value);
        }
    }
}
