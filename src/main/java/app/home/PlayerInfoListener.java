/*
 * MediaPlayer info listener that, once video rendering starts, dispatches a kind-1
 * VideoFallbackTask for the session's PendingRequest through the VideoPlayerHost.
 */
package app.home;

import android.media.MediaPlayer;

public final class PlayerInfoListener implements MediaPlayer.OnInfoListener {

    public final VideoPlayerHost controller;
    public final MediaLibrary session;

    public PlayerInfoListener(VideoPlayerHost controller, MediaLibrary session) {
        this.controller = controller;
        this.session = session;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            PendingRequest request = (PendingRequest) this.session.prefs;
            this.controller.dispatchOnMain(this.session, new VideoFallbackTask(request, 1));
        }
        // Returns false for every info code, leaving each event unhandled.
        return false;
    }
}
