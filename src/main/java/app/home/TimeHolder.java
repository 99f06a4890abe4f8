/*
 * Mutable holder for one long millisecond value, changed in place.
 */
package app.home;

public final class TimeHolder {
    public long millis;
}
