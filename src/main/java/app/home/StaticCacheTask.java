/*
 * The mode chooses which static field is read into a local before returning. Mode 0 reads nothing,
 * mode 1 reads HomeView.DEFAULT_FLAGS, mode 2 reads DialogHelper.backdropStates, and any other
 * mode reads SystemPackages.knownVpnPackages.
 */
package app.home;

import java.util.HashSet;
import java.util.WeakHashMap;

public final class StaticCacheTask implements Runnable {
    public final int mode;

    public StaticCacheTask(int mode) {
        this.mode = mode;
    }

    private final void reset() {}

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                return;
            case 1: {
                int flags = HomeView.DEFAULT_FLAGS;
                return;
            }
            case 2: {
                WeakHashMap states = DialogHelper.backdropStates;
                return;
            }
            default: {
                HashSet packages = SystemPackages.knownVpnPackages;
                return;
            }
        }
    }
}
