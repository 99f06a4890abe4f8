/*
 * Starts a dedicated looper thread at construction and keeps one handler on it and one on the main
 * thread. dispatchOnMain wraps a callback with a MediaLibrary generation and posts it to the main
 * thread. release queues a TaskRunner on the video thread at most once.
 */
package app.home;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

/** MediaPlayer wrapper with its own video thread. */
public final class VideoPlayerHost {
    public final HandlerThread videoThread = new HandlerThread("evroZo-video"); public final Handler mainHandler = new Handler(Looper.getMainLooper()); public final Handler videoHandler;
    public MediaLibrary primarySource, secondarySource;
    public MediaPlayer mediaPlayer;
    public Surface surface;
    public boolean prepared, started, released;

    public VideoPlayerHost() {
        videoThread.start();
        // getLooper waits until the started thread has its looper, so start must come before this
        // line.
        videoHandler = new Handler(videoThread.getLooper());
    }

    public void dispatchOnMain(MediaLibrary generation, Runnable callback) { mainHandler.post(new ActionRunnable(this, generation, callback)); }

    public void release() { if (!released) { released = true; videoHandler.post(new TaskRunner(this, 6)); } }
}
