/*
 * Routes options-menu choices and depth-mask updates to a HomeView; what index 0 and the other
 * indexes do depends on state.box.
 */
package app.home;

import android.provider.Settings;

import ru.evrozo.home.MainActivity;

public final class OptionsMenuListener implements IndexCallback {
    public final HomeView screen;

    public OptionsMenuListener(HomeView screen) { this.screen = screen; }

    @Override
    public void onIndexSelected(int i) {
        HomeView v = screen;
        if (v.state.box) {
            if (i == 0) new TvLauncher(v.activity, v.state.premium).launchTvInput(null);
            else MainActivity.openSettings(v.activity, Settings.ACTION_SETTINGS);
        } else if (i == 0) v.openTvInputs();
        else new TvLauncher(v.activity, v.state.premium).launchTvInput(null);
    }

    public void updatePath(float[] pts, String n) {
        HomeView v = screen;
        // Ignored once the activity is ending or without premium. Clearing cachedLayout drops the
        // layout built for the old mask before invalidate requests a redraw.
        if (v.activity.isFinishing() || v.activity.isDestroyed() || !v.state.premium) return;
        v.state.depthMask = pts;
        v.state.depthKey = n;
        v.state.cachedLayout = null;
        v.invalidate();
    }

}
