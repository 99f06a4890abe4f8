/*
 * Location listener that passes on only the updates that LocationFinder.isFreshLocation accepts,
 * calling deliverLocation on the target finder. Provider enable, disable and status callbacks have
 * empty bodies, so only location changes reach the finder.
 */
package app.home;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class LocationUpdateListener implements LocationListener {
    public final LocationFinder target;

    public LocationUpdateListener(LocationFinder target) {
        this.target = target;
    }

    @Override
    public final void onLocationChanged(Location location) {
        LocationFinder finder = this.target;
        // A rejected location is dropped silently; the listener stays active for the next update.
        if (LocationFinder.isFreshLocation(location)) {
            finder.deliverLocation(location);
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
