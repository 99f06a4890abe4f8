/*
 * Forwards media controller events to a MediaSessionTracker. Metadata and playback-state changes
 * both refresh the tracker's metadata, and a destroyed session makes it rescan sessions.
 */
package app.home;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

/** Передаёт изменения медиасессии трекеру. */
public final class MediaSessionCallback extends MediaController.Callback {
    public final MediaSessionTracker listener;

    public MediaSessionCallback(MediaSessionTracker tracker) {
        super();
        listener = tracker;
    }

    @Override
    public final void onMetadataChanged(MediaMetadata metadata) {
        listener.updateMetadata();
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackState state) {
        listener.updateMetadata();
    }

    /**
     * A destroyed session cannot report further changes, so the tracker rebuilds its session list.
     */
    @Override
    public final void onSessionDestroyed() {
        listener.refreshSessions();
    }
}
