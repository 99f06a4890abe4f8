package app.home;

import ru.evrozo.home.PremiumUi;

/** Placeholder purchase backend: premium is never reported as purchased. */
public final class PremiumPurchaseStub implements Lifecycle {
    @Override
    public void onStart() {
    }

    @Override
    public boolean isPurchased() {
        // Always false, whatever onStart or onMessage have received.
        return false;
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public String getStatusMessage() {
        // Which of the two messages is returned depends only on PremiumUi.enabled().
        if (!PremiumUi.enabled()) return "Эта функция сейчас недоступна.";
        return "Покупка пока недоступна. Доступ Premium не подтверждён.";
    }
}
