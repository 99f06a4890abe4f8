/*
 * Callback for a video attempt that acts only while its PendingRequest reports ready. Mode 0 marks
 * the video failed, stops it and shows a message, leaving the still image. The other mode reveals
 * the TextureView, cancels the start timeout and enables the listener.
 */
package app.home;

public final class VideoFallbackTask implements Runnable {

    public final int mode;
    public final PendingRequest owner;

    public VideoFallbackTask(PendingRequest owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                PendingRequest request = owner;
                if (request.isReady()) {
                    VideoWallpaperView view = (VideoWallpaperView) request.holder;
                    // videoFailed makes startVideo return early until setContent clears it, so a
                    // failing clip is not retried.
                    view.videoFailed = true;
                    view.stopVideo();
                    ResultListener listener = view.listener;
                    if (listener != null) {
                        listener.showMessage("Видео не воспроизводится на этом ТВ. Остался статичный кадр. Попробуйте MP4 H.264 до 1080p.");
                    }
                }
                break;
            }
            default: {
                PendingRequest request = owner;
                if (request.isReady()) {
                    VideoWallpaperView view = (VideoWallpaperView) request.holder;
                    view.fallbackShown = true;
                    view.textureView.setAlpha(1f);
                    view.mainHandler.removeCallbacks(view.videoTimeout);
                    ResultListener listener = view.listener;
                    if (listener != null) {
                        // stopVideo undoes this: it resets fallbackShown and calls
                        // setEnabled(false).
                        listener.setEnabled(true);
                    }
                }
                break;
            }
        }
    }
}
