/*
 * Obtains a coarse location for one waiting WeatherActionHandler, which must be set before
 * requestLocation is called. requestLocation first takes the newest fresh last-known fix from the
 * network, fused and passive providers. Failing that, it registers for updates on each enabled one
 * and posts a timeout. deliverLocation ends a request: it clears the callback, unregisters
 * updates, removes the timeout, and reports coordinates rounded to one decimal, or nulls.
 * onPermissionResult resumes the flow for request code 4737.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets approximate coordinates and hands them to the waiting callback.
 */
public final class LocationFinder {
    public final Activity activity;
    /**
     * Uses the main looper, so the timeout task runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList activeProviders = new ArrayList();
    public final TaskRunner timeoutTask = new TaskRunner(this, 17);
    public final LocationUpdateListener listener = new LocationUpdateListener(this);
    public WeatherActionHandler callback;
    public boolean stopped;
    public LocationManager locationManager;
    public boolean pending;

    public LocationFinder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Rejects null, non-finite or out-of-range coordinates, and missing, non-finite, negative or
     * over-50 km accuracy.
     */
    public static boolean isFreshLocation(Location candidate) {
        if (candidate == null
                || !Double.isFinite(candidate.getLatitude()) || !Double.isFinite(candidate.getLongitude())
                || Math.abs(candidate.getLatitude()) > 90.0 || Math.abs(candidate.getLongitude()) > 180.0
                || !candidate.hasAccuracy() || !Float.isFinite(candidate.getAccuracy())
                || candidate.getAccuracy() < 0.0F || candidate.getAccuracy() > 50000.0F) {
            return false;
        }
        // Age is measured on the elapsed-realtime clock, which wall-clock changes do not affect. A
        // negative age means a future timestamp and is rejected, and the limit is 24 hours in
        // nanoseconds.
        long age = SystemClock.elapsedRealtimeNanos() - candidate.getElapsedRealtimeNanos();
        return age >= 0L && age <= 24L * 60L * 60L * 1_000_000_000L;
    }

    public final void deliverLocation(Location location) {
        // The callback is taken and cleared first, so a later delivery from the timeout or a late
        // update finds it null and reports nothing.
        WeatherActionHandler current = callback;
        callback = null;
        pending = false;
        handler.removeCallbacks(timeoutTask);
        if (locationManager != null) {
            // A failure to unregister is ignored so the rest of the cleanup still runs.
            try { locationManager.removeUpdates(listener); } catch (RuntimeException ignored) { }
        }
        activeProviders.clear();
        // The cleanup above runs even when stopped or when nobody is waiting.
        if (current == null || stopped) return;
        if (location == null) {
            current.onLocationFound(null, null);
        } else {
            // Rounds to 0.1 degree; for example, 55.7558 → 557.558 → 558 → 55.8. Math.round sends
            // halves up, so -37.25 gives -37.2.
            double lat = Math.round(location.getLatitude() * 10.0d) / 10.0d;
            double lon = Math.round(location.getLongitude() * 10.0d) / 10.0d;
            current.onLocationFound(lat, lon);
        }
    }

    public final boolean onPermissionResult(int requestCode) {
        // Any other code is not handled here, and false reports that to the caller.
        if (requestCode != 4737) return false;
        pending = false;
        // pending is cleared either way, and true marks the code as consumed even when nobody is
        // waiting.
        if (callback == null || stopped) return true;
        if (activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
                == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        } else {
            deliverLocation(null);
        }
        return true;
    }

    public final void requestLocation() {
        if (callback == null || stopped) return;
        // The service is looked up on every call, and a missing one ends the request with null.
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) { deliverLocation(null); return; }
        try {
            // getProviders(true) lists only providers that are currently enabled.
            List<String> providers = locationManager.getProviders(true);
            String[] preferred = {
                LocationManager.NETWORK_PROVIDER,
                LocationManager.FUSED_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
            };
            Location newest = null;
            for (String provider : preferred) {
                if (!providers.contains(provider)) continue;
                try {
                    Location candidate = locationManager.getLastKnownLocation(provider);
                    // Among fresh fixes, the one with the latest elapsed-realtime timestamp wins,
                    // whatever its position in preferred.
                    if (isFreshLocation(candidate)
                            && (newest == null || candidate.getElapsedRealtimeNanos()
                            > newest.getElapsedRealtimeNanos())) {
                        newest = candidate;
                    }
                } catch (SecurityException ignored) { }
            }
            if (newest != null) { deliverLocation(newest); return; }
            for (String provider : preferred) {
                if (!providers.contains(provider)) continue;
                try {
                    // Zero interval and distance ask for every update, and the callbacks arrive on
                    // the main looper.
                    locationManager.requestLocationUpdates(
                            provider, 0L, 0.0f, listener, Looper.getMainLooper());
                    activeProviders.add(provider);
                } catch (SecurityException | IllegalArgumentException ignored) { }
            }
        } catch (RuntimeException ignored) {
            // Any other runtime failure ends the request with a null result.
            deliverLocation(null);
            return;
        }
        // If no provider accepted registration, no update can arrive, so null is reported at once.
        if (activeProviders.isEmpty()) { deliverLocation(null); return; }
        // timeoutTask runs after 8 seconds unless deliverLocation removes it first.
        handler.postDelayed(timeoutTask, 8_000L);
    }
}
