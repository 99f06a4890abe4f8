/*
 * Draws a blurred backdrop behind home overlays and dialogs. For a HomeView, begin swaps its
 * canvas for a 320x180 canvas scaled down from the 1920x1080 screen, so the next drawing lands
 * there in reduced form. finish then restores the real canvas, blurs the small image in place and
 * stretches it back over the screen. Each pair of calls must run in that order. The result is
 * cached per view by kind and wallpaper, so an unchanged frame redraws only the cached image. For
 * dialogs, showAlert prefers platform cross-window blur and otherwise puts a blurred snapshot of
 * the owner activity into its overlay while the dialog is attached.
 */
package ru.evrozo.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.home.ButtonNames;
import app.home.DrawUtils;
import app.home.HomeView;
import app.home.PaintSurface;
import app.home.SettingsState;

import java.util.WeakHashMap;

/**
 * Blurred full-screen backdrop behind modal home controls and dialogs.
 */
public final class ModalBackdrop {
    /**
     * Per-view state: image and its key (kind, wallpaper) form the cache, destination holds the
     * real canvas while drawing is redirected (non-null means begin ran without finish), and
     * disabled stops all backdrops for the view after a drawing failure.
     */
    private static final class Layer {
        Bitmap image;
        int kind;
        Bitmap wallpaper;
        Canvas destination;
        boolean disabled;
    }
    /**
     * Logical screen rectangle; the small image is stretched into it, and the small canvas is
     * scaled down from it.
     */
    private static final RectF SCREEN = new RectF(0, 0, 1920, 1080);
    private static final Paint FILTER = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Weak keys let a discarded HomeView drop its layer without explicit removal.
     */
    private static final WeakHashMap<HomeView, Layer> layers = new WeakHashMap<>();
    /**
     * 320x180 is one sixth of 1920x1080 on both axes, so the backdrop keeps the screen's aspect
     * ratio.
     */
    private static final int WIDTH = 320; private static final int HEIGHT = 180;
    private static final int WALLPAPER = 1;
    private static final int CONTROL_CENTER = 2;
    private static final int WIDGETS = 3;
    /**
     * Blurs in place: all pixels are read, passed to DrawUtils.blurImage and written back; a
     * 320x180 image is 57,600 ints.
     */
    private static void soften(Bitmap image) {
        int width = image.getWidth(); int height = image.getHeight(); int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height); image.setPixels(DrawUtils.blurImage(pixels, width, height), 0, width, 0, 0, width, height);
    }
    /** Redirects drawing to a small canvas; returns true when a cached backdrop was drawn instead. */
    private static boolean begin(HomeView holder, int kind) {
        Layer layer = layers.get(holder); if (layer == null) layers.put(holder, layer = new Layer());
        // Returns false without redirecting when disabled or already redirected, so an active
        // redirect's saved destination is never overwritten.
        if (layer.disabled || layer.destination != null) return false;
        // Wallpaper is compared by reference, so a new bitmap object invalidates the cache even
        // with the same pixels; on a hit the caller skips its own drawing.
        if (layer.image != null && layer.kind == kind && layer.wallpaper == holder.wallpaper) {
            holder.canvas.drawBitmap(layer.image, null, SCREEN, FILTER); return true;
        }
        Bitmap smallImage = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888); Canvas small = new Canvas(smallImage);
        small.drawColor(0xFF182538);
        // The video frame or wallpaper is drawn underneath only when caching is on and no clip is
        // active; otherwise the plain base colour stays.
        if (holder.useCache && holder.clipDepth == 0) {
            TextureView video = holder.activity.ambientView == null ? null : holder.activity.ambientView.textureView; Bitmap source = null;
            // A failed frame grab counts as no frame, and the wallpaper is used instead.
            if (video != null && video.isAvailable()) { try { source = video.getBitmap(WIDTH, HEIGHT); } catch (RuntimeException convert) { source = null; } }
            if (source == null) source = holder.wallpaper;
            if (source != null) small.drawBitmap(source, null, new RectF(0, 0, WIDTH, HEIGHT), FILTER);
        }
        // Scales by 320/1920 and 180/1080, both 1/6, so a point drawn at (960, 540) lands at (160,
        // 90).
        small.scale(WIDTH / SCREEN.width(), HEIGHT / SCREEN.height());
        // The key is stored before drawing; finish blurs this same bitmap, so a later cache hit
        // gets the blurred version.
        layer.image = smallImage; layer.kind = kind; layer.wallpaper = holder.wallpaper;
        layer.destination = holder.canvas; holder.canvas = small; return false;
    }
    private static void finish(HomeView holder) {
        Layer layer = layers.get(holder); if (layer == null || layer.destination == null) return;
        holder.canvas = layer.destination;
        // holder.canvas is restored before blurring, and the finally clears destination even if
        // blurring or drawing throws, so the layer never stays marked as redirected.
        try { soften(layer.image); holder.canvas.drawBitmap(layer.image, null, SCREEN, FILTER); }
        finally { layer.destination = null; }
    }
    /** Starts the backdrop for the currently open menu screen. */
    public static boolean beginMenu(PaintSurface canvas, SettingsState state) {
        // Adding 100 keeps positive screen numbers apart from kinds 1 to 3.
        return state.screen != 0 && canvas instanceof HomeView &&
                begin((HomeView) canvas, state.screen + 100);
    }
    public static void finishMenu(PaintSurface canvas) {
        if (canvas instanceof HomeView) finish((HomeView) canvas);
    }
    /**
     * On a cache hit nothing is cleared; otherwise the clear runs into the small canvas and finish
     * blurs it. Non-HomeView surfaces are simply cleared.
     */
    public static void wallpaper(PaintSurface canvas) {
        if (canvas instanceof HomeView) {
            HomeView holder = (HomeView) canvas;
            if (begin(holder, WALLPAPER)) return; holder.clearCanvas(); finish(holder);
        } else canvas.clearCanvas();
    }
    /** Control Center settings pane. */
    public static void control(PaintSurface canvas) {
        if (canvas instanceof HomeView) {
            HomeView holder = (HomeView) canvas;
            // Same sequence as wallpaper, with resetCanvas drawn into the small canvas.
            if (begin(holder, CONTROL_CENTER)) return; holder.resetCanvas(); finish(holder);
        } else canvas.resetCanvas();
    }
    public static void scene(HomeView holder, SettingsState state) {
        // The widgets dialog gets a backdrop only when no menu screen or overlay is open.
        boolean overlay = state.screen == 0 && !state.needsRedraw && holder.activity.recentAppsList != null && holder.activity.recentAppsList.isEditing();
        // A plain home frame with no overlay drops the layer, clearing both the cache and any
        // disabled flag, so the next overlay rebuilds from scratch.
        if (state.screen == 0 && !state.needsRedraw && !overlay) layers.remove(holder);
        try {
            // On a cache hit the full home frame is not drawn at all.
            if (overlay && begin(holder, WIDGETS)) return;
            ButtonNames.drawHomeFrame(holder, state); if (overlay) finish(holder);
        } catch (RuntimeException drawFailure) {
            // Only one recovery per layer: without a layer, or once disabled, the failure
            // propagates.
            Layer layer = layers.get(holder); if (layer == null || layer.disabled) throw drawFailure;
            // Puts the real canvas back if the failure happened mid-redirect, drops the cache,
            // disables backdrops and redraws once without blur.
            if (layer.destination != null) holder.canvas = layer.destination;
            layer.destination = null; layer.image = null; layer.disabled = true;
            ButtonNames.drawHomeFrame(holder, state);
        }
    }
    /**
     * Uses the owner activity if set, otherwise unwraps the context chain until an Activity
     * appears. Stops on a self-referencing base and returns null if none is found.
     */
    private static Activity activity(Dialog dialog) {
        if (dialog.getOwnerActivity() != null) return dialog.getOwnerActivity();
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break; context = base;
        }
        return null;
    }
    public static boolean windowBlur(Dialog dialog) {
        Window window = dialog.getWindow();
        // Platform window blur needs Android 12 (API S) and cross-window blur enabled; otherwise
        // the caller falls back to a snapshot.
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        WindowManager manager = window.getWindowManager();
        if (manager == null || !manager.isCrossWindowBlurEnabled()) return false;
        // Radius scales with screen height, minimum 12: for 1080 pixels, 1080/38 ≈ 28.4 rounds to
        // 28.
        int radius = Math.max(12, Math.round(window.getContext().getResources().getDisplayMetrics()
                .heightPixels / 38f));
        WindowManager.LayoutParams parameters = window.getAttributes();
        parameters.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        parameters.setBlurBehindRadius(radius); window.setAttributes(parameters); return true;
    }
    private static BitmapDrawable snapshot(View root) {
        int sourceWidth = root.getWidth(), sourceHeight = root.getHeight(); if (sourceWidth == 0 || sourceHeight == 0) return null;
        // Fits the view inside 320x180, keeping its aspect: for 1080x2400 the scale is min(0.296,
        // 0.075) = 0.075, giving an 81x180 bitmap.
        float scale = Math.min(WIDTH / (float) sourceWidth, HEIGHT / (float) sourceHeight);
        Bitmap small = Bitmap.createBitmap(Math.max(1, Math.round(sourceWidth * scale)), Math.max(1, Math.round(sourceHeight * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(small); canvas.scale(small.getWidth() / (float) sourceWidth, small.getHeight() / (float) sourceHeight);
        root.draw(canvas); soften(small); BitmapDrawable drawable = new BitmapDrawable(root.getResources(), small);
        // Bounds are the full source size, so the small blurred image is stretched back over the
        // whole decor view.
        drawable.setGravity(android.view.Gravity.FILL); drawable.setFilterBitmap(true); drawable.setBounds(0, 0, sourceWidth, sourceHeight); return drawable;
    }
    public static void showAlert(Dialog dialog) {
        Activity owner = activity(dialog);
        // The plain show covers three cases: platform blur applied, no owner activity found, or no
        // dialog window.
        if (windowBlur(dialog) || owner == null || dialog.getWindow() == null) { dialog.show(); return; }
        final View root = owner.getWindow().getDecorView(); BitmapDrawable backdrop = null;
        // A failed snapshot is treated like no snapshot, and the dialog is shown plainly.
        try { backdrop = snapshot(root); } catch (RuntimeException ignored) {}
        if (backdrop == null) { dialog.show(); return; }
        final BitmapDrawable background = backdrop;
        final View dialogRoot = dialog.getWindow().getDecorView();

        // Registered before show so the overlay is added when the dialog attaches. On detach the
        // overlay is removed and the listener unregisters itself, so it runs once.
        View.OnAttachStateChangeListener cleanup = new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) { root.getOverlay().add(background); }
            public void onViewDetachedFromWindow(View view) {
                root.getOverlay().remove(background); view.removeOnAttachStateChangeListener(this);
            }
        };
        dialogRoot.addOnAttachStateChangeListener(cleanup);
        try { dialog.show(); }
        catch (RuntimeException failure) {
            // If show throws, the overlay and listener are undone before rethrowing, leaving the
            // activity unchanged.
            root.getOverlay().remove(background); dialogRoot.removeOnAttachStateChangeListener(cleanup); throw failure;
        }
    }
}
