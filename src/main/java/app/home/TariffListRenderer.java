/*
 * Rebuilds a dialog's tariff buttons from a loaded catalog. showTariffs does nothing unless the
 * dialog is showing. It stores the catalog in the shared one-element tariffOffers array, resets
 * the shared selection slot to 0, and creates one button per tariff, each wired to a
 * FocusClickListener. It then sets the title and retry button for the failed, empty or loaded
 * state, runs targetOffset, and restores focus if needed.
 */
package app.home;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class TariffListRenderer {
    public final DialogHelper dialogHelper;
    public final Activity activity;
    public final TextView titleView;
    public final TextView retryButton;
    public final TariffCatalog[] tariffOffers;
    public final ArrayList<TextView> buttonViews;
    public final LinearLayout buttonsContainer;
    /**
     * One-element holder passed to every FocusClickListener, so the listeners and this renderer
     * share the same slot.
     */
    public final int[] selectedTariffIndex;
    public final Runnable targetOffset;
    public final TextView targetText;

    public TariffListRenderer(DialogHelper dialogHelper, Activity activity, TextView titleView, TextView retryButton,
                              TariffCatalog[] tariffOffers, ArrayList<TextView> buttonViews, LinearLayout buttonsContainer,
                              int[] selectedTariffIndex, TariffRenderer targetOffset, TextView targetText) {
        this.dialogHelper = dialogHelper;
        this.activity = activity;
        this.titleView = titleView;
        this.retryButton = retryButton;
        this.tariffOffers = tariffOffers;
        this.buttonViews = buttonViews;
        this.buttonsContainer = buttonsContainer;
        this.selectedTariffIndex = selectedTariffIndex;
        this.targetOffset = targetOffset;
        this.targetText = targetText;
    }

    public void showTariffs(TariffCatalog offers) {
                DialogHelper helper = dialogHelper;
                if (!helper.dialog.isShowing()) return;
                View focused = activity.getCurrentFocus();
                // Focus is moved only when it was nowhere or on the title or retry control, so a
                // focus the user placed elsewhere is left alone.
                boolean restoreFocus = focused == null || focused == titleView || focused == retryButton;
                tariffOffers[0] = offers;
                // Both the list and the container are cleared so no old buttons survive. A null
                // catalog leaves them empty.
                buttonViews.clear();
                buttonsContainer.removeAllViews();
                selectedTariffIndex[0] = 0;
                if (offers != null) {
                    for (int index = 0; index < offers.tariffs.size(); index++) {
                        TextView item = helper.createButton("", false);
                        item.setHeight(helper.scaledPx(82.0F));
                        item.setFocusableInTouchMode(true);
                        item.setOnClickListener(new FocusClickListener(selectedTariffIndex, index, targetOffset, targetText));
                        buttonViews.add(item);
                        // Every button but the first gets an 8-unit top margin.
                        helper.addWithTopMargin(buttonsContainer, item, ViewGroup.LayoutParams.WRAP_CONTENT,
                                index == 0 ? 0 : 8);
                    }
                }
                // Three states: null means loading failed, an empty list means nothing can be
                // bought, and anything else asks for a choice.
                titleView.setText(offers == null ? "Не удалось загрузить тарифы"
                        : offers.tariffs.isEmpty() ? "Покупка пока недоступна" : "Выберите тариф");
                // Retry is visible only after a failed load. It is re-enabled and relabelled on
                // every call.
                retryButton.setVisibility(offers == null ? View.VISIBLE : View.GONE);
                retryButton.setEnabled(true);
                retryButton.setText("Повторить загрузку тарифов");
                // Runs only after the new buttons exist.
                targetOffset.run();
                if (restoreFocus) {
                    // Focuses the first tariff, or retry after a failure. An empty but loaded list
                    // moves no focus.
                    if (!buttonViews.isEmpty()) buttonViews.get(0).requestFocus();
                    else if (offers == null) retryButton.requestFocus();
                }
            }
}
