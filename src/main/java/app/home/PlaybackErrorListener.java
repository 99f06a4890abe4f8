/*
 * Handles MediaPlayer errors for one MediaLibrary item by handing a VideoFallbackTask to the
 * host's main-thread dispatch, whatever the what and extra codes are.
 */
package app.home;

import android.media.MediaPlayer;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final VideoPlayerHost host;
    public final MediaLibrary item;

    public PlaybackErrorListener(VideoPlayerHost videoPlayerHost, MediaLibrary mediaLibrary) {
        this.host = videoPlayerHost;
        this.item = mediaLibrary;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        VideoPlayerHost videoPlayerHost = this.host;
        MediaLibrary mediaLibrary = this.item;
        videoPlayerHost.dispatchOnMain(mediaLibrary, new VideoFallbackTask((PendingRequest) mediaLibrary.prefs, 0));
        // Returning true marks the error as handled, so MediaPlayer does not then call its
        // completion listener.
        return true;
    }
}
