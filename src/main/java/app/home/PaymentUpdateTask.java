/*
 * Shows the payment QR dialog, fetches a payment link, or offers an app update, depending on which
 * of three constructors built the task. The fetch branch runs off the UI thread, calls the store,
 * and posts either a failure or result check (PurchaseCheckTask) or a new dialog-showing task back
 * to the main handler. The dialog branch then drops stale results by request id, records the
 * pending link on PremiumManager and wires the dialog's close paths to a request-scoped callback.
 * The update branch compares the offered version with any pending download and the installed
 * version before asking the user.
 */
package app.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

import ru.evrozo.home.MainActivity;
import ru.evrozo.home.ModalBackdrop;

public final class PaymentUpdateTask implements Runnable {
    /**
     * Selects the branch in run: 0 shows the QR dialog, 1 fetches the link, anything else handles
     * an update result. The remaining fields change meaning per kind, as each constructor's
     * assignments show.
     */
    public final int kind;
    public final Object target;
    public final Object callback;
    public final int versionCode;
    public final Object extra;
    public final String text;
    public final boolean purchase;
    public final String plan;
    public final String revision;

    public PaymentUpdateTask(PremiumManager manager, MultiActionRunnable onDone, int versionCode, Bitmap qr,
                             String paymentSessionUrl, boolean purchase, String plan,
                             String amountText) {
        // Kind 0 is built by the kind 1 branch and posted to the main handler, so its run executes
        // on the UI thread.
        this.kind = 0;
        this.target = manager;
        this.callback = onDone;
        this.versionCode = versionCode;
        this.extra = qr;
        this.text = paymentSessionUrl;
        this.purchase = purchase;
        this.plan = plan;
        this.revision = amountText;
    }

    public PaymentUpdateTask(PremiumManager manager, String mode, String deviceKey, String vendorId,
                             String promoCode, boolean restoreOnly, MultiActionRunnable onDone,
                             int versionCode) {
        // Here extra holds the promo code and versionCode holds the request id rather than an app
        // version.
        this.kind = 1;
        this.target = manager;
        this.text = mode;
        this.plan = deviceKey;
        this.revision = vendorId;
        this.extra = promoCode;
        this.purchase = restoreOnly;
        this.callback = onDone;
        this.versionCode = versionCode;
    }

