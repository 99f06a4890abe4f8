package app.home;

import ru.evrozo.home.MainActivity;

/**
 * Ends a background licence refresh on the UI thread. The manager may request links again, and a
 * refreshed licence reaches the home screen at once.
 */
public final class LicenseResultAction implements Runnable {
    public final PremiumManager manager;
    public final boolean restored;
    public final int kind;

    public LicenseResultAction(PremiumManager manager, boolean restored, int kind) {
        this.manager = manager;
        this.restored = restored;
        this.kind = kind;
    }

    @Override
    public final void run() {
        manager.linkInProgress = false;
        if (restored) {
            MainActivity activity = manager.activity;
            activity.mainHandler.post(new ActivityTask(activity, 18));
        }
    }
}
