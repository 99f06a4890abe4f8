/*
 * Runs one of several deferred jobs on whatever thread executes it, with mode choosing the job and
 * fixing the runtime types expected in payload and data. Modes 0 to 2 do blocking or CPU-heavy
 * work: a premium status fetch, or a hue tint and blur from a 320×180 copy of an image. They then
 * post the result to the owner's main handler. Mode 3 activates a named parameter set. Mode 4,
 * mode 5 and the default act as timeouts: they report failure only if their requestId still equals
 * the owner's current version counter, so a task outdated by a newer request does nothing.
 */
package app.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class BackgroundTask3 implements Runnable {
    public final int mode;
    public final Object payload;
    /**
     * Token of the request this task belongs to: passed on with the result in modes 0–2, compared
     * with the owner's counter in the timeout modes, and used as a list index in mode 3.
     */
    public final int requestId;
    public final Object data;

    public BackgroundTask3(Object payload, int requestId, Object data, int index) {
        this.mode = index;
        this.payload = payload;
        this.requestId = requestId;
        this.data = data;
    }

    /**
     * Sets the same four fields as the other constructor; only the parameter order differs.
     */
    public BackgroundTask3(Object payload, Object data, int requestId, int index) {
        this.mode = index;
        this.payload = payload;
        this.data = data;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PremiumManager presenter = (PremiumManager) this.payload;
                String commandStatus = (String) this.data;
                presenter.getClass();
                // Both flags start true. An exception anywhere in the try leaves isCheckError true
                // and clears isPurchaseActive, while a fully parsed reply clears isCheckError.
                boolean isPurchaseActive = true;
                boolean isCheckError = true;
                String finalOperationStatus = "pending";
                try {
                    JSONObject response = presenter.store.fetchStatus(commandStatus);
                    finalOperationStatus = response.optString("operation_status", "pending");
                    // Active only when status is active, operation_status is completed and the
                    // license check passes. getString throws when status is missing, which lands
                    // in the catch as an error.
                    if (!"active".equals(response.getString("status")) || !"completed".equals(finalOperationStatus) || !HomeUtils.hasValidLicense(presenter.activity)) {
                        isPurchaseActive = false;
                    }
                    isCheckError = false;
                } catch (Exception e) {
                    isPurchaseActive = false;
                }
                // Uses whatever operation_status was read; if fetchStatus itself threw, the value
                // is still pending, so unreachable is false.
                boolean isUnreachable = "unavailable".equals(finalOperationStatus);
                presenter.mainHandler.post(new PremiumCheckTask(presenter, this.requestId, isPurchaseActive, isUnreachable, isCheckError));
                break;
            case 1:
                HomeView home = (HomeView) this.payload;
                home.getClass();
                // Fixed 320×180 working buffer; 57600 below is 320*180.
                Bitmap tinyBitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(tinyBitmap);
                Bitmap image = (Bitmap) this.data;
                float[] crop = ColorUtils.fitSixteenNineRect(image.getWidth(), image.getHeight());
                // The float crop rectangle (left, top, right, bottom) is rounded and stretched
                // over the whole buffer; Paint flag 3 is ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG for
                // smooth downscaling.
                canvas.drawBitmap(image, new Rect(Math.round(crop[0]), Math.round(crop[1]), Math.round(crop[2]), Math.round(crop[3])), new RectF(0.0f, 0.0f, 320.0f, 180.0f), new Paint(3));
                int[] pixels = new int[57600];
                tinyBitmap.getPixels(pixels, 0, 320, 0, 0, 320, 180);
                // Twelve hue bins, each 30 degrees wide, each summing chroma as a weight plus
                // chroma-weighted RGB. Longs are required: 255*255*57600 already exceeds the int
                // range.
                long[] weights = new long[12];
                long[] sumR = new long[12];
                long[] sumG = new long[12];
                long[] sumB = new long[12];
                for (int pixel : pixels) {
                    int r = (pixel >> 16) & 0xFF;
                    int g = (pixel >> 8) & 0xFF;
                    int b = pixel & 0xFF;
                    int maxC = Math.max(r, Math.max(g, b));
                    int chroma = maxC - Math.min(r, Math.min(g, b));
                    // Near-grey pixels with chroma below 12 are skipped so they cannot decide the
                    // tint.
                    if (chroma >= 12) {
                        double hue;
                        if (maxC == r) {
                            hue = (double) (g - b) / (double) chroma;
                        } else if (maxC == g) {
                            hue = 2.0d + ((double) (b - r) / (double) chroma);
                        } else {
                            hue = 4.0d + ((double) (r - g) / (double) chroma);
                        }
                        if (hue < 0.0d) hue += 6.0d;
                        // Hue lies in [0,6), so doubling it yields bins 0–11, and min guards the
                        // top edge. Example: r=200, g=100, b=50 gives chroma 150, hue 50/150≈0.33,
                        // bin 0; pure blue gives hue 4, bin 8.
                        int bin = Math.min(11, (int) (hue * 2.0d));
                        weights[bin] = weights[bin] + chroma;
                        sumR[bin] = sumR[bin] + ((long) r * (long) chroma);
                        sumG[bin] = sumG[bin] + ((long) g * (long) chroma);
                        sumB[bin] = sumB[bin] + ((long) b * (long) chroma);
                    }
                }
                // Picks the bin with the most total chroma; on a tie the lower index wins.
                int bestBin = 0;
                for (int i = 1; i < 12; i++) {
                    if (weights[i] > weights[bestBin]) bestBin = i;
                }
                long bestWeight = weights[bestBin];
                // The tint is the chroma-weighted mean colour of that bin, so each channel stays
                // at most 255. When every pixel was too grey the weight is 0, and mid-grey avoids
                // dividing by zero.
                int tintColor = bestWeight == 0 ? 0xFF808080 : (0xFF000000 | ((int) (sumR[bestBin] / bestWeight) << 16) | ((int) (sumG[bestBin] / bestWeight) << 8) | ((int) (sumB[bestBin] / bestWeight)));
                Bitmap bluredBitmap = Bitmap.createBitmap(DrawUtils.blurImage(pixels, 320, 180), 320, 180, Bitmap.Config.ARGB_8888);
                // The scaled buffer is released once its pixels have been copied out; the caller's
                // source bitmap is left alone.
                if (tinyBitmap != image) tinyBitmap.recycle();
                home.activity.mainHandler.post(new BitmapApplier(home, this.requestId, bluredBitmap, tintColor));
                break;
            case 2:
                HomeView homeView = (HomeView) this.payload;
                homeView.getClass();
                // Expects a 320×180 pixel array; both bitmaps below are built from it.
                int[] tinyPixels = (int[]) this.data;
                int[] sharpPixels = DrawUtils.blurImage(tinyPixels, 320, 180);
                Bitmap sharpBitmap = Bitmap.createBitmap(sharpPixels, 320, 180, Bitmap.Config.ARGB_8888);
                // Evaluates to 2, with a floor of 1.
                int sampleSize = Math.max(1, Math.round(320.0f / 160.0f));
                Bitmap softerBitmap = Bitmap.createBitmap(DrawUtils.boxBlur(tinyPixels, 320, 180, sampleSize, 1), 320, 180, Bitmap.Config.ARGB_8888);
                homeView.activity.mainHandler.post(new ViewUpdateTask(homeView, this.requestId, sharpBitmap, softerBitmap, 0));
                break;
            case 3:
                NamePresenter namePresenter = (NamePresenter) this.payload;
                namePresenter.getClass();
                // requestId doubles as the index into the ParamSet list; an out-of-range value
                // throws IndexOutOfBoundsException.
                String name = ((ParamSet) ((List) this.data).get(this.requestId)).name;
                namePresenter.store.activate(name);
                break;
            case 4:
                PhotoDepthLoader loader = (PhotoDepthLoader) this.payload;
                // Timeout path, taken only if no newer request has started. Incrementing
                // requestVersion makes a late reply fail MaskCheckHandler's version check, so that
                // reply is dropped.
                if (this.requestId == loader.requestVersion) {
                    loader.requestVersion++;
                    loader.currentPhotoId = "";
                    loader.disconnectService();
                    ((OptionsMenuListener) this.data).updatePath(null, "Обработка фото заняла слишком долго. Попробуйте другую картинку");
                    break;
                }
                break;
            case 5:
                BenchmarkHost extraSettings = (BenchmarkHost) this.payload;
                // Fails only if the host is still usable, the completion flag was never set and
                // the version still matches this task's token.
                if (extraSettings.isUsable() && !((AtomicBoolean) this.data).get()) {
                    if (extraSettings.version == this.requestId) {
                        extraSettings.cancelPending();
                        extraSettings.showToast("Не удалось завершить проверку.");
                    }
                }
                break;
            default:
                WallpaperDownloader downloader = (WallpaperDownloader) this.payload;
                // Only a download still matching cancelCount may record its failure, since a newer
                // or cancelled download has changed the counter.
                if (this.requestId == downloader.cancelCount) {
                    downloader.pendingTask = null;
                    String candidateName = (String) this.data;
                    // Stores the failure text under candidateName + ".status"; apply() writes
                    // asynchronously.
                    downloader.wallpaperPrefs.edit().putString(candidateName + ".status", "Не удалось загрузить изображение. Проверьте интернет и прямую ссылку; предыдущий фон сохранён.").apply();
                    break;
                }
                break;
        }
    }
}
