package app.home;

/**
 * Pairs a wallpaper view with a stored value. isReady is true only while that view is unreleased,
 * visible and starting video, and its token source matches the value.
 */
public final class PendingRequest {
    public final Object holder;
    public final long expiresAt;

    public PendingRequest(Object holder, long expiresAt) {
        this.holder = holder;
        this.expiresAt = expiresAt;
    }

    public boolean isReady() {
        VideoWallpaperView owner = (VideoWallpaperView) this.holder;
        return !owner.released && owner.visible && owner.videoStarting && owner.tokenSource.matches(this.expiresAt);
    }
}
