/*
 * Wallpaper view that stacks a center-cropped ImageView under a TextureView for video, which stays
 * transparent until a start is confirmed. setContent bumps a version in tokenSource, stops any
 * video and starts an image load on a single-thread executor. The token travels with each
 * background task and PendingRequest, so work for older content can be told apart. Visibility and
 * surface availability decide when startVideo runs, and folder items also get a delayed advance.
 * Player handoff goes through playerGuard under its lock.
 */
package app.home;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VideoWallpaperView extends FrameLayout implements TextureView.SurfaceTextureListener {
    public final Context context;
    public final ResultListener listener;
    public final MediaLibrary library;
    public final ImageView imageView;
    public final TextureView textureView;
    /**
     * Bound to the main looper, so the posted timers run on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final VersionToken tokenSource = new VersionToken();
    public final VideoPlayerHost playerGuard = new VideoPlayerHost();

    public MediaSource item;
    public String wallpaperName = "wallpaper.jpg";
    public File imageFile;
    public boolean visible;
    public boolean loading;
    public boolean videoStarting;
    public boolean videoFailed;
    public boolean fallbackShown;
    public boolean released;
    public int imageWidth;
    public int imageHeight;
    public int attempt;
    public long loadToken;
    /**
     * Kept as single instances so removeCallbacks can cancel exactly the posted timer.
     */
    public final PlayerTask folderAdvance = new PlayerTask(this, 0);
    public final PlayerTask videoTimeout = new PlayerTask(this, 1);

    public VideoWallpaperView(Context context, ResultListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        library = new MediaLibrary(context);
        setFocusable(false);
        setClickable(false);
        setBackgroundColor(0xff192c40);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(imageView, new LayoutParams(-1, -1));
        textureView = new TextureView(context);
        textureView.setOpaque(true);
        textureView.setSurfaceTextureListener(VideoWallpaperView.this);
        textureView.setFocusable(false);
        textureView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Hidden until VideoFallbackTask sets alpha to 1 for a started video.
        textureView.setAlpha(0f);
        addView(textureView, new LayoutParams(-1, -1));
    }

    public final void setContent(MediaSource item, String wallpaperName, File imageFile) {
        this.imageFile = imageFile;
        VersionToken tokens = tokenSource;
        long token;
        synchronized (tokens) {
            // Under the lock, valid is set again and version incremented, so each call yields a
            // token newer than any task already running.
            tokens.valid = true;
            token = ++tokens.version;
        }
        loadToken = token;
        stopVideo();
        mainHandler.removeCallbacks(folderAdvance);
        this.item = item;
        this.wallpaperName = wallpaperName;
        attempt = 0;
        videoFailed = false;
        // Cleared so loadImage below is not skipped while an earlier load still runs; that load
        // carries the older token.
        loading = false;
        loadImage();
    }

    public final void setVisibleState(boolean visible) {
        // Repeated calls with the same state return here, so repeated calls do not post
        // folderAdvance twice.
        if (released || this.visible == visible) return;
        this.visible = visible;
        if (!visible) {
            mainHandler.removeCallbacks(folderAdvance);
            stopVideo();
        } else {
            if (item != null && item.type.equals("folder") && !loading) {
                // Long arithmetic avoids int overflow; an interval of 30 seconds gives a 30000 ms
                // delay. No advance is scheduled while an image is loading.
                mainHandler.postDelayed(folderAdvance, item.intervalSeconds * 1000L);
            }
            startVideo();
        }
    }

    public final void release() {
        if (released) return;
        released = true;
        visible = false;
        tokenSource.invalidate();
        mainHandler.removeCallbacksAndMessages(null);
        stopVideo();
        VideoPlayerHost lease = playerGuard;
        synchronized (lease) {
            // Setting prepared makes any later startVideo skip creating a new primary source.
            lease.prepared = true;
            lease.primarySource = null;
            lease.release();
        }
        imageView.setImageDrawable(null);
        // Tries to interrupt a running load task and drops queued ones.
        executor.shutdownNow();
    }

    public final void loadImage() {
        // At most one load is started until loading is cleared again, as setContent does.
        if (released || loading) return;
        loading = true;
        long token = loadToken;
        MediaSource request = item;
        String name = wallpaperName;
        File destination = imageFile;
        int attemptIndex = attempt;
        executor.execute(new WallpaperBitmapTask(this, request, attemptIndex, name, destination, token));
    }

    public final void startVideo() {
        // Video starts only for a visible, unreleased "video" item whose image load has finished,
        // that has not failed or already started, and whose surface exists.
        if (released || !visible || item == null || !item.type.equals("video") || videoFailed || loading || videoStarting || !textureView.isAvailable()) return;
        videoStarting = true;
        long token = loadToken;
        VideoPlayerHost lease = playerGuard;
        File source = new File(new File((File) library.storage, item.id), "clip.mp4");
        SurfaceTexture texture = textureView.getSurfaceTexture();
        PendingRequest request = new PendingRequest(this, token);
        synchronized (lease) {
            if (!lease.prepared) {
                lease.primarySource = new MediaLibrary(source, texture, request);
                lease.release();
            }
        }
        // After 10 seconds videoTimeout runs unless stopVideo or a confirmed start removes it
        // first.
        mainHandler.postDelayed(videoTimeout, 10_000);
    }

    public final void stopVideo() {
        mainHandler.removeCallbacks(videoTimeout);
        videoStarting = false;
        VideoPlayerHost lease = playerGuard;
        synchronized (lease) {
            lease.primarySource = null;
            lease.release();
        }
        textureView.setAlpha(0f);
        // Undoes the state set when a start was confirmed, telling the listener to disable.
        if (fallbackShown) {
            fallbackShown = false;
            if (listener != null) listener.setEnabled(false);
        }
    }

    public final void applyScale() {
        // Any zero size returns early, which also prevents division by zero below.
        if (imageWidth < 1 || imageHeight < 1 || textureView.getWidth() < 1 || textureView.getHeight() < 1) return;
        float viewWidth = textureView.getWidth();
        float viewHeight = textureView.getHeight();
        // Center-crop math: a 1920x1080 image in a 1280x1024 view gives scale max(0.667,
        // 0.948)=0.948 and a scaled size of 1820x1024. The matrix therefore scales x by 1.42 and y
        // by 1.0 around the view center. TextureView first stretches frames to the view, so the
        // factors are relative to the view size.
        float scale = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
        float scaledWidth = imageWidth * scale;
        float scaledHeight = imageHeight * scale;
        Matrix matrix = new Matrix();
        matrix.setScale(scaledWidth / viewWidth, scaledHeight / viewHeight,
                viewWidth / 2f, viewHeight / 2f);
        textureView.setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        startVideo();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopVideo();
        VideoPlayerHost lease = playerGuard;
        boolean safeToRelease;
        synchronized (lease) {
            if (lease.primarySource != null && lease.primarySource.context == surface) lease.primarySource = null;
            safeToRelease = true;
            if (lease.secondarySource != null && lease.secondarySource.context == surface) {
                // The active player still renders to this texture, so it is not released here.
                lease.started = true;
                lease.release();
                safeToRelease = false;
            } else {
                lease.release();
            }
        }
        return safeToRelease;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        applyScale();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
