/*
 * Runs the premium purchase flow: availability checks, purchase and restore link requests,
 * promo-code choice and the confirmation dialog, plus a 512x512 QR bitmap renderer. Work off the
 * UI thread is queued on a single-thread executor as tasks that hold this manager, and dialogs go
 * through DialogHelper. requestId tags each request: requestLink increments it, isRequestCurrent
 * compares against it, and resetRequest bumps it again to invalidate the current request and clear
 * its pending state. locked, active and linkInProgress gate the entry points, and canPurchase also
 * requires the issuer key to load.
 */
package app.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.evrozo.home.MainActivity;
import ru.evrozo.home.PremiumUi;

public final class PremiumManager implements Lifecycle {
    /**
     * Five minutes between refreshLinks runs.
     */
    private static final long LINK_RETRY_MILLIS = 300_000L;
    private static final String PURCHASE_LINK_PATH = "purchase_link";

    private static final String RESTORE_LINK_PATH = "restore_link";

    public final MainActivity activity;
    public final HomeModel store;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued tasks run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean locked;
    public boolean active;
    public boolean linkInProgress;
    public long lastAttemptTime;
    public final TimeHolder throttle = new TimeHolder();
    public int requestId;
    public DialogState activeRequest;
    public String pendingLink;
    public String storedCode;
    public boolean requested;
    /**
     * Removed from mainHandler in resetRequest; this instance uses mode 0, while refreshLinks
     * queues a new mode 1 instance.
     */
    public final DeferredTask3 timeoutTask = new DeferredTask3(this, 0);

    public PremiumManager(MainActivity activity) {
        this.activity = activity;
        store = new HomeModel(activity);
    }

