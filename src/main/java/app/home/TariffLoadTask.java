/*
 * Starts loading tariffs into an open dialog. It puts the status view into a disabled loading
 * state, then bundles every view with the shared button array, tariff list and selection array
 * into a TariffListRenderer. That renderer goes to the availability check of the tariff source.
 * The arrays and list are passed by reference, so the renderer works on the same objects the
 * dialog holds. Because run touches views, it must execute on the UI thread.
 */
package app.home;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class TariffLoadTask implements Runnable {
    public final TextView statusView;
    public final PremiumEventSource tariffApi;
    public final DialogHelper host;
    public final Activity activity;
    public final TextView priceView;
    public final TariffCatalog[] tariffButtons;
    public final ArrayList tariffList;
    public final LinearLayout container;
    public final int[] selectedIndices;
    public final Runnable onLoaded;
    public final TextView hintView;

    public TariffLoadTask(TextView statusView, PremiumEventSource tariffApi, DialogHelper host, Activity activity, TextView priceView, TariffCatalog[] tariffButtons, ArrayList tariffList, LinearLayout container, int[] selectedIndices, TariffRenderer tariffRenderer, TextView hintView) {
        this.statusView = statusView;
        this.tariffApi = tariffApi;
        this.host = host;
        this.activity = activity;
        this.priceView = priceView;
        this.tariffButtons = tariffButtons;
        this.tariffList = tariffList;
        this.container = container;
        this.selectedIndices = selectedIndices;
        this.onLoaded = tariffRenderer;
        this.hintView = hintView;
    }

    @Override
    public final void run() {
        // Disabled while loading so it cannot be used before tariffs arrive.
        this.statusView.setEnabled(false);
        this.statusView.setText("Загружаем тарифы…");
        TariffCatalog[] buttonRefs = this.tariffButtons;
        ArrayList tariffs = this.tariffList;
        LinearLayout container = this.container;
        int[] selectedIndex = this.selectedIndices;
        // The cast holds because the constructor only accepts a TariffRenderer for this field.
        TariffRenderer tariffRenderer = (TariffRenderer) this.onLoaded;
        TextView hintView2 = this.hintView;
        // The renderer receives the status view too, and it is the object checkAvailability calls
        // back with its answer.
        TariffListRenderer renderer = new TariffListRenderer(this.host, this.activity, this.priceView, this.statusView, buttonRefs, tariffs, container, selectedIndex, tariffRenderer, hintView2);
        ((Lifecycle) this.tariffApi.status).checkAvailability(renderer);
    }
}
