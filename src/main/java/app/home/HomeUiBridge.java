/*
 * Applies loader callbacks to the HomeView currently held by MainActivity. A new wallpaper bitmap
 * clears the depth mask, cancels any pending depth loader, drops cached snapshots and layout, and
 * bumps the render and revision counters. It then hands the bitmap to the snapshot executor.
 * Messages become toasts only while the activity is resumed.
 */
package app.home;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import ru.evrozo.home.MainActivity;

/**
 * Applies background loader callbacks to the home view and activity.
 */
public final class HomeUiBridge implements ResultListener {
    public final MainActivity activity;

    public HomeUiBridge(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void showImage(Bitmap result) {
        HomeView view = activity.mainView;
        SettingsState state = view.state;
        state.depthMask = null;
        state.depthKey = "";
        PhotoDepthLoader pending = view.activity.lifecycleTracker;
        if (pending != null) {
            pending.cancel();
        }
        view.wallpaper = result;
        view.refreshPhotoDepth();
        view.renderId++;
        // Pre-increment means the worker gets the new value; for example, revision 4 becomes 5 and
        // the worker receives 5.
        int generation = ++view.revision;
        // Clearing these caches makes the next draw rebuild them from the new bitmap.
        view.menuSnapshot = null;
        view.dockSnapshot = null;
        view.defaultWallpaper = null;
        state.cachedLayout = null;
        view.invalidate();
        // Processes the new bitmap off the UI thread; the generation drops stale results.
        BackgroundTask3 worker = new BackgroundTask3(view, result, generation, 1);
        view.snapshotExecutor.execute(worker);
    }

    @Override
    public void setEnabled(boolean enabled) {
        HomeView view = activity.mainView;
        // The argument is stored unchanged as skipWallpaper, so true makes the view skip the
        // wallpaper.
        view.skipWallpaper = enabled;
        view.invalidate();
    }

    @Override
    public void showMessage(String message) {
        // Toasts are dropped while the activity is not resumed.
        if (activity.resumed) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * True only when the view exists and has window focus, the premium panel check passes, screen
     * 0 is shown, and neither reorder mode nor the catalog is active. The null check comes before
     * any use of mainView.
     */
    public boolean isIdleAndFocused() {
        return activity.resumed && activity.mainView != null && activity.mainView.hasWindowFocus()
                && ButtonNames.isPremiumPanelVisible(activity.mainView.state)
                && activity.mainView.state.screen == 0
                && !activity.mainView.state.reorderMode
                && !activity.mainView.state.inCatalog;
    }
}
