package app.home;

import ru.evrozo.home.PremiumUi;

/** Placeholder purchase backend: premium is never reported as purchased. */
public final class PremiumPurchaseStub implements Lifecycle {
    @Override
    public void startPurchase() {
    }

    @Override
    public void restorePurchase() {
    }

    @Override
    public boolean isPremiumActive() {
        // Always false, whatever startPurchase or activatePromo have received.
        return false;
    }

    @Override
    public void activatePromo(String message) {
    }

    @Override
    public String getStatusText() {
        // Which of the two messages is returned depends only on PremiumUi.enabled().
        if (!PremiumUi.enabled()) return "Эта функция сейчас недоступна.";
        return "Покупка пока недоступна. Доступ Premium не подтверждён.";
    }

    @Override
    public void checkAvailability(TariffListRenderer renderer) {
        // No tariffs are offered without a purchase backend.
        renderer.showTariffs(null);
    }

    @Override
    public void redeemCode(String plan, String catalogRevision) {
    }
}
