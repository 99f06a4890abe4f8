/*
 * Fills each plan TextView with the tariff's period, price and device count, marks the selected
 * plan, and then sets the action button's enabled state and label. tariffs and selectedIndex are
 * one-element arrays, so each run reads whatever the caller last stored in them.
 */
package app.home;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public final class TariffRenderer implements Runnable {
    public final ArrayList plans;
    public final TariffCatalog[] tariffs;
    public final int[] selectedIndex;
    public final TextView button;
    public final PremiumEventSource premium;

    public TariffRenderer(ArrayList plans, TariffCatalog[] tariffs, int[] selectedIndex, TextView button,
            PremiumEventSource premium) {
        this.plans = plans;
        this.tariffs = tariffs;
        this.selectedIndex = selectedIndex;
        this.button = button;
        this.premium = premium;
    }

    @Override
    public final void run() {
        // Plan views and tariffs are paired by index, so tariffs[0] must be non-null and hold at
        // least as many tariffs as there are plan views.
        for (int index = 0; index < this.plans.size(); index++) {
            Tariff tariff = (Tariff) this.tariffs[0].tariffs.get(index);
            StringBuilder builder = new StringBuilder();
            int months = tariff.limit;
            // limit counts months: 0 means unlimited, and 1, 6 and 12 have their own wording. Any
            // other value is written as a count, for example 3 gives "На 3 мес.".
            StringBuilder periodPart = builder.append(
                            months == 0
                                    ? "Бессрочно"
                                    : months == 1
                                            ? "На месяц"
                                            : months == 6
                                                    ? "На 6 месяцев"
                                                    : months == 12
                                                            ? "На год"
                                                            : "На " + months + " мес.")
                    .append(" · ");
            long price = tariff.price;
            // Prices are in hundredths: 49900 gives "499 ₽", and 49950 gives "499.50 ₽", with
            // Locale.ROOT keeping the dot.
            StringBuilder pricePart = periodPart
                    .append(
                            price % 100 == 0
                                    ? (price / 100) + " ₽"
                                    : String.format(Locale.ROOT, "%.2f ₽", price / 100.0))
                    .append("\n");
            StringBuilder countBuilder = new StringBuilder();
            // Examples for the rule below: 1 and 21 use the first form; 2, 3, 4 and 22 use the
            // second; 5, 11, 12 and 14 use the third.
            int devices = tariff.level;
            // Склонение слова «телевизор» по числу.
            String text =
                    pricePart.append(
                                    countBuilder.append(devices)
                                            .append(" ")
                                            .append(
                                                    devices % 10 == 1 && devices % 100 != 11
                                                            ? "телевизор"
                                                            : devices % 10 >= 2
                                                                            && devices % 10 <= 4
                                                                            && (devices % 100 < 12
                                                                                    || devices % 100 > 14)
                                                                    ? "телевизора"
                                                                    : "телевизоров")
                                            .toString())
                            .toString();
            ((TextView) this.plans.get(index))
                    .setText(text + (this.selectedIndex[0] == index ? "   ✓" : ""));
            ((TextView) this.plans.get(index))
                    .setContentDescription(
                            text.replace('\n', '.')
                                    + (this.selectedIndex[0] == index
                                            ? ". Выбран тариф"
                                            : ""));
        }
        TariffCatalog catalog = this.tariffs[0];
        // selectedIndex[0] must be a valid index into the catalog, and the button stays disabled
        // unless the catalog still offers the selected tariff by name.
        boolean valid =
                catalog != null
                        && !this.plans.isEmpty()
                        && catalog.hasTariff(
                                ((Tariff) catalog.tariffs.get(this.selectedIndex[0])).name);
        this.button.setEnabled(valid);
        String label;
        // A missing catalog, a valid selection and an invalid one each get their own label. A
        // RuntimeException while reading premium status counts as not active.
        if (this.tariffs[0] == null) {
            label = "Тарифы недоступны";
        } else if (valid) {
            boolean active = false;
            try {
                active = ((Lifecycle) this.premium.status).isPremiumActive();
            } catch (RuntimeException ignored) {
            }
            label = active ? "Продлить или изменить тариф" : "Перейти к оплате";
        } else {
            label = "Продажи временно приостановлены";
        }
        this.button.setText(label);
    }
}
