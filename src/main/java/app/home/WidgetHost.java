/*
 * Runs the widget layer of a home screen driven by a TV remote. reload reads the active profile's
 * encoded layout. onKey and the menu callbacks move focus between widgets, open the picker, and
 * move, resize or remove widgets. applyWidgets writes an edited layout back into the active
 * profile. Each placement is checked against an obstacle space from buildSpace, which holds the
 * fixed screen rectangles plus every other widget. refreshInfo and refreshTiles fill the per-kind
 * card slots in configState that the tiles display. Each user-visible change ends with
 * onChange.run() so the view redraws from the shared fields.
 */
package app.home;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class WidgetHost {
    public final Activity activity;
    public final SettingsState settings;
    public final ConfigState configState = new ConfigState();
    public final SharedPreferences prefs;
    public final SharedPreferences recentPrefs;
    public final com.google.zxing.qrcode.encoder.ProfileStore widgetStore;
    public final Runnable onChange;
    public final IntConsumer onSelect;
    public final Consumer onPick;
    /**
     * Runs when a non-premium user tries to add or save widgets; it is public and not final, so
     * the owner can replace it.
     */
    public Runnable onUnavailable = new StaticCacheTask(0);
    public MediaSessionTracker music;
    public HomeModel widgetList = new HomeModel(Collections.emptyList());
    /**
     * Active profile name and its encoded layout, as last read by reload or written by
     * applyWidgets; refreshIfChanged compares both against storage to notice outside changes.
     */
    public String profileKey = "";
    public String widgetsData = "";
    public String extraText = "";
    public boolean storageOk = true;
    /**
     * Non-null only while a widget is being moved or resized. Its version field holds the last
     * canPlace result, where 1 means the spot is free.
     */
    public WidgetEditor moveState;
    /**
     * The widget and the layout that were current when placeWidget started an edit.
     */
    public WidgetSpec lastWidget;
    public String savedKey;
    public String savedData;
    /**
     * Kind of the focused widget, which doubles as its id through findWidget(kind); -1 means focus
     * is outside the widget area.
     */
    public int focusedWidgetId = -1;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Minute index (millis / 60000) of the last refreshInfo; -1 marks the shown info as stale.
     */
    public long lastRefreshMinute = -1L;
    public String memoryUsage = "";
    public String networkStatus = "";
    /**
     * Screen area that widgets may not cover; getFixedRects skips it when null.
     */
    public WidgetRect defaultRect = new WidgetRect(104, 72, 1330, 440);
    /**
     * Posted 500 ms after the first DPAD_CENTER or ENTER press, and removed by cancelLongPress.
     */
    public final WidgetRefreshTask longPressTask = new WidgetRefreshTask(this, 0);
    public boolean keyDown;
    public boolean longPressFired;
    public boolean finished;
    public boolean addingNew;
    public int cursor;

    /**
     * Picks the Russian plural form for a day count. Example: 21 gives mod100 21 and mod10 1, so
     * the singular form; 112 has mod100 12, so it takes the 11–14 rule and the plural form; 3
     * gives the 2–4 form. Callers only pass positive counts.
     */
    public static String daysWord(long days) {
        long mod100 = days % 100;
        long mod10 = days % 10;
        if (mod100 >= 11 && mod100 <= 14) return "дней";
        return mod10 == 1 ? "день" : (mod10 >= 2 && mod10 <= 4) ? "дня" : "дней";
    }

    /**
     * Turns a canPlace code into a message: 2 is the screen edge, 4 is another widget, and any
     * other code falls through to the clock or control-button message.
     */
    public static String blockReason(int reason) {
        return reason == 2 ? "Недостаточно места у края экрана"
                : reason == 4 ? "Здесь находится другой виджет" : "Место занято часами или кнопкой управления";
    }

    /**
     * The callbacks must be usable before the constructor ends, because reload() at the end
     * decodes the layout, refreshes the slots and calls onChange.
     */
    public WidgetHost(Activity activity, SettingsState settings, ActivityTask onChange,
               RemoteKeyHandler onSelect, MainActivityConsumer onPick) {
        this.activity = activity;
        this.settings = settings;
        this.onChange = onChange;
        this.onSelect = onSelect;
        this.onPick = onPick;
        prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // Recent-app histories live in their own preference file, one comma-joined entry per
        // profile name.
        recentPrefs = activity.getSharedPreferences("widget-recents-v1", Context.MODE_PRIVATE);
        widgetStore = new com.google.zxing.qrcode.encoder.ProfileStore(prefs);
        reload();
    }

    /**
     * Returns true only if the layout was saved. It refuses without saving when the user is not
     * premium, when storage was marked bad, or when the active profile changed since the last
     * reload.
     */
    public final boolean applyWidgets(HomeModel widgets) {
        if (!settings.premium) {
            onUnavailable.run();
            return false;
        } else if (!storageOk) {
            return false;
        }
        widgetStore.load();
        // Stops a layout edited under one profile from being written into another profile that
        // became active in the meantime.
        if (!profileKey.equals(((HomeConfig) widgetStore.data).activeProfile)) {
            return false;
        } else {
            try {
                String encoded = widgets.encodeWidgetSettings();
                // True when the recent-apps widget (kind 5) is in the current layout but not in
                // the new one; its history is then cleared after the save.
                boolean newWidgetRemoved = widgetList.findWidget(5) != null && widgets.findWidget(5) == null;
                widgetStore.load();
                if (widgetStore.blocked) {
                    throw new IllegalStateException(
                            "Хранилище профилей повреждено. Восстановите сохранённую копию.");
                }
                // Edits a copy and saves the whole config, so a failure leaves the stored config
                // as it was.
                HomeConfig current = widgetStore.editableCopy();
                current.findProfile(current.activeProfile).params.put("widgets", encoded);
                widgetStore.save(current, true, System.currentTimeMillis());
                if (newWidgetRemoved) recentPrefs.edit().remove(profileKey).apply();
                // In-memory fields change only after save returns, so any exception leaves
                // widgetList and widgetsData on the previous layout.
                widgetList = widgets;
                widgetsData = encoded;
                configState.pendingItems = widgets.state;
                lastRefreshMinute = -1L;
                refreshInfo();
                return true;
            } catch (RuntimeException e) {
                showError("Не удалось сохранить виджеты. Прежнее расположение оставлено.");
                return false;
            }
        }
    }

    public final void openWidgetMenu(int kind) {
        WidgetSpec spec = widgetList.findWidget(kind);
        if (spec == null) return;
        // Profile and layout are captured at open time and handed to the listener together with
        // the widget spec.
        String menuProfileKey = profileKey;
        String menuWidgetsData = widgetsData;
        DialogHelper.showList(activity, HomeUtils.menuTitles[kind], "Управление виджетом с пульта",
                new String[]{"Переместить", "Размер и форма", "Настроить виджет", "Прозрачность и цвет",
                        "Убрать с экрана"},
                -1, new WidgetMenuListener(this, menuProfileKey, menuWidgetsData, spec, kind));
    }

    /**
     * Action 1 shows a month calendar, 5 lists recent apps, and 8 edits the event title. Every
     * other action goes to onSelect and then triggers a redraw.
     */
    public final void onMenuAction(int action) {
        cancelLongPress();
        if (action == 1) {
            LocalDate today = LocalDate.now();
            StringBuilder calendar = new StringBuilder(
                    today.format(DateTimeFormatter.ofPattern("LLLL yyyy", new Locale("ru"))))
                    .append("\nПн  Вт  Ср  Чт  Пт  Сб  Вс\n");
            LocalDate firstDay = today.withDayOfMonth(1);
            // Weeks start on Monday: getValue() runs from 1 (Monday) to 7, so a month starting on
            // Wednesday (3) gets two blank 4-character cells.
            for (int i = 1; i < firstDay.getDayOfWeek().getValue(); i++) calendar.append("    ");
            for (int d = 1; d <= today.lengthOfMonth(); d++) {
                calendar.append(String.format(Locale.ROOT, "%2d  ", d));
                // Breaks the line after each Sunday. For a month starting on Wednesday, day 5
                // gives 3 + 5 - 1 = 7, and 7 % 7 == 0.
                if ((firstDay.getDayOfWeek().getValue() + d - 1) % 7 == 0) calendar.append('\n');
            }
            DialogHelper.showMessage(activity, "Календарь", calendar.toString(), "Закрыть",
                    new StaticCacheTask(0));
        } else if (action == 5) {
            java.util.ArrayList<String> apps = loadRecentApps();
            if (apps.isEmpty()) {
                showError("Здесь появятся приложения, открытые через tvOS HOME. Другие запуски не отслеживаются.");
            } else {
                String launcherKey = profileKey;
                java.util.ArrayList<String> labels = new java.util.ArrayList<>();
                for (String pkg : apps) labels.add(appLabel(pkg));
                // The clear-history entry is appended last, so its index equals apps.size().
                labels.add("Очистить историю");
                DialogHelper.showList(activity, "Недавние приложения",
                        "История профиля только на этом ТВ", labels.toArray(new String[0]), -1,
                        new ChoiceListener(this, launcherKey, apps, 7));
            }
        } else if (action == 8) {
            // Only offered when the event widget (kind 8) exists; its current title is prefilled,
            // and input is limited to 32 characters.
            WidgetSpec customSpec = widgetList.findWidget(8);
            if (customSpec != null) {
                String customKey = profileKey;
                String customData = widgetsData;
                DialogHelper.showTextInput(activity, "Название события",
                        "Хранится только на этом ТВ", customSpec.target, 32,
                        new WidgetTitleConsumer(this, customKey, customData, customSpec));
            }
        } else {
            onSelect.accept(action);
            onChange.run();
        }
    }

    public final String appLabel(String pkg) {
        android.content.Context ctx = activity;
        try {
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            return ColorUtils.sanitizeTitle(
                    pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString());
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // Shown for a package that is no longer installed.
            return "Недоступно";
        }
    }

    public final boolean isTypeAvailable(int kind) {
        boolean result = false;
        // The music widget is only offered when the extra music option is on.
        if (kind == 9) return BenchmarkHost.readBoolean(prefs, settings.premium, "extraMusic");
        // Other kinds are available when they appear in the first 8 entries of shortOrder.
        for (int index = 0; index < 8; index++) if (HomeUtils.shortOrder[index] == kind) return true;
        return result;
    }

    /**
     * Closes the picker, focuses the widget and snapshots the layout before editing. If the stored
     * position no longer fits, it takes the first free slot of the same shape. mode ends up in
     * configState.offset: 1 moves, 2 resizes.
     */
    public final void placeWidget(WidgetSpec spec, int mode) {
        configState.enabled = false;
        focusedWidgetId = spec.kind;
        lastWidget = spec;
        savedKey = profileKey;
        savedData = widgetsData;
        OwnWidget own = spec.widget;
        if (!isPlaceable(spec)) {
            own = findFreeSlot(spec.kind, own.kind);
            if (own == null) {
                showError("Для этого размера нет свободного места. Выберите меньший размер или измените часы.");
                return;
            }
        }
        moveState = new WidgetEditor(own, buildSpace(spec.kind));
        configState.schedule = spec.withWidget(own);
        configState.offset = mode;
        configState.label = "";
        refreshInfo();
        onChange.run();
    }

    public final boolean isInteractive() {
        return settings.premium && isActivityAlive() && !settings.dialogShown && !settings.keyLocked;
    }

    /**
     * Returns the first spot for a widget of this kind and shape that canPlace accepts, or null
     * when the screen has none.
     */
    public final OwnWidget findFreeSlot(int kind, int shape) {
        AmbientListener occupied = buildSpace(kind);
        // Preferred positions first, then a scan over the screen grid.
        for (int[] cell : new int[][]{{320, 568}, {968, 568}, {1488, 304}, {1292, 568}, {104, 568}, {72, 284}}) {
            // The OwnWidget constructor may reject a preferred cell for this shape; such cells are
            // skipped.
            try {
                OwnWidget candidate = new OwnWidget(kind, cell[0], cell[1], shape);
                if (occupied.canPlace(candidate) == 1) return candidate;
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Row-major scan in 24 px steps. It keeps the widget bottom at or above 748 and its right
        // edge at or before 1848, so the first free cell nearest the top-left wins.
        for (int row = 72; row + ReflowUtil.getShapeHeight(shape) <= 748; row += 24) {
            for (int column = 72; column + ReflowUtil.getShapeWidth(shape) <= 1848; column += 24) {
                OwnWidget candidate = new OwnWidget(kind, column, row, shape);
                if (occupied.canPlace(candidate) == 1) return candidate;
            }
        }
        return null;
    }

    /**
     * Returns true when the key was consumed, and false so the system handles it otherwise.
     */
    public final boolean onKey(int keyCode, KeyEvent event) {
        if (!isInteractive()) return false;
        Runnable update = onChange;
        ConfigState state = configState;
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            // Back during a move restores the starting position and drops the edit. A newly added
            // widget is discarded, and the picker reopens.
            if (moveState != null) {
                cancelLongPress();
                if (moveState != null) {
                    moveState.currentState = moveState.initialState;
                    moveState.version = 1;
                }
                moveState = null;
                lastWidget = null;
                state.offset = 0;
                state.schedule = null;
                focusedWidgetId = -1;
                state.activeSlot = -1;
                state.label = "";
                if (addingNew) state.enabled = true;
                addingNew = false;
                update.run();
                return true;
            }
            // Back with nothing open or focused is left to the system.
            if (!state.enabled && focusedWidgetId < 0) return false;
            resetState();
            update.run();
            return true;
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER || keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
            if (!canHandleKeys()) return false;
            // On first press, the long-press timer is armed only outside editing. Held repeats
            // open the menu once after 500 ms, and longPressFired keeps later repeats from
            // reopening it.
            if (event.getRepeatCount() == 0) {
                keyDown = true;
                longPressFired = false;
                if (moveState == null && !state.enabled) handler.postDelayed(longPressTask, 500);
            } else if (!longPressFired && (event.isLongPress() || event.getEventTime() - event.getDownTime() >= 500)) {
                longPressFired = true;
                handler.removeCallbacks(longPressTask);
                if (moveState == null && !state.enabled && focusedWidgetId >= 0) openWidgetMenu(focusedWidgetId);
            }
            return true;
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_MENU && canHandleKeys()) {
            if (moveState != null) {
                // Menu toggles the edit between move (1) and resize (2); the error label is
                // cleared on each switch.
                state.offset = state.offset == 1 ? 2 : 1;
                state.label = "";
                update.run();
            } else if (!state.enabled) {
                openWidgetMenu(focusedWidgetId);
            }
            return true;
        }
        if (keyCode >= android.view.KeyEvent.KEYCODE_DPAD_UP && keyCode <= android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (moveState != null) {
                int mode = state.offset;
                AmbientListener occupied = moveState.store;
                if (mode == 2) {
                    // Resize mode: left/right cycle through the three shapes.
                    if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT ||
                            keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Right adds 1 and left adds 2, which is -1 mod 3. From shape 0, right
                        // gives 1 and left gives 2.
                        int shape = (moveState.currentState.kind + (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 2)) % 3;
                        ReflowUtil.checkShape(shape);
                        // A shape that would cross the 1920×1080 screen keeps the old shape and
                        // reports code 2.
                        if (moveState.currentState.column +
                                ReflowUtil.getShapeWidth(shape) <= 1920 &&
                                moveState.currentState.row +
                                        ReflowUtil.getShapeHeight(shape) <= 1080) {
                            OwnWidget candidate = new OwnWidget(moveState.currentState.ownWidget,
                                    moveState.currentState.column, moveState.currentState.row, shape);
                            moveState.version = occupied.canPlace(candidate);
                            if (moveState.version == 1) {
                                moveState.currentState = candidate;
                                state.label = "";
                            } else
                                state.label = blockReason(moveState.version) + " · сначала переместите виджет";
                        } else {
                            moveState.version = 2;
                            state.label = blockReason(moveState.version) + " · сначала переместите виджет";
                        }
                    }
                } else {
                    int dx = keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT ? -1 :
                            keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
                    int dy = keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP ? -1 :
                            keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
                    // Each arrow key sets exactly one of dx and dy to ±1.
                    if (Math.abs((long) dx) > 1 || Math.abs((long) dy) > 1 || (dx == 0) == (dy == 0))
                        throw new IllegalArgumentException("Use one remote direction");
                    // Moves in 24 px steps; a step that leaves the screen is refused with code 2,
                    // and the widget stays put.
                    int nextColumn = moveState.currentState.column + dx * 24;
                    int nextRow = moveState.currentState.row + dy * 24;
                    if (nextColumn < 0 || nextRow < 0 ||
                            nextColumn + ReflowUtil.getShapeWidth(moveState.currentState.kind) > 1920 ||
                            nextRow + ReflowUtil.getShapeHeight(moveState.currentState.kind) > 1080) {
                        moveState.version = 2;
                        state.label = blockReason(moveState.version);
                    } else {
                        OwnWidget candidate = new OwnWidget(moveState.currentState.ownWidget,
                                nextColumn, nextRow, moveState.currentState.kind);
                        moveState.version = occupied.canPlace(candidate);
                        if (moveState.version == 1) {
                            moveState.currentState = candidate;
                            state.label = "";
                        } else state.label = blockReason(moveState.version);
                    }
                }
                update.run();
                return true;
            } else if (state.enabled) {
                // Navigation in the widget picker grid, three items per row.
                int base = state.count;
                int[] order = BenchmarkHost.readBoolean(prefs, settings.premium, "extraMusic")
                        ? HomeUtils.fullOrder : HomeUtils.shortOrder;
                int index = 0;
                for (int o = 0; o < order.length; o++) if (order[o] == base) index = o;
                if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP)
                    index = Math.max(index % 3, index - 3);
                // Down only leaves a row that is not the last, clamped to the last item. With 10
                // items, index 7 moves to min(9, 10) = 9, while index 9 stays.
                if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN && index / 3 < (order.length - 1) / 3)
                    index = Math.min(order.length - 1, index + 3);
                if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT && index % 3 > 0) index--;
                if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT && index % 3 < 2)
                    index = Math.min(order.length - 1, index + 1);
                state.count = order[index];
                update.run();
                return true;
            }
            // Chooses the nearest widget whose centre lies strictly in the pressed direction.
            // Distance across the movement axis counts double. Example for RIGHT: dx=300, dy=100
            // scores 500, which loses to dx=400, dy=0 scoring 400.
            if (focusedWidgetId >= 0) {
                // Move focus to the nearest widget in the pressed direction.
                WidgetSpec spec = widgetList.findWidget(focusedWidgetId);
                int neighbor = -1;
                if (spec != null) {
                    WidgetRect origin = spec.widget.toInfo();
                    double centerX = origin.left + origin.width / 2.0;
                    double centerY = origin.top + origin.height / 2.0;
                    double bestScore = Double.MAX_VALUE;
                    for (WidgetSpec candidate : widgetList.state) {
                        if (candidate.kind == spec.kind || !isPlaceable(candidate)) continue;
                        WidgetRect area = candidate.widget.toInfo();
                        double dx = area.left + area.width / 2.0 - centerX;
                        double dy = area.top + area.height / 2.0 - centerY;
                        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP && dy >= 0 ||
                                keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN && dy <= 0 ||
                                keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT && dx >= 0 ||
                                keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT && dx <= 0) continue;
                        double score = keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP ||
                                keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN
                                ? Math.abs(dy) + Math.abs(dx) * 2 : Math.abs(dx) + Math.abs(dy) * 2;
                        if (score < bestScore) {
                            bestScore = score;
                            neighbor = candidate.kind;
                        }
                    }
                }
                // With no neighbour, focus leaves the widget area. UP and RIGHT also set
                // menuActive with focusTarget 1, while DOWN and LEFT clear menuActive.
                if (neighbor >= 0) focusedWidgetId = neighbor;
                else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                    focusedWidgetId = -1;
                    settings.menuActive = false;
                } else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP ||
                        keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                    focusedWidgetId = -1;
                    settings.menuActive = true;
                    settings.focusTarget = 1;
                } else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusedWidgetId = -1;
                    settings.menuActive = false;
                }
                update.run();
                return true;
            } else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP && !settings.menuActive &&
                    !widgetList.state.isEmpty()) {
                // Enter the widget area from the app row, picking the widget closest to the selected app.
                int firstVisible = ButtonNames.firstVisibleIndex(settings);
                double cursorX = (settings.selectedIndex - firstVisible + 0.5) * 1208.0 /
                        Math.min(8, ButtonNames.itemCount(settings)) + 356.0;
                int nearest = -1;
                double bestScore = Double.MAX_VALUE;
                for (WidgetSpec candidate : widgetList.state) {
                    if (!isPlaceable(candidate)) continue;
                    WidgetRect area = candidate.widget.toInfo();
                    double score = 1080 - area.bottom() +
                            Math.abs(cursorX - area.left - area.width / 2.0) * 2;
                    if (score < bestScore) {
                        bestScore = score;
                        nearest = candidate.kind;
                    }
                }
                if (nearest >= 0) {
                    focusedWidgetId = nearest;
                    update.run();
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isActivityAlive() {
        return !finished && !activity.isFinishing() && !activity.isDestroyed();
    }

    public final java.util.ArrayList<WidgetRect> getFixedRects() {
        java.util.ArrayList<WidgetRect> areas = new java.util.ArrayList<>();
        if (defaultRect != null) areas.add(defaultRect);
        // This rectangle is always blocked, in addition to defaultRect.
        areas.add(new WidgetRect(1486, 56, 418, 220));
        return areas;
    }

    public final boolean isEditing() {
        return isInteractive() && (configState.enabled || moveState != null);
    }

    public final boolean canHandleKeys() {
        return isInteractive() && (configState.enabled || moveState != null || focusedWidgetId >= 0);
    }

    public final void cancelLongPress() {
        handler.removeCallbacks(longPressTask);
        keyDown = false;
        longPressFired = false;
    }

    public final void showError(String text) {
        if (isActivityAlive()) {
            DialogHelper.showMessage(activity, "Виджеты", text, "Понятно", new StaticCacheTask(0));
        }
    }

    /**
     * Parses the comma-joined history and keeps at most 5 enabled, installed packages in stored
     * order. Names that fail the package pattern are dropped, along with this app itself and
     * duplicates. An empty entry splits to one empty string, which fails the pattern, so the
     * result is an empty list.
     */
    public final java.util.ArrayList<String> loadRecentApps() {
        java.util.ArrayList<String> apps = new java.util.ArrayList<>();
        for (String pkg : recentPrefs.getString(profileKey, "").split(",")) {
            if (pkg == null || pkg.length() > 200 ||
                    !pkg.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+") ||
                    pkg.equals(activity.getPackageName()) || apps.contains(pkg) || apps.size() >= 5) continue;
            try {
                if (activity.getPackageManager().getApplicationInfo(pkg, 0).enabled) apps.add(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return apps;
    }

    /**
     * Records a launch only while the recent-apps widget is on screen. The package moves to the
     * front, and the list is trimmed back to 5.
     */
    public final void addRecentApp(String pkg) {
        if (widgetList.findWidget(5) == null || pkg == null || pkg.length() > 200 ||
                !pkg.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+") ||
                pkg.equals(activity.getPackageName())) return;
        java.util.ArrayList<String> apps = loadRecentApps();
        apps.remove(pkg);
        apps.add(0, pkg);
        while (apps.size() > 5) apps.remove(apps.size() - 1);
        recentPrefs.edit().putString(profileKey, String.join(",", apps)).apply();
        // Marks the tiles as stale so the new history shows on the next refresh.
        lastRefreshMinute = -1;
    }

    /**
     * Does nothing after finished. A profile switch resets the cursor and any editing. An active
     * move is dropped if the stored layout changed under it.
     */
    public final void reload() {
        if (finished) return;
        widgetStore.load();
        String key = ((HomeConfig) widgetStore.data).activeProfile;
        String data = prefs.getString("widgets", "");
        if (!key.equals(profileKey)) {
            cursor = 0;
            resetState();
        } else if (moveState != null && !data.equals(widgetsData)) {
            resetState();
        }
        profileKey = key;
        widgetsData = data;
        try {
            // A layout that cannot be decoded leaves an empty list and storageOk false, which
            // blocks addWidget and applyWidgets.
            widgetList = HomeModel.decodeWidgetSettings(data);
            widgetStore.load();
            storageOk = !widgetStore.blocked;
        } catch (RuntimeException e) {
            widgetList = new HomeModel(Collections.emptyList());
            storageOk = false;
        }
        // Drop recent-app histories of profiles that no longer exist.
        java.util.Set<String> validProfiles = new HashSet<>();
        // Removes history entries whose key is no longer a profile name.
        widgetStore.load();
        for (ParamSet params : ((HomeConfig) widgetStore.data).profiles) validProfiles.add(params.name);
        SharedPreferences.Editor cleaner = recentPrefs.edit();
        for (String savedProfile : recentPrefs.getAll().keySet()) {
            if (!validProfiles.contains(savedProfile)) cleaner.remove(savedProfile);
        }
        cleaner.apply();
        // Leaves a focused or picker-selected kind that is no longer offered, such as music after
        // extraMusic is turned off.
        if (focusedWidgetId >= 0 && !isTypeAvailable(focusedWidgetId)) resetState();
        if (configState.count == 9 && !isTypeAvailable(9)) configState.count = 1;
        configState.pendingItems = widgetList.state;
        lastRefreshMinute = -1;
        refreshInfo();
        onChange.run();
    }

    public final void refreshIfChanged() {
        widgetStore.load();
        if (!profileKey.equals(((HomeConfig) widgetStore.data).activeProfile) ||
                !widgetsData.equals(prefs.getString("widgets", ""))) reload();
    }

    public final void resetState() {
        cancelLongPress();
        moveState = null;
        lastWidget = null;
        configState.schedule = null;
        configState.offset = 0;
        configState.enabled = false;
        focusedWidgetId = -1;
        configState.activeSlot = -1;
        configState.label = "";
    }

    /**
     * Adding a kind that is already on screen focuses it and opens its menu instead.
     */
    public final void addWidget(int kind) {
        if (!settings.premium) {
            onUnavailable.run();
            return;
        } else if (!isTypeAvailable(kind)) {
            return;
        } else if (!storageOk) {
            showError("Настройки виджетов повреждены. Восстановите профили из резервной копии.");
            return;
        }
        if (widgetList.findWidget(kind) != null) {
            configState.enabled = false;
            focusedWidgetId = kind;
            openWidgetMenu(kind);
            return;
        }
        // Default shape by kind: 0 and 9 use shape 2, 1 and 8 use shape 1, and the rest use 0. If
        // a larger shape finds no room, shape 0 is tried.
        int shape = kind == 0 || kind == 9 ? 2 : kind == 1 || kind == 8 ? 1 : 0;
        OwnWidget own = findFreeSlot(kind, shape);
        if (own == null && shape != 0) own = findFreeSlot(kind, 0);
        if (own == null) {
            showError("Нет свободного места. Уберите или уменьшите другой виджет либо измените расположение часов.");
            return;
        }
        // Marks the edit as a new widget, so Back discards it and reopens the picker; placement
        // starts in move mode.
        addingNew = true;
        placeWidget(new WidgetSpec(own, "", "", 80, 0), 1);
    }

    /**
     * Builds the obstacle space for one widget kind. Every other widget is an obstacle, but a
     * widget of the same kind is left out so it never blocks itself. More than 32 fixed areas or
     * 10 obstacles throws.
     */
    public final AmbientListener buildSpace(int kind) {
        java.util.ArrayList<WidgetRect> fixedRects = getFixedRects();
        java.util.ArrayList<OwnWidget> obstacles = new java.util.ArrayList<>();
        for (WidgetSpec spec : widgetList.state) if (spec.kind != kind) obstacles.add(spec.widget);
        List<OwnWidget> others = Collections.unmodifiableList(obstacles);
        AmbientListener space = new AmbientListener();
        if (others == null || fixedRects.size() > 32 || others.size() > 10) {
            throw new IllegalArgumentException("Invalid widget space");
        }
        List<WidgetRect> fixedCopy = Collections.unmodifiableList(new ArrayList<>(fixedRects));
        space.fixedAreas = fixedCopy;
        List<OwnWidget> othersCopy = Collections.unmodifiableList(new ArrayList<>(others));
        space.widgetAreas = othersCopy;
        if (fixedCopy.contains(null) || othersCopy.contains(null)) {
            throw new IllegalArgumentException("Missing widget obstacle");
        }
        return space;
    }

    public final void refreshInfo() {
        android.content.Context ctx = activity;
        lastRefreshMinute = System.currentTimeMillis() / 60000;
        LocalDate today = LocalDate.now();
        Locale ruLocale = new Locale("ru");
        // Slot 1 holds today's date for the calendar tile, split into year, month and day plus
        // formatted texts.
        CardData calendarSlot = configState.slots[1];
        calendarSlot.lastUsed = today.getYear();
        calendarSlot.timeout = today.getMonthValue();
        calendarSlot.retries = today.getDayOfMonth();
        calendarSlot.title = today.format(DateTimeFormatter.ofPattern("d MMMM", ruLocale));
        calendarSlot.host = Integer.toString(today.getDayOfMonth());
        calendarSlot.password = today.format(DateTimeFormatter.ofPattern("MMMM", ruLocale));
        calendarSlot.uuid = today.format(DateTimeFormatter.ofPattern("EEEE", ruLocale));
        calendarSlot.enabled = true;
        // System stats are only gathered while the system widget is shown or being placed.
        boolean monitoring = widgetList.findWidget(2) != null || configState.enabled ||
                lastWidget != null && lastWidget.kind == 2;
        // Example: totalMem 2000 and availMem 500 give round(1500 × 100 / 2000) = 75%. A zero
        // total leaves the value empty, which shows as unavailable.
        if (monitoring && isInteractive()) {
            try {
                ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo data = new ActivityManager.MemoryInfo();
                manager.getMemoryInfo(data);
                memoryUsage = data.totalMem > 0 ? Math.round(
                        (data.totalMem - data.availMem) * 100.0 / data.totalMem) + "%" : "";
            } catch (RuntimeException e) {
                memoryUsage = "";
            }
            try {
                ConnectivityManager manager =
                        (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = manager.getActiveNetworkInfo();
                networkStatus = network != null && network.isConnected() ? "Сеть подключена" : "Нет подключения";
            } catch (RuntimeException e) {
                networkStatus = "Нет данных о сети";
            }
        }
        java.util.ArrayList<String> recentApps = loadRecentApps();
        CardData appsSlot = configState.slots[5];
        appsSlot.host = Integer.toString(recentApps.size());
        // Russian plural for the app count. Counts run from 0 to 5, and both 0 and 5 take the last
        // form.
        appsSlot.password = recentApps.size() == 1 ? "приложение" :
                (recentApps.size() >= 2 && recentApps.size() <= 4) ? "приложения" : "приложений";
        appsSlot.title = recentApps.isEmpty() ? "Пока нет запусков" : appLabel(recentApps.get(0));
        appsSlot.uuid = "Открыты через tvOS HOME";
        appsSlot.path = recentApps.size() > 1 ? appLabel(recentApps.get(1)) : "";
        appsSlot.enabled = !recentApps.isEmpty();
        refreshTiles();
    }

    /**
     * Fills the remaining slots from settings, the music tracker, the sleep timer and the event
     * widget. The music slot changes only when a tracker has been set.
     */
    public final void refreshTiles() {
        if (music != null) {
            CardData musicSlot = configState.slots[9];
            if (!music.isMusicEnabled()) {
                musicSlot.title = "Музыкальный виджет выключен";
                musicSlot.uuid = "Включите в дополнительных возможностях";
                musicSlot.enabled = false;
            } else {
                musicSlot.title = music.title.isEmpty()
                        ? music.controller == null ? "Нет активного плеера" : music.appName : music.title;
                musicSlot.host = musicSlot.title;
                musicSlot.password = music.playing ? "Воспроизведение" : "Музыка";
                musicSlot.uuid = !music.artist.isEmpty() ? music.artist
                        : !music.isListenerAccessGranted() ? "Нужен системный доступ к уведомлениям" : music.appName;
                musicSlot.path = "";
                musicSlot.enabled = music.playing;
            }
        }
        CardData weatherSlot = configState.slots[0];
        TextEntry data = settings.clock;
        // An empty formatted temperature means no weather data, and the slot falls back to
        // placeholder texts.
        String humidity = WeatherFormatter.formatTemperature(data, System.currentTimeMillis());
        weatherSlot.host = humidity.isEmpty() ? "—" : humidity;
        weatherSlot.title = humidity.isEmpty() ? "Нет данных" :
                humidity + (data.subtitle.isEmpty() ? "" : " · " + data.subtitle);
        weatherSlot.password = data.subtitle;
        weatherSlot.uuid = data.text.isEmpty() ? "Выберите город" : data.text;
        weatherSlot.path = "";
        weatherSlot.enabled = data.score != null && data.level != 1;
        weatherSlot.port = data.flags;
        weatherSlot.secure = data.visible;
        weatherSlot.proxy = data.style;
        CardData roomSlot = configState.slots[2];
        roomSlot.host = memoryUsage.isEmpty() ? "—" : memoryUsage;
        roomSlot.title = memoryUsage.isEmpty() ? "Память недоступна" : "Память · " + memoryUsage;
        roomSlot.password = "память";
        roomSlot.uuid = settings.wifiConnected ? "Wi-Fi подключён" : networkStatus;
        roomSlot.path = settings.networksChecked ?
                settings.vpnConnected ? "VPN активен" : "VPN выключен" : "";
        roomSlot.enabled = !memoryUsage.isEmpty();
        CardData sourceSlot = configState.slots[3];
        sourceSlot.host = settings.box ? "ТВ" : "HDMI";
        sourceSlot.title = settings.box ? "Настройки приставки" : "Входы и ТВ-каналы";
        sourceSlot.password = "источники";
        sourceSlot.uuid = "Выбрать источник";
        sourceSlot.path = "";
        sourceSlot.enabled = true;
        CardData profileSlot = configState.slots[4];
        profileSlot.title = settings.profileName;
        profileSlot.host = settings.profileName;
        profileSlot.password = "профиль";
        profileSlot.uuid = "Сменить профиль";
        profileSlot.path = "";
        profileSlot.enabled = true;
        long sleepTimer = DrawUtils.getSleepTimerRemaining(activity);
        CardData timerSlot = configState.slots[6];
        // Rounds the remaining time up to whole minutes: 60001 ms gives (60001 + 59999) / 60000 =
        // 2.
        timerSlot.host = sleepTimer > 0 ? Long.toString((sleepTimer + 59999) / 60000) : "—";
        timerSlot.password = sleepTimer > 0 ? "минут" : "таймер";
        timerSlot.title = sleepTimer > 0 ? timerSlot.host + " мин" : "Выключен";
        timerSlot.uuid = sleepTimer > 0 ? "До режима ожидания" : "Выбрать время";
        timerSlot.path = "";
        timerSlot.enabled = sleepTimer > 0;
        CardData tvSlot = configState.slots[7];
        Entry[] highlights = settings.selection.items;
        tvSlot.host = "Кино";
        tvSlot.password = "на вечер";
        tvSlot.title = highlights.length > 0 ? highlights[0].title : "Выбрать фильм";
        tvSlot.uuid = highlights.length > 0 ? highlights[0].description : "Открыть подборку";
        tvSlot.path = "";
        tvSlot.enabled = highlights.length > 0;
        WidgetSpec specialSpec = widgetList.findWidget(8);
        CardData specialSlot = configState.slots[8];
        specialSlot.host = "Дата";
        specialSlot.password = "события";
        specialSlot.title = "Выберите событие";
        specialSlot.uuid = "Имя и дата хранятся на ТВ";
        specialSlot.path = "";
        specialSlot.enabled = false;
        if (specialSpec != null && !specialSpec.extra.isEmpty()) {
            // Days from today to the event date: positive counts down, 0 means today, and negative
            // means the date has passed.
            long days = ChronoUnit.DAYS.between(
                    LocalDate.now(), HomeModel.parseDate(specialSpec.extra));
            specialSlot.host = days > 0 ? Long.toString(days) : days == 0 ? "Сегодня" : "Прошло";
            specialSlot.password = days > 0 ? daysWord(days) : "";
            specialSlot.title = specialSpec.target.isEmpty() ? "Моё событие" : specialSpec.target;
            specialSlot.uuid = days > 0 ? days + " " + daysWord(days) + " до события" :
                    days == 0 ? "Событие сегодня" : "Событие уже прошло";
            specialSlot.path = specialSpec.extra;
            specialSlot.enabled = true;
        }
    }

    /**
     * A widget counts as placeable only if its kind is offered and canPlace returns 1 against
     * every other widget and the fixed areas.
     */
    public final boolean isPlaceable(WidgetSpec spec) {
        return isTypeAvailable(spec.kind) && buildSpace(spec.kind).canPlace(spec.widget) == 1;
    }

}
