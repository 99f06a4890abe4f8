/*
 * Synchronized token: matches succeeds only while the token is valid and holds the same version,
 * and invalidate disables it for good while bumping the version.
 */
package app.home;

public final class VersionToken {
    public boolean valid = true;
    public long version;

    public final synchronized boolean matches(long j) {
        if (this.valid) {
            return this.version == j;
        }
        return false;
    }

    public final synchronized void invalidate() {
        this.valid = false;
        this.version++;
    }
}
