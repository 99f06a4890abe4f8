/*
 * Bundles an AdbShellClient with a key and a token, stamped with an expiry 60 seconds after
 * construction on the elapsed-time clock.
 */
package app.home;

import android.os.SystemClock;

public final class TimedEntry {
    public final AdbShellClient payload;
    public final String key;
    public final String token;
    public final long expiresAt = SystemClock.elapsedRealtime() + 60_000L;

    public TimedEntry(AdbShellClient payload, String key, String token) {
        this.payload = payload;
        this.key = key;
        this.token = token;
    }
}
