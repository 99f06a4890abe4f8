package app.home;

import android.media.MediaPlayer;

public final class PlayerInfoListener implements MediaPlayer.OnInfoListener {

    public final VideoPlayerHost controller;
    public final MediaLibrary session;

    public PlayerInfoListener(VideoPlayerHost videoPlayerHost, MediaLibrary mediaLibrary) {
        this.controller = videoPlayerHost;
        this.session = mediaLibrary;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int i, int i2) {
        VideoPlayerHost videoPlayerHost = this.controller;
        // 3 == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
        if (i == 3) {
            MediaLibrary mediaLibrary = this.session;
            PendingRequest request = (PendingRequest) mediaLibrary.prefs;
            // When the first video frame renders, the fallback task is passed to the host with the
            // library's stored request.
            videoPlayerHost.dispatchOnMain(mediaLibrary, new VideoFallbackTask(request, 1));
        }
        // Returning false leaves the info event unconsumed.
        return false;
    }
}
