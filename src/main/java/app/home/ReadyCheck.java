/*
 * Boolean check that is true only when the owner is active, its cinemaEnabled setting is on and
 * HomeUtils.hasValidLicense accepts the activity; the checks run in that order and stop at the
 * first false.
 */
package app.home;

import android.app.Activity;

public final class ReadyCheck implements java.util.function.BooleanSupplier {

    public final CinemaHub owner;
    public final Activity activity;

    public ReadyCheck(CinemaHub owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public boolean getAsBoolean() {
        CinemaHub view = this.owner;
        Activity activity = this.activity;
        if (view.isActive()) {
            if (view.settings.cinemaEnabled) {
                if (HomeUtils.hasValidLicense(activity)) {
                    return true;
                }
            }
        }
        return false;
    }
}
