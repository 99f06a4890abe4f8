/*
 * Runs the wrapped action only if owner.isCurrent(key, level) is still true at run time, so work
 * queued for a superseded key or level is skipped. All three modes behave identically.
 */
package app.home;

public final class GatedRunnable implements Runnable {
    public final int mode;
    public final Runnable action;
    public final int level;
    public final String key;
    public final SearchClient owner;

    public GatedRunnable(SearchClient owner, int level, String key, ActionRunnable action, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.level = level;
        this.key = key;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (owner.isCurrent(key, level)) {
                    action.run();
                    return;
                }
                return;
            case 1:
                if (owner.isCurrent(key, level)) {
                    action.run();
                    return;
                }
                return;
            default:
                if (owner.isCurrent(key, level)) {
                    action.run();
                    return;
                }
                return;
        }
    }
}
