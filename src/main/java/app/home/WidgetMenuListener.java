/*
 * Applies a choice from a widget's menu, guarded against stale menus. The action runs only if the
 * activity is alive, the active profile still equals accountId and the stored widgets string still
 * equals widgetsKey, all captured when the menu was built. Actions below 2 place the widget, 2
 * passes the widget index to the panel's onMenuAction, and 3 opens an appearance list handled by
 * WidgetSettingTask. Any higher value removes the widget and commits the new list through
 * applyWidgets.
 */
package app.home;

import java.util.ArrayList;
import java.util.List;

public final class WidgetMenuListener implements IndexCallback {
    public final WidgetHost panel;
    public final String accountId;
    public final String widgetsKey;
    public final WidgetSpec widget;
    public final int index;

    public WidgetMenuListener(WidgetHost panel, String accountId, String widgetsKey, WidgetSpec widget, int index) {
        this.panel = panel;
        this.accountId = accountId;
        this.widgetsKey = widgetsKey;
        this.widget = widget;
        this.index = index;
    }
    @Override
    public final void onIndexSelected(int action) {
        if (this.panel.isActivityAlive()) {
            com.google.zxing.qrcode.encoder.ProfileStore widgetStore = this.panel.widgetStore;
            // Reloads the store before reading activeProfile so the check sees the latest saved
            // value.
            widgetStore.load();
            String activeProfileId = ((HomeConfig) widgetStore.data).activeProfile;
            if (this.accountId.equals(activeProfileId)) {
                String currentKey = this.panel.prefs.getString("widgets", "");
                if (this.widgetsKey.equals(currentKey)) {
                    WidgetSpec widget = this.widget;
                    // Actions 0 and 1, and any negative value, place the widget: 0 uses mode 1 and
                    // the others mode 2, so action 1 gives mode 2.
                    int mode = 2;
                    if (action < 2) {
                        this.panel.addingNew = false;
                        if (action == 0) {
                            mode = 1;
                        }
                        this.panel.placeWidget(widget, mode);
                        return;
                    }
                    int targetId = this.index;
                    if (action == 2) {
                        this.panel.onMenuAction(targetId);
                        return;
                    }
                    if (action == 3) {
                        String expectedProfile = this.panel.profileKey;
                        String expectedWidgets = this.panel.widgetsData;
                        // The two items show the current opacity and colour mode. The setting task
                        // captures profileKey and widgetsData so it can detect a change before
                        // saving.
                        String[] modeItems = {"Непрозрачность · " + this.widget.opacity + "%", this.widget.mode == 1 ? "Цвет · по обоям" : "Цвет · нейтральный"};
                        DialogHelper.showList(this.panel.activity, "Оформление виджета", "Сохраняется отдельно для этого виджета в текущем профиле", modeItems, -1, new WidgetSettingTask(this.panel, expectedProfile, expectedWidgets, widget, 0));
                        return;
                    }
                    // Any action above 3 removes every entry whose id matches targetId. Only after
                    // applyWidgets accepts the list is focus reset to -1 and onChange run.
                    HomeModel widgetList = this.panel.widgetList;
                    // Works on a copy, so the current model's list is untouched if applyWidgets
                    // rejects the change.
                    ArrayList<WidgetSpec> updated = new ArrayList<>((List) widgetList.state);
                    updated.removeIf(new IdPredicate(targetId));
                    if (this.panel.applyWidgets(new HomeModel(updated))) {
                        this.panel.focusedWidgetId = -1;
                        this.panel.onChange.run();
                    }
                }
            }
        }
    }
}
