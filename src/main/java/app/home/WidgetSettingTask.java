/*
 * Handles picks from the widget appearance dialogs. Mode 0 answers the first menu by opening
 * either an opacity list or a colour list, each answered by a new instance in mode 1 or 2 that
 * carries the same host, key, name and spec. Every branch first needs a live activity, then
 * reloads the widget store and gives up when the active profile or the stored "widgets" value no
 * longer matches the captured key and name. Modes 1 and 2 rebuild the spec with one field changed,
 * and onChange runs only when applyWidgets returns true.
 */
package app.home;

public final class WidgetSettingTask implements IndexCallback {
    public final WidgetSpec state;
    /**
     * 0 opens a sub-chooser, 1 sets opacity and any other value sets the colour mode.
     */
    public final int mode;
    public final WidgetHost host;
    public final String key;
    /**
     * Compared with the "widgets" preference before each change.
     */
    public final String widgetName;

    public WidgetSettingTask(WidgetHost host, String key, String widgetName, WidgetSpec state, int mode) {
        this.mode = mode;
        this.host = host;
        this.key = key;
        this.widgetName = widgetName;
        this.state = state;
    }

    @Override
    public final void onIndexSelected(int index) {
        String key = this.key;
        WidgetSpec state = this.state;
        String name = this.widgetName;
        WidgetHost host = this.host;
        // 0: opens the opacity or colour chooser, 1: applies the chosen opacity, otherwise applies the chosen colour mode
        switch (this.mode) {
            case 0:
                if (!host.isActivityAlive()) return;
                host.widgetStore.load();
                if (!key.equals(((HomeConfig) host.widgetStore.data).activeProfile)) return;
                if (!name.equals(host.prefs.getString("widgets", ""))) return;
                WidgetSpec spec = this.state;
                // Index 0 leads to the opacity list, and any other index opens the colour list.
                if (index == 0) {
                    String[] values = {"0% · без фона", "2%", "4%", "6%", "8%", "10%", "20%", "40%", "60%", "80%", "100%"};
                    int current = spec.opacity;
                    int idx = -1;
                    for (int i = 0; i < 11; i++) {
                        // Preselects the entry whose percent equals the current opacity; for
                        // example, 40 gives idx 7, while a value missing from the table leaves -1.
                        if (new int[]{0, 2, 4, 6, 8, 10, 20, 40, 60, 80, 100}[i] == current) {
                            idx = i;
                            break;
                        }
                    }
                    WidgetSettingTask callback = new WidgetSettingTask(host, key, name, spec, 1);
                    DialogHelper.showList(host.activity, "Непрозрачность",
                            "0% — фон отсутствует; 2% — едва заметен. Текст и значки остаются видимыми.",
                            values, idx, callback);
                    return;
                }
                String[] values = {"Нейтральный", "По обоям"};
                // The stored mode is used directly as the preselected list position.
                int idx = spec.mode;
                WidgetSettingTask callback = new WidgetSettingTask(host, key, name, spec, 2);
                DialogHelper.showList(host.activity, "Цвет виджета",
                        "Оттенок по обоям меняется вместе с фоновым изображением",
                        values, idx, callback);
                return;
            case 1:
                if (host.isActivityAlive()) {
                    host.widgetStore.load();
                    if (!key.equals(((HomeConfig) host.widgetStore.data).activeProfile)) return;
                    if (!name.equals(host.prefs.getString("widgets", ""))) return;
                    HomeModel model = host.widgetList;
                    // Maps the picked row through the same table as the labels, so index 6 gives
                    // 20; the index must lie between 0 and 10.
                    int opacity = new int[]{0, 2, 4, 6, 8, 10, 20, 40, 60, 80, 100}[index];
                    int mode = state.mode;
                    String extra = state.extra;
                    OwnWidget widget = state.widget;
                    String target = state.target;
                    // Only opacity changes; widget, target, extra and mode are copied from the
                    // captured spec.
                    if (host.applyWidgets(model.replaceWidget(new WidgetSpec(widget, target, extra, opacity, mode)))) {
                        host.onChange.run();
                    }
                }
                return;
            default:
                if (host.isActivityAlive()) {
                    host.widgetStore.load();
                    if (!key.equals(((HomeConfig) host.widgetStore.data).activeProfile)) return;
                    if (!name.equals(host.prefs.getString("widgets", ""))) return;
                    HomeModel model = host.widgetList;
                    int opacity = state.opacity;
                    String extra = state.extra;
                    OwnWidget widget = state.widget;
                    String target = state.target;
                    // Here the picked index becomes the new mode and the old opacity is kept.
                    if (host.applyWidgets(model.replaceWidget(new WidgetSpec(widget, target, extra, opacity, index)))) {
                        host.onChange.run();
                    }
                }
                return;
        }
    }
}
