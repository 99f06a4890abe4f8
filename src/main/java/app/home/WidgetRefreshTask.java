/*
 * Runs one of two delayed widget-panel checks: mode 0 turns a held key into a long press that
 * opens the focused widget's menu, and any other mode warns with a toast that some widgets are
 * hidden.
 */
package app.home;

import android.widget.Toast;

public final class WidgetRefreshTask implements Runnable {
    public final int mode;
    public final WidgetHost host;

    public WidgetRefreshTask(WidgetHost host, int index) {
        this.mode = index;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                WidgetHost widgetPanel = this.host;
                // Fires only while the key is still down, once per press, when the panel is
                // interactive and not in config mode, nothing is being moved and a widget has
                // focus.
                if (widgetPanel.keyDown && !widgetPanel.longPressFired && widgetPanel.isInteractive() && !widgetPanel.configState.enabled && widgetPanel.moveState == null && widgetPanel.focusedWidgetId >= 0) {
                    // Set before opening the menu so a repeated post of this task cannot open it
                    // twice.
                    widgetPanel.longPressFired = true;
                    widgetPanel.openWidgetMenu(widgetPanel.focusedWidgetId);
                }
                break;
            default:
                WidgetHost widgetHost = this.host;
                // The toast is skipped when the panel is no longer interactive.
                if (widgetHost.isInteractive()) {
                    Toast.makeText(widgetHost.activity, "Часть виджетов скрыта: место занято часами. Измените расположение в настройках «Виджеты».", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    return;
                }
        }
    }
}
