/*
 * Runs one of two follow-up steps for PremiumManager. Kind 0 continues a pending payment check.
 * Any other kind tries to restore the license off the main thread and posts the outcome back
 * through the manager's handler.
 */
package app.home;

import android.content.Context;
import android.os.SystemClock;

public final class DeferredTask3 implements Runnable {
    public final int kind;
    public final PremiumManager owner;

    public DeferredTask3(PremiumManager premiumManager, int i) {
        this.kind = i;
        this.owner = premiumManager;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PremiumManager manager = this.owner;
                // The request id is read once, so the staleness check and the BackgroundTask3 use
                // the same id; a superseded or missing request makes the run a no-op.
                int requestId = manager.requestId;
                if (!manager.isRequestCurrent(requestId) || manager.activeRequest == null) {
                    return;
                }
                // Work starts only for a live, requested, not dismissed request with no link fetch
                // running. linkInProgress is set before submitting, so a repeated run does not
                // start a second fetch.
                if ((!manager.activeRequest.dismissed && manager.requested)
                        && !manager.linkInProgress) {
                    // Once the elapsed clock passes lastAttemptTime, the user is shown a
                    // paused-check status instead of another network attempt.
                    if (SystemClock.elapsedRealtime() > manager.lastAttemptTime) {
                        manager.activeRequest.setStatus("Проверка приостановлена. Если оплатили — закройте окно и откройте Premium снова.");
                        return;
                    }
                    manager.linkInProgress = true;
                    String link = manager.pendingLink;
                    manager.executor.execute(new BackgroundTask3(manager, link, requestId, 0));
                    return;
                }
                return;
            default:
                PremiumManager manager2 = this.owner;
                HomeModel model = manager2.store;
                boolean restored = false;
                try {
                    // restored becomes true only if a device key exists and both calls return
                    // without throwing; any Exception leaves it false. The result is posted to the
                    // main handler in every case.
                    if (ColorUtils.getOrCreateDeviceKey(false) != null) {
                        HomeUtils.loadIssuerKey((Context) model.context);
                        model.refreshLicense(null);
                        restored = true;
                    }
                } catch (Exception unused) {
                }
                manager2.mainHandler.post(new LicenseResultAction(manager2, restored, 0));
        }
    }
}
