/*
 * Handles the title typed for an event widget, the first of two inputs. An invalid title shows an
 * error and stops. A valid title leads to the date prompt, but only while the activity is alive
 * and the profile and widgets data still match the values captured when the prompt opened.
 * DateInputConsumer then receives the owner, key, stored widgets, item and the new title.
 */
package app.home;

import java.util.function.Consumer;

public final class WidgetTitleConsumer implements Consumer {
    public final WidgetSpec item;
    public final String key;
    public final WidgetHost owner;
    public final String storedWidgets;

    public WidgetTitleConsumer(WidgetHost owner, String key, String storedWidgets, WidgetSpec item) {
        this.owner = owner;
        this.key = key;
        this.storedWidgets = storedWidgets;
        this.item = item;
    }

    @Override
    public final void accept(Object rawEventName) {
        String title = (String)rawEventName;
        try {
            // Any RuntimeException from validation is treated as an invalid title, as the error
            // message describes.
            HomeModel.validateEventName(title);
        }
        catch(RuntimeException e) {
            this.owner.showError("Введите название до 32 символов без управляющих знаков");
            return;
        }

        // After the activity has gone, the title is dropped with no dialog or error.
        if(!this.owner.isActivityAlive()) {
            return;
        }

        com.google.zxing.qrcode.encoder.ProfileStore widgetStore = this.owner.widgetStore;
        widgetStore.load();
        String activeProfile = ((HomeConfig)widgetStore.data).activeProfile;
        // Both the active profile and the raw widgets preference must be unchanged; otherwise the
        // item may be stale and no date prompt opens.
        if(this.key.equals(activeProfile) && this.storedWidgets.equals(this.owner.prefs.getString("widgets", ""))) {
            String existing = this.item.extra;
            DateInputConsumer eventDateListener = new DateInputConsumer(this.owner, this.key, this.storedWidgets, this.item, title);
            // The limit of 10 characters fits the YYYY-MM-DD format, prefilled with the item's
            // current extra value.
            DialogHelper.showTextInput(this.owner.activity, "Дата события", "Формат: ГГГГ-ММ-ДД. Например, 2027-01-01", existing, 10, eventDateListener);
        }
    }
}
