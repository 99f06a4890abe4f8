package app.home;

import android.provider.Settings;

import ru.evrozo.home.MainActivity;

public final class OptionsMenuListener implements IndexCallback {
    public final HomeView screen;

    public OptionsMenuListener(HomeView screen) { this.screen = screen; }

    @Override
    public void onIndexSelected(int i) {
        HomeView v = screen;
        if (v.state.tvMode) {
            if (i == 0) new TvLauncher(v.activity, v.state.editable).launchTvInput(null);
            else MainActivity.saveShortcut(v.activity, Settings.ACTION_SETTINGS);
        } else if (i == 0) v.openTvInputs();
        else new TvLauncher(v.activity, v.state.editable).launchTvInput(null);
    }

    public void updatePath(float[] pts, String n) {
        HomeView v = screen;
        // Ignored while the activity is finishing or destroyed, or when the state is not editable.
        if (v.activity.isFinishing() || v.activity.isDestroyed() || !v.state.editable) return;
        v.state.pathPoints = pts;
        v.state.pathName = n;
        // The cached path is cleared so the next draw rebuilds it from the new points.
        v.state.cachedPath = null;
        v.invalidate();
    }

}
