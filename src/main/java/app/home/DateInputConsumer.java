/*
 * Applies a typed date to one widget entry, but only while the active profile and the stored
 * widgets string still equal the values captured when the consumer was made; otherwise the input
 * is dropped silently. A valid date replaces the entry through the widget list and runs onChange
 * when applyWidgets accepts it.
 */
package app.home;

import java.util.function.Consumer;

import com.google.zxing.qrcode.encoder.ProfileStore;

public final class DateInputConsumer implements Consumer<String> {
    public final WidgetHost screen;
    public final String expectedChannel;
    public final String expectedWidgets;
    public final WidgetSpec entry;
    public final String key;

    public DateInputConsumer(WidgetHost screen, String expectedChannel, String expectedWidgets, WidgetSpec entry, String key) {
        this.screen = screen;
        this.expectedChannel = expectedChannel;
        this.expectedWidgets = expectedWidgets;
        this.entry = entry;
        this.key = key;
    }

    @Override
    public void accept(String v) {
        WidgetSpec entry = this.entry;
        String key = this.key;
        WidgetHost screen = this.screen;
        if (!screen.isActivityAlive()) return;
        ProfileStore store = screen.widgetStore;
        // Reloaded so that a profile switch made while the prompt was open is seen.
        store.load();
        String profile = ((HomeConfig) store.data).activeProfile;
        if (!expectedChannel.equals(profile)) return;
        String widgets = screen.prefs.getString("widgets", "");
        if (!expectedWidgets.equals(widgets)) return;
        try {
            // Throws on a malformed date before anything is saved
            HomeModel.parseDate(v);
            HomeModel widgetStore = screen.widgetList;
            if (screen.applyWidgets(widgetStore.replaceWidget(
                    new WidgetSpec(entry.widget, key, v, entry.opacity, entry.mode)))) {
                screen.onChange.run();
            }
        } catch (RuntimeException ignored) {
            screen.showError("Проверьте дату: ГГГГ-ММ-ДД, год от 2000 до 2200");
        }
    }
}