    /** Renders the contents as a 512x512 QR code bitmap. */
    public static Bitmap encodeQrBitmap(String contents)
            throws com.google.zxing.WriterException {
        // Only these two hints are read back below, into level and margin.
        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 4);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        BarcodeFormat format = BarcodeFormat.AZTEC;
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        ErrorCorrectionLevel level = ErrorCorrectionLevel.L;
        if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
            level = ErrorCorrectionLevel.valueOf(
                    hints.get(EncodeHintType.ERROR_CORRECTION).toString());
        }

        int margin = 4;
        if (hints.containsKey(EncodeHintType.MARGIN)) {
            margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
        }

        com.google.zxing.qrcode.encoder.ByteMatrix matrix =
                com.google.zxing.qrcode.encoder.Encoder.encode(contents, level, hints).getMatrix();
        if (matrix == null) {
            throw new IllegalStateException();
        }
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        // The code plus a margin on each side is scaled by the largest whole multiple that fits. A
        // 25-module code gives 33, and 512 / 33 = 15, so 375 px of modules with padding (512 -
        // 375) / 2 = 68.
        int quietWidth = margin * 2 + matrixWidth;
        int quietHeight = margin * 2 + matrixHeight;
        int outputWidth = Math.max(512, quietWidth);
        int outputHeight = Math.max(512, quietHeight);
        int multiple = Math.min(outputWidth / quietWidth, outputHeight / quietHeight);
        int leftPadding = (outputWidth - (matrixWidth * multiple)) / 2;
        int topPadding = (outputHeight - (matrixHeight * multiple)) / 2;
        if (outputWidth < 1 || outputHeight < 1) {
            throw new IllegalArgumentException("Both dimensions must be greater than 0");
        }

        // One bit per output pixel, rows padded to whole 32-bit words.
        int rowSize = (outputWidth + 31) / 32;
        int[] bits = new int[rowSize * outputHeight];
        // Each dark module becomes a multiple-by-multiple square of set bits, starting at the
        // padded offset.
        int inputY = 0;
        int outputY = topPadding;
        while (inputY < matrixHeight) {
            int inputX = 0;
            for (int outputX = leftPadding; inputX < matrixWidth; outputX += multiple) {
                if (matrix.get(inputX, inputY) == 1) {
                    if (outputY < 0 || outputX < 0) {
                        throw new IllegalArgumentException("Left and top must be nonnegative");
                    }

                    if (multiple < 1 || multiple < 1) {
                        throw new IllegalArgumentException("Height and width must be at least 1");
                    }

                    int right = outputX + multiple;
                    int bottom = outputY + multiple;
                    if (bottom > outputHeight || right > outputWidth) {
                        throw new IllegalArgumentException("The region must fit inside the matrix");
                    }
                    for (int y = outputY; y < bottom; y++) {
                        int rowOffset = y * rowSize;
                        for (int x = outputX; x < right; x++) {
                            int bitOffset = x / 32 + rowOffset;
                            // Sets bit x & 31 of word x / 32 in the row; x = 70 sets bit 6 of the
                            // row's third word.
                            bits[bitOffset] |= 1 << (x & 31);
                        }
                    }
                }
                inputX++;
            }
            inputY++;
            outputY += multiple;
        }

        int size = 512;
        int[] pixels = new int[512 * 512];
        // Unpacks the bit grid into ARGB pixels: set bits become black and clear bits white.
        for (int y = 0; y < size; y++) {
            int rowOffset = y * size;
            for (int x = 0; x < size; x++) {
                int word = bits[x / 32 + y * rowSize];
                pixels[rowOffset + x] = (word >>> (x & 31) & 1) != 0
                        ? Color.BLACK
                        : Color.WHITE;
            }
        }

        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void checkAvailability(TariffListRenderer renderer) {
        // Locked, inactive, or an issuer key that fails to load all pass null to showTariffs;
        // otherwise the lookup runs on the executor.
        if (locked || !active) {
            renderer.showTariffs(null);
            return;
        }
        try {
            HomeUtils.loadIssuerKey((Context) store.context);
        } catch (Exception errorMessage) {
            renderer.showTariffs(null);
            return;
        }
        executor.execute(new MultiActionRunnable(this, renderer, 5));
    }

    @Override
    public void restorePurchase() {
        // Differs from startPurchase only in the path constant; both pass no store name, an empty
        // promo code and no tariff.
        if (canPurchase()) {
            requestLink(PremiumManager.RESTORE_LINK_PATH, null, "", null);
        }
    }

    @Override
    public void startPurchase() {
        if (canPurchase()) {
            requestLink(PremiumManager.PURCHASE_LINK_PATH, null, "", null);
        }
    }

    @Override
    public boolean isPremiumActive() {
        return HomeUtils.hasValidLicense(activity);
    }

    @Override
    public void activatePromo(String code) {
        // storedCode goes in as the second argument, so the 64-hex check in redeemCode applies to
        // it.
        redeemCode(code, storedCode);
    }

    @Override
    public String getStatusText() {
        // Three outcomes: licensed, issuer key loadable, or neither. The key check only changes
        // the wording.
        if (HomeUtils.hasValidLicense(activity)) {
            return "Premium активен на этом устройстве";
        }
        String releaseState = "Premium готовится к запуску. Реальные продажи пока закрыты.";
        try {
            HomeUtils.loadIssuerKey((Context) store.context);
            releaseState = "Выберите тариф или восстановите покупку";
        } catch (Exception exception) {
        }
        return releaseState;
    }

    @Override
    public void redeemCode(String expectedCafeName, String mismatchedCafeName) {
        TariffCatalog.checkPlanName(expectedCafeName);
        // A second argument that is not 64 lowercase hex characters only shows a reload notice;
        // canPurchase is checked after this.
        if (mismatchedCafeName == null || !mismatchedCafeName.matches("[a-f0-9]{64}")) {
            DialogHelper.showAcknowledge(activity, "Тарифы обновились",
                    "Откройте Premium и загрузите актуальные тарифы.");
            return;
        }
        if (!canPurchase()) {
            return;
        }
        String[] items = {"Продолжить без промокода", "Ввести промокод"};
        // The listener gets both names and handles the choice between continuing without a code
        // and entering one.
        ChoiceListener listener = new ChoiceListener(
                this, expectedCafeName, mismatchedCafeName, 4);
        DialogHelper.showList(activity, "Покупка Premium",
                "Перед оплатой можно применить личный промокод.", items, 0, listener);
    }

    public boolean canPurchase() {
        // Only the issuer-key failure shows a dialog; the other refusals return false silently.
        if (!PremiumUi.enabled()) {
            return false;
        }
        if (locked || !active || linkInProgress) {
            return false;
        }
        try {
            HomeUtils.loadIssuerKey((Context) store.context);
        } catch (Exception exception) {
            DialogHelper.showAcknowledge(activity, "Premium готовится к запуску",
                    "Реальные продажи пока закрыты. Бесплатные функции продолжают работать.");
            return false;
        }
        return true;
    }

    public void requestLink(String intent, String expectedStoreName, String promoCode,
                            String tariffCode) {
        // Checked again because requestLink is also called directly. linkInProgress is set right
        // after, so a second call is refused while it stays set.
        if (!canPurchase()) {
            return;
        }
        linkInProgress = true;
        // The new id is captured by both the cancel callback and the task. isRequestCurrent with
        // it turns false once another request or resetRequest moves requestId on.
        int pendingRequestId = ++requestId;
        boolean saleIntent = PremiumManager.PURCHASE_LINK_PATH.equals(intent);
        IntCallTask cancelCallback = new IntCallTask(
                this, pendingRequestId, 1);
        MultiActionRunnable onCancel = DialogHelper.showCancelable(activity, "Подключение",
                "Готовим защищённую ссылку для телефона", cancelCallback);
        executor.execute(new PaymentUpdateTask(this, intent, expectedStoreName, tariffCode, promoCode,
                saleIntent, onCancel, pendingRequestId));
    }

    public void confirmPurchase(String tariffCode, String purchaseIntent, String pendingIntentUrl) {
        // An empty promo code is allowed; otherwise it must be a full personal code.
        if (purchaseIntent.isEmpty()
                || purchaseIntent.matches("GH-[A-F0-9]{32}")) {
            // An accepted code leads to the disclaimer dialog, whose button runs InstallTask with
            // the tariff, code and URL.
            DialogHelper.showMessage(activity, "Перед оплатой",
                    "Возможности управления зависят от прошивки телевизора. "
                            + "Отдельные функции могут быть недоступны или работать нестабильно. "
                            + "Итоговый тариф и сумма будут показаны до оплаты.",
                    "Я согласен, продолжить",
                    new InstallTask(this,
                            tariffCode, purchaseIntent, pendingIntentUrl, 0));
            return;
        }
        DialogHelper.showAcknowledge(activity, "Проверьте промокод",
                "Ожидается полный персональный код GH-…");
    }

    public boolean isRequestCurrent(int requestId) {
        // Also false once the activity is finishing or destroyed, so results arriving for a closed
        // screen fail this check.
        return !locked && active
                && requestId == this.requestId
                && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    public void resetRequest(int requestId) {
        // Only the holder of the current id can reset, and a stale id is ignored. The bump makes
        // the reset id fail isRequestCurrent from then on.
        if (requestId == this.requestId) {
            this.requestId++;
            mainHandler.removeCallbacks(timeoutTask);
            activeRequest = null;
            pendingLink = null;
            requested = false;
        }
    }

    public void refreshLinks() {
        // Refresh at most once per retry interval, and only when no dialog is open.
        if (locked || !active || linkInProgress
                || activeRequest != null && !activeRequest.dismissed
                || SystemClock.elapsedRealtime() < throttle.millis) {
            return;
        }
        // The deadline is set before the work is queued, so even a failed refresh waits the full
        // interval before the next one.
        throttle.millis = SystemClock.elapsedRealtime() + LINK_RETRY_MILLIS;
        linkInProgress = true;
        executor.execute(new DeferredTask3(this, 1));
    }
}
