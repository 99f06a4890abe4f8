/*
 * Runnable that finishes a purchase-related request on the PremiumManager in one of two ways
 * chosen by mode. Both modes clear linkInProgress and run the supplied action unconditionally, and
 * only then, if the request id is still current, show an acknowledge dialog. Mode 0 shows one
 * fixed title and message written as Unicode escapes; any other mode shows the failed-link
 * message.
 */
package app.home;

public final class PurchaseCheckTask implements Runnable {
    public final Runnable action;
    public final int id;
    public final PremiumManager owner;
    public final int mode;

    public PurchaseCheckTask(PremiumManager owner, MultiActionRunnable action, int id, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.action = action;
        this.id = id;
    }

    @Override
    public final void run() {
        PremiumManager premiumManager;
        switch(this.mode) {
            default : {
                premiumManager = this.owner;
                // Cleared before the staleness check, so a superseded request still releases the
                // in-progress flag.
                premiumManager.linkInProgress = false;
                // The action always runs, even for a stale request; only the dialog depends on the
                // id.
                this.action.run();
                // A newer request makes this one stale, and no dialog is shown for it.
                if (premiumManager.isRequestCurrent(this.id)) {
                    DialogHelper.showAcknowledge(premiumManager.activity, "Не удалось подготовить ссылку", "Проверьте интернет и промокод, затем повторите попытку. Оплата не подтверждена.");
                }
                return;
            }
        case 0:
            premiumManager = this.owner;
            premiumManager.linkInProgress = false;
            this.action.run();
            if (premiumManager.isRequestCurrent(this.id)) {
                DialogHelper.showAcknowledge(
                        premiumManager.activity,
                        "\u041c\u043e\u044f \u043f\u043e\u043a\u0443\u043f\u043a\u0430 \u0438 \u0447\u0435\u043a",
                        "\u041d\u0430 \u044d\u0442\u043e\u043c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442 \u043e\u043f\u043b\u0430\u0447\u0435\u043d\u043d\u044b\u0445 \u043f\u043e\u043a\u0443\u043f\u043e\u043a. \u0415\u0441\u043b\u0438 \u043f\u043e\u043a\u0443\u043f\u0430\u043b\u0438 \u043d\u0430 \u0434\u0440\u0443\u0433\u043e\u043c \u0442\u0435\u043b\u0435\u0432\u0438\u0437\u043e\u0440\u0435, \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u00ab\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u043e\u043a\u0443\u043f\u043a\u0443\u00bb.");
            }
            return;
        }

    }
}
