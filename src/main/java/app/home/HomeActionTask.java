/*
 * Performs one of several HomeView actions, chosen by a code fixed at construction. The actions
 * are redrawing, cycling the clock setting under the settings cursor, reloading preferences,
 * opening the app-management dialog, hiding home help, or emptying the dock. Each clock setting
 * steps with modulo, so repeated runs walk through a fixed range and wrap back to 0.
 */
package app.home;

import java.util.Collections;

/** Performs one home-screen UI action on its target view. */
public final class HomeActionTask implements Runnable {
    public final HomeView view;
    public final int action;

    public HomeActionTask(HomeView view, int action) {
        this.action = action;
        this.view = view;
    }

    @Override
    public final void run() {
        HomeView targetView = this.view;
        switch (this.action) {
            case 0 -> targetView.invalidate();
            case 1 -> {
                switch (targetView.state.cursor) {
                    case 0 -> {
                        // There are six fonts: font 5 wraps to 0.
                        targetView.state.clockFont = (targetView.state.clockFont + 1) % 6;
                    }
                    case 1 -> {
                        // Premium allows sizes 0 to 6, otherwise 0 to 4. For example, size 4
                        // without premium becomes (4+1)%5 = 0. A size of 6 left over after premium
                        // is lost steps to 7%5 = 2.
                        targetView.state.clockSize = (targetView.state.clockSize + 1) % (targetView.state.premium ? 7 : 5);
                    }
                    case 2 -> {
                        targetView.state.clockColor = (targetView.state.clockColor + 1) % 9;
                    }
                    case 3 -> {
                        // A new position clears the manual offsets so the clock starts from the
                        // new anchor.
                        targetView.state.clockPosition = (targetView.state.clockPosition + 1) % 4;
                        targetView.state.clockOffsetX = 0;
                        targetView.state.clockOffsetY = 0;
                    }
                    case 4 -> {
                        targetView.state.clockWeight = (targetView.state.clockWeight + 1) % 3;
                    }
                    case 5 -> {
                        // Layout 2 exists only with premium, and it is the only layout where
                        // cursor 6 changes depth.
                        targetView.state.clockLayout = (targetView.state.clockLayout + 1) % (targetView.state.premium ? 3 : 2);
                    }
                    case 6 -> {
                        // The style cycles only while clockLayout is 2; otherwise this does nothing.
                        if (targetView.state.clockLayout == 2) targetView.state.clockDepth = (targetView.state.clockDepth + 1) % 3;
                    }
                    case 8 -> {
                        targetView.state.clockVisible = !targetView.state.clockVisible;
                    }
                    // Cursor 7 and any unlisted cursor value change nothing.
                    default -> {
                    }
                }
            }
            // Actions 2 and 3 behave the same: reload stored settings, then redraw.
            case 2 -> {
                targetView.loadPreferences();
                targetView.invalidate();
            }
            case 3 -> {
                targetView.loadPreferences();
                targetView.invalidate();
            }
            case 4 -> {
                CleanupController cleanup = new CleanupController(targetView.activity);
                // The choice among cancel, check status and continue goes to a DispatchListener
                // with code 10, built around a fresh CleanupController.
                DialogHelper.showList(
                        targetView.activity, "Управление приложениями",
                        "Для подключения на этом ТВ включите отладку по USB в настройках разработчика. "
                                + "Если ТВ запросит разрешение, подтвердите его пультом. "
                                + "После работы отключите отладку.",
                        new String[] { "Отмена", "Проверить состояние", "Продолжить" }, -1, new DispatchListener(cleanup, 10));
            }
            case 5 -> HomeView.invalidateIfAlive(targetView);
            case 6 -> {
                // apply writes the flag to the "MainActivity" preferences asynchronously. The
                // state copy is set directly so the change shows without reloading.
                targetView.activity.getSharedPreferences("MainActivity", android.content.Context.MODE_PRIVATE)
                        .edit().putBoolean("hideHomeHelp", true).apply();
                targetView.state.hideHomeHelp = true;
                targetView.state.menuActive = false;
                targetView.invalidate();
            }
            // Any action code outside 0 to 6 empties the dock.
            default -> {
                targetView.setDock(Collections.emptyList(), true);
            }
        }
    }
}
