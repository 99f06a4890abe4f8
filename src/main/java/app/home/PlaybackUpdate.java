/*
 * Copies two values into the wallpaper view held by the owner's pending request, storing them as
 * imageWidth and imageHeight, then rescales the view; nothing happens until that request reports
 * ready.
 */
package app.home;

public final class PlaybackUpdate implements Runnable {
    public final MediaLibrary owner;
    public final int position;
    public final int duration;

    public PlaybackUpdate(MediaLibrary owner, int position, int duration) {
        this.owner = owner;
        this.position = position;
        this.duration = duration;
    }

    @Override
    public final void run() {
        PendingRequest c = (PendingRequest) owner.prefs;
        if (!c.isReady()) {
            return;
        }
        VideoWallpaperView view = ((VideoWallpaperView) c.holder);
        view.imageWidth = this.position;
        view.imageHeight = this.duration;
        view.applyScale();
    }
}
