package app.home;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Puts the status view into a loading state, then starts the tariff request. TariffListRenderer
 * handles the reply with the same views, the shared tariff list and the selection array.
 */
public final class TariffLoadTask implements Runnable {
    public final TextView statusView;
    public final AdbRequest tariffApi;
    public final DialogHelper host;
    public final Activity activity;
    public final TextView priceView;
    public final ItemGroup[] tariffButtons;
    public final ArrayList tariffList;
    public final LinearLayout container;
    public final int[] selectedIndices;
    public final Runnable onLoaded;
    public final TextView hintView;

    public TariffLoadTask(TextView statusView, AdbRequest tariffApi, DialogHelper host, Activity activity, TextView priceView, ItemGroup[] tariffButtons, ArrayList tariffList, LinearLayout container, int[] selectedIndices, TariffRenderTask tariffRenderer, TextView hintView) {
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
        this.statusView.setEnabled(false);
        this.statusView.setText("Загружаем тарифы…");
        ItemGroup[] buttonRefs = this.tariffButtons;
        ArrayList tariffs = this.tariffList;
        LinearLayout container = this.container;
        int[] selectedIndex = this.selectedIndices;
        // The cast holds because the constructor only accepts a TariffRenderTask for this field.
        TariffRenderTask tariffRenderer = (TariffRenderTask) this.onLoaded;
        TextView hintView2 = this.hintView;
        TariffListRenderer renderer = new TariffListRenderer(this.host, this.activity, this.priceView, this.statusView, buttonRefs, tariffs, container, selectedIndex, tariffRenderer, hintView2);
        ((ApiClient) this.tariffApi.client).enqueue(renderer);
    }
}
