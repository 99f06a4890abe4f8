package app.home;

import android.media.MediaPlayer;

/**
 * Starts playback once a MediaPlayer is prepared, but only for the player and request the host
 * still treats as current. It posts the video size to the main thread, and if start throws it
 * posts a fallback task for the same request.
 */
public final class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoPlayerHost owner;
    public final MediaPlayer player;
    public final MediaLibrary request;

    public MediaPreparedListener(VideoPlayerHost owner, MediaPlayer player, MediaLibrary result) {
        this.owner = owner;
        this.player = player;
        this.request = result;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        VideoPlayerHost host = this.owner;
        // An identity check drops callbacks from a player that is no longer the host's current
        // one.
        if (host.mediaPlayer != this.player) {
            return;
        }
        MediaLibrary request = this.request;
        boolean
        proceed = false;
        synchronized (host) {
            // Read under the host's lock so prepared and primarySource are checked together. A
            // request already prepared or replaced does not start.
            if (!host.prepared && host.primarySource == request) {
                proceed = true;
            }
        }
        if (!proceed) {
            return;
        }
        int width = player.getVideoWidth();
        int height = player.getVideoHeight();
        PlaybackUpdate update = new PlaybackUpdate(request, width, height);
        host.dispatchOnMain(request, update);
        try {
            player.start();
        } catch (RuntimeException e) {
            PendingRequest pipeline = (PendingRequest) request.prefs;
            VideoFallbackTask fallback = new VideoFallbackTask(pipeline, 0);
            host.dispatchOnMain(request, fallback);
        }
    }
}