    public PaymentUpdateTask(UpdateChecker updater, FileMeta meta, int versionCode, PackageInfo currentInfo,
                             boolean manual, String releaseNotes, String apkSha256,
                             String apkUrl) {
        // Here callback holds the file metadata and extra holds the installed PackageInfo.
        this.kind = 2;
        this.target = updater;
        this.callback = meta;
        this.versionCode = versionCode;
        this.extra = currentInfo;
        this.purchase = manual;
        this.text = releaseNotes;
        this.plan = apkSha256;
        this.revision = apkUrl;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                PremiumManager manager = (PremiumManager) this.target;
                // The flag and the completion callback run before the staleness check, so a
                // superseded request still ends the busy state.
                manager.linkInProgress = false;
                ((Runnable) this.callback).run();
                int requestId = this.versionCode;
                Bitmap qr = (Bitmap) this.extra;
                boolean purchase = this.purchase;
                String amountText = this.revision;
                // A newer request has replaced this one; the bitmap is recycled here because no
                // dialog will take ownership of it.
                if (!manager.isRequestCurrent(requestId)) {
                    qr.recycle();
                    return;
                }
                // Stores a deadline 15 minutes past now on the elapsed-realtime clock, which keeps
                // counting through deep sleep.
                manager.lastAttemptTime = SystemClock.elapsedRealtime() + 900000L;
                // The text field holds the hash of the link's last path segment, not the full URL.
                manager.pendingLink = this.text;
                // For a purchase lookup (purchase true) requested becomes false.
                manager.requested = !purchase;
                String plan = this.plan;
                // Purchase lookups get the receipt title; otherwise a null plan means a restore
                // flow and a set plan means a payment.
                String title = purchase
                        ? "Моя покупка и чек"
                        : plan == null ? "Восстановить Premium" : "Оплатить Premium";
                String message = purchase
                        ? "Отсканируйте QR камерой телефона. Откроется ваша покупка с кодом лицензии и ссылкой на чек."
                        : "Отсканируйте QR камерой телефона. После подтверждения доступ появится автоматически.";
                // With a plan the amount is shown under the QR and the status waits for payment
                String amountLine = null;
                String status = amountText;
                if (plan != null) {
                    amountLine = amountText;
                    status = "Ожидаем подтверждение оплаты";
                }
                // Bound to this request id so the close handling can tell which request it belongs
                // to.
                IntCallTask onClosed = new IntCallTask(manager, requestId, 0);
                // These checks come after the manager state was updated, so a failure here leaves
                // that state in place.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    throw new IllegalStateException("Open payment on the UI thread");
                }
                if (qr == null || qr.isRecycled()) {
                    throw new IllegalArgumentException("A valid QR bitmap is required");
                }
                MainActivity activity = manager.activity;
                DialogHelper dialogHelper = new DialogHelper(activity, title, message, false, true);
                Dialog dialog = dialogHelper.dialog;
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ImageView imageView = new ImageView(activity);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), qr);
                // Disabling filtering and dithering keeps the QR modules sharp when the bitmap is
                // scaled up to 320 scaled pixels.
                bitmapDrawable.setFilterBitmap(false);
                bitmapDrawable.setDither(false);
                imageView.setImageDrawable(bitmapDrawable);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setBackgroundColor(-1);
                int padding = dialogHelper.scaledPx(8.0f);
                imageView.setPadding(padding, padding, padding, padding);
                imageView.setContentDescription("QR-код покупки. Отсканируйте камерой телефона");
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dialogHelper.scaledPx(320.0f), dialogHelper.scaledPx(320.0f));
                layoutParams.gravity = 1;
                layoutParams.topMargin = dialogHelper.scaledPx(12.0f);
                LinearLayout panel = dialogHelper.panel;
                panel.addView(imageView, layoutParams);
                if (amountLine != null && !amountLine.trim().isEmpty()) {
                    TextView amountView = dialogHelper.createText(amountLine, 24, -591364, true);
                    amountView.setGravity(17);
                    dialogHelper.addWithTopMargin(panel, amountView, -2, 10);
                }
                // Starts empty; DialogState.start fills it with the status chosen above.
                TextView statusView = dialogHelper.createText("", 21, -2629143, false);
                statusView.setGravity(17);
                statusView.setMaxLines(2);
                statusView.setEllipsize(TextUtils.TruncateAt.END);
                // A polite live region lets screen readers announce later status changes without a
                // focus move.
                statusView.setAccessibilityLiveRegion(1);
                dialogHelper.addWithTopMargin(panel, statusView, dialogHelper.scaledPx(50.0f), 10);
                // Dismissing the dialog and pressing Close both go through this same state object,
                // so both exits share one close path.
                DialogState busyDialog = new DialogState(dialogHelper, statusView, onClosed);
                busyDialog.start(status);
                dialog.setOnDismissListener(new DismissHandler(busyDialog, 1));
                View closeButton = dialogHelper.createButton("Закрыть", true);
                closeButton.setOnClickListener(new ClickAction(busyDialog, 1));
                dialogHelper.addWithTopMargin(panel, closeButton, -2, 12);
                dialogHelper.showWithFocus(closeButton);
                // Published only after the dialog is shown, so other code sees the request as
                // active only once it is visible.
                manager.activeRequest = busyDialog;
                if (!purchase) {
                    // The timeout task is scheduled only for payment and restore flows, since
                    // purchase lookups have no confirmation to wait for.
                    manager.mainHandler.postDelayed(manager.timeoutTask, 4000L);
                }
                return;
            }
            case 1: {
                String promoCode = (String) this.extra;
                MultiActionRunnable onDone = (MultiActionRunnable) this.callback;
                int requestId = this.versionCode;
                PremiumManager manager = (PremiumManager) this.target;
                Handler handler = manager.mainHandler;
                String mode = this.text;
                boolean purchase = this.purchase;
                String plan = this.plan;
                String revision = this.revision;
                try {
                    JSONObject request = new JSONObject();
                    // Restore requests carry the catalog version even without a plan.
                    if ("restore_link".equals(mode)) {
                        request.put("catalog_version", 3);
                    }
                    if (plan != null) {
                        request.put("plan", plan);
                        request.put("catalog_version", 3);
                        request.put("catalog_revision", revision);
                        // An empty promo code is left out of the request entirely.
                        if (!promoCode.isEmpty()) {
                            request.put("promo", promoCode);
                        }
                    }
                    JSONObject response;
                    // A purchase lookup without a device key skips the network call and is treated
                    // as a "none" response.
                    if (!purchase || ColorUtils.getOrCreateDeviceKey(false) != null) {
                        response = manager.store.signedPost(mode, request, !purchase);
                    } else {
                        response = new JSONObject().put("status", "none");
                    }
                    // "none" for a purchase lookup is passed to PurchaseCheckTask with code 0
                    // rather than treated as an error.
                    if (purchase && "none".equals(response.getString("status"))) {
                        handler.post(new PurchaseCheckTask(manager, onDone, requestId, 0));
                        return;
                    }
                    // Any status other than "pending" throws into the catch below, which reports
                    // failure with code 1.
                    if (!"pending".equals(response.getString("status"))) {
                        throw new IOException();
                    }
                    String url = response.getString("url");
                    DrawUtils.validatePaymentLink(url);
                    DrawUtils.validatePaymentLink(url);
                    // 47 is the character '/', so for a URL ending in /abc only "abc" is hashed
                    // and stored as the pending link.
                    String linkHash = DrawUtils.sha256Hex(url.substring(url.lastIndexOf(47) + 1).getBytes(StandardCharsets.US_ASCII));
                    Bitmap qr = PremiumManager.encodeQrBitmap(url);
                    // The amount arrives in minor units; for example 19900 is divided by 100 and
                    // formatted as "199.00" with Locale.ROOT so the decimal point never becomes a
                    // comma.
                    String amountText = purchase
                            ? "Код лицензии и чек — на странице заказа"
                            : plan == null
                            ? "Код лицензии вводится на телефоне"
                            : "К оплате: " + String.format(Locale.ROOT, "%.2f", Double.valueOf(((double) response.getLong("amount")) / 100.0d)) + " ₽";
                    // The dialog must be built on the UI thread, so the result is handed to the
                    // main handler as a kind 0 task.
                    handler.post(new PaymentUpdateTask(manager, onDone, requestId, qr, linkHash, purchase, plan, amountText));
                    return;
                } catch (Exception e) {
                    // Any failure is reported as an error below
                }
                handler.post(new PurchaseCheckTask(manager, onDone, requestId, 1));
                return;
            }
            default: {
                UpdateChecker updater = (UpdateChecker) this.target;
                // Cleared first so a later check can start whatever this result leads to.
                updater.checkRunning = false;
                if (!updater.isVisible()) {
                    // If the screen is not visible, the result is dropped and the next check time
                    // is reset to zero.
                    updater.nextCheckTime = 0L;
                    return;
                }
                FileMeta meta = (FileMeta) this.callback;
                Activity activity = updater.activity;
                if (meta != null) {
                    long currentTime = System.currentTimeMillis() / 1000L;
                    // The result proceeds only with a valid license and a current time inside
                    // [meta.size − 300, meta.modifiedTime); for example size 1000 and modifiedTime
                    // 2000 accept seconds 700 through 1999.
                    if (!HomeUtils.hasValidLicense(activity) || currentTime < meta.size - 300L || currentTime >= meta.modifiedTime) {
                        return;
                    }
                }
                PendingUpdate pendingUpdate = PendingUpdate.loadPending(activity);
                int latestVersion = this.versionCode;
                boolean manual = this.purchase;
                // A downloaded update at the same or a newer version suppresses this offer.
                if (pendingUpdate == null || latestVersion > pendingUpdate.version) {
                    PackageInfo currentInfo = (PackageInfo) this.extra;
                    // Only manual checks report that the installed version is already the latest;
                    // automatic ones stay silent.
                    if (latestVersion <= currentInfo.versionCode) {
                        if (manual) {
                            updater.showToast("Установлена последняя версия");
                        }
                    } else if (manual || updater.retryCount != latestVersion) {
                        updater.retryCount = latestVersion;
                        // installPending stops a second dialog from opening while one is already
                        // showing.
                        if (!updater.installPending) {
                            updater.installPending = true;
                            String releaseNotes = this.text;
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                    .setTitle("Доступно обновление tvOS HOME")
                                    .setMessage(releaseNotes.isEmpty()
                                            ? "Скачать новую версию и открыть установщик телевизора?"
                                            : "Что нового\n" + releaseNotes + "\n\nСкачать обновление?")
                                    .setNegativeButton("Позже", null);
                            String apkSha256 = this.plan;
                            String apkUrl = this.revision;
                            Dialog dialog = builder.setPositiveButton("Обновить",
                                    new UpdateDownloadClickListener(updater, currentInfo, latestVersion, apkSha256, apkUrl, meta)).create();
                            // The dismiss listener is attached to the created dialog so that any
                            // way of closing it is handled by the updater.
                            dialog.setOnDismissListener(new DialogDismissListener2(updater, 1));
                            ModalBackdrop.showAlert(dialog);
                        }
                    }
                }
                return;
            }
        }
    }
}
