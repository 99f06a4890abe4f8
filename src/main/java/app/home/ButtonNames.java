/*
 * Draws a TV home screen, with its dock, clock, control panel, settings catalog and menu overlays,
 * onto a PaintSurface, and routes back-navigation, all through one shared SettingsState. Parallel
 * static tables supply the labels, ids, sizes and colours that the drawing code indexes by state
 * fields such as clockFont, clockSize, clockColor and wallpaperKind. drawHomeFrame calls fixState
 * to normalise focus, then draws one of several views chosen by inCatalog, screen and premium, and
 * finally drawScreen for overlay screens. menuItems produces the row texts for most screens and
 * also feeds scrollStart, so drawing and scrolling agree on the row count. Several draw methods
 * write back to the state: they clamp cursor and selectedIndex, store scrollRow, raise clockBottom
 * and reset screen, so they are not read-only passes.
 */
package app.home;

import java.util.Arrays;

import ru.evrozo.home.HomeNetwork;
import ru.evrozo.home.HomeSupport;
import ru.evrozo.home.ModalBackdrop;
import ru.evrozo.home.PremiumUi;

/**
 * Holds only static members; every method takes the surface and state it works on as arguments.
 */
public abstract class ButtonNames {

    public static final String[] streamingApps = {
            "YouTube",
            "KION",
            "Zona",
            "Кинопоиск",
            "PREMIER",
            "VK Видео"
    };

    /**
     * Indexed by s.clockFont to build the "Шрифт" row of screen 2; clockTypeface combines the same
     * index with the weight.
     */
    public static final String[] fontNames = {
            "Тонкий",
            "Классический",
            "Моно",
            "Выразительный",
            "Узкий",
            "С засечками"
    };

    /**
     * Indexed by s.clockSize and kept parallel to sizeNames; the last two entries are smaller than
     * the first five, and drawPreview caps clockSize at 4 without premium, so only the first five
     * can be drawn then.
     */
    public static final float[] fontSizes = {
            112f, 156f, 196f, 236f, 272f, 72f, 88f
    };

    /**
     * Same order as fontSizes, so sizeNames[k] names the size drawn as fontSizes[k].
     */
    public static final String[] sizeNames = {
            "Компактный",
            "Средний",
            "Крупный",
            "Очень крупный",
            "Максимальный",
            "Мини",
            "Маленький"
    };

    /**
     * Has one entry more than colorValues; its last name belongs to index colorCount, the colour
     * that drawClock samples from the background instead of reading from colorValues.
     */
    public static final String[] colorNames = {
            "Белый",
            "Тёплый",
            "Голубой",
            "Мятный",
            "Лавандовый",
            "Розовый",
            "Персиковый",
            "Графит",
            "По обоям"
    };

    /**
     * Indexed by s.clockColor whenever that index differs from colorCount; the eight entries line
     * up with the first eight colorNames.
     */
    public static final int[] colorValues = {
            -1,
            -7250,
            -5708545,
            -3676207,
            -2766593,
            -14628,
            -16228,
            -14273722
    };

    // Index of the "match wallpaper" colour, one past the fixed colours.
    public static final int colorCount = colorValues.length;

    /**
     * Kept parallel to mainMenuIds; menuTitles returns this array for premium users.
     */
    public static final String[] mainMenuTitles = {
            "Приложения",
            "Часы",
            "Обои",
            "Главный экран",
            "Профили",
            "Расписание",
            "Резервная копия",
            "О приложении"
    };

    /**
     * Screen ids of the premium catalog menu, in the same order as mainMenuTitles; they match the
     * screen values that menuItems and the catalog subtitle switch on.
     */
    public static final int[] mainMenuIds = {8, 2, 4, 20, 21, 22, 23, 12};

    /**
     * Maps a non-premium control panel slot to its item kind in itemKind; only indexes 0 to 9 are
     * read there.
     */
    public static final int[] settingsIds = {0, 1, 2, 13, 14, 15, 16, 17, 8, 9, 10, 11, 18};

    /**
     * Row titles of the non-premium control panel; menuItems returns the first ten, and the
     * premium panel reads them at slot index for its system labels.
     */
    public static final String[] settingsItems = {
            "Wi-Fi", "Bluetooth", "Память",
            "Затемнение", "Звук",
            "Обновления", "Главный экран",
            "Настройки ТВ", "Входы", "ТВ-каналы", "Файлы", "Приложения", "Premium"
    };

    /**
     * Fifteen labels, looked up by slot index in the premium panel and by position in
     * HomeUtils.buttonIds in itemTitle.
     */
    public static final String[] settingsLabels = {
            "Wi-Fi", "Bluetooth", "Память", "VPN", "Затемнение", "Таймер сна", "Заставка",
            "Выключить", "Входы", "ТВ-каналы", "Файлы", "Приложения", "Настройки", "Настройки ТВ",
            "Подсветка экрана"
    };

    /**
     * Kept parallel to wallpaperIndexes: wallpaperFiles[k] is the file for wallpaper kind
     * wallpaperIndexes[k].
     */
    public static final String[] wallpaperFiles = {
            "wallpaper.jpg", "moon.jpg", "dunes.jpg", "aurora.jpg",
            "coast.jpg", "car.jpg", "abstract.jpg", "winter-cabin.png"
    };

    /**
     * The accepted wallpaper kinds, the same set isValidWallpaper checks; kind 3 is absent, and
     * the dock draws a slot as chosen by comparing wallpaperKind to these values.
     */
    public static final int[] wallpaperIndexes = {0, 1, 2, 4, 5, 6, 7, 8};

    /**
     * Draws the overlay for s.screen: screen 13 is a two-row chooser, 1 the control panel, 3 a
     * full app grid, and every other screen a right-hand list whose rows come from menuItems.
     */
    public static void drawScreen(PaintSurface c, SettingsState s) {
        int screen = s.screen;
        if (screen == 13) {
            c.drawRoundRect(910, 566, 750, 224, 30);
            c.drawBitmap(910, 566, 750, 224, 30, -2011157962, 956301311, 1);
            String[] items = menuItems(s);
            String[] hints = {
                    "Приложения и обновления",
                    "Системные параметры устройства"
            };
            // Two rows at y 582 and 680, each 90 tall, inside the 224-tall box that starts at 566;
            // the icon, title and hint colours switch with the selection.
            for (int i = 0; i < 2; i++) {
                float y = 582 + i * 98;
                boolean sel = s.cursor == i;
                c.drawBitmap(926, y, 718, 90, 22, sel ? -856689158 : 352321535, 872415231, 1);
                int color = sel ? -14667712 : -460037;
                // Row 0 uses settings icon 6 and row 1 icon 7, matching the first and second hint.
                DrawUtils.settingIcon(c, i == 0 ? 6 : 7, 948, y + 28, 34, color);
                drawTextAt(c, items[i], 1005, y + 31, 29, color);
                drawTextAt(c, hints[i], 1005, y + 63, 22, sel ? -12430232 : -856886540);
            }
            return;
        }
        if (screen == 1) {
            drawSettingsPanel(c, s);
            return;
        }
        // App grid: six columns by three rows, with up to 18 tiles visible starting from
        // firstVisibleIndex.
        if (screen == 3) {
            c.drawBitmap(0, 0, 1920, 1080, 0, 1963330582, 0, 0);
            c.drawRoundRect(320, 176, 1280, 768, 36);
            c.drawBitmap(320, 176, 1280, 768, 36, -2145375690, 956301311, 1);
            drawTextAt(c, s.editingDock ? "Выберите приложение" : "Все приложения", 372, 222, 32, -460037);
            drawTextEndingAt(c, s.appList.length + " прилож.", 1548, 222, 22);
            // An empty list shows only the message and returns before the cursor clamp, so cursor
            // is left untouched then.
            if (s.appList.length == 0) {
                drawCenteredLabel(c, "Приложений пока нет", 372, 440, 1176, 100, 28, -856886540);
                return;
            }
            int first = firstVisibleIndex(s);
            // Clamps cursor into the list so the selection test and the bottom caption index a
            // real app.
            s.cursor = Math.max(0, Math.min(s.cursor, s.appList.length - 1));
            int end = Math.min(s.appList.length, first + 18);
            for (int i = first; i < end; i++) {
                // itemRect positions tile i relative to the same first visible index, so rows
                // outside the window are never placed on screen.
                float[] r = itemRect(s, i);
                boolean sel = i == s.cursor;
                c.drawBitmap(r[0], r[1], r[2], r[3], 26, sel ? 872415231 : 251658239, sel ? -460037 : 637534207, sel ? 3 : 1);
                // When isHit reports false for this index, a framed square and a placeholder glyph
                // are drawn in the icon area instead.
                if (!c.isHit(i, r[0] + 40, r[1] + 20)) {
                    c.drawBitmap(40 + r[0], r[1] + 20, 96, 96, 22, 419430399, 654311423, 1);
                    DrawUtils.appPlaceholder(c, r[0] + 69, r[1] + 49, 38, -856886540);
                }
                // Tile captions are cut to 156 px at size 24, while the caption below the grid
                // shows the selected name at up to 800 px.
                String name = fitText(c, s.appList[i], 24, 156);
                drawTextCentered(c, name, 88 + r[0], r[1] + 156, 24, -460037, 1);
            }
            drawTextAt(c, fitText(c, s.appList[s.cursor], 22, 800), 372, 910, 22, -460037);
            return;
        }
        String[] items = menuItems(s);
        // At most seven rows are drawn; scrollStart chooses the first one so that start + count
        // never passes items.length.
        int count = Math.min(items.length, 7);
        int start = scrollStart(s);
        // Box height grows by 92 per row plus 208 for the title and footer; with no items max(1,
        // 0) still reserves one row, for example 0 items give 300 and 3 items give 484.
        float boxH = Math.max(1, count) * 92 + 208;
        c.drawBitmap(0, 0, 1920, 1080, 0, 939920406, 0, 0);
        c.drawRoundRect(1280, 92, 550, boxH, 36);
        c.drawBitmap(1280, 92, 550, boxH, 36, -2011157962, 956301311, 1);
        // Title chosen by screen; any screen not listed falls back to "Панель управления".
        String title = s.screen == 17 ? "Входы"
                : s.screen == 2 ? "Оформление"
                : s.screen == 3 ? (s.editingDock ? "Выбрать приложения" : "Приложения")
                : s.screen == 4 ? "Обои"
                : s.screen == 9 ? "Действия с приложением"
                : s.screen == 6 ? (s.box ? "Настройки приставки" : "Настройки телевизора")
                : s.screen == 7 ? "Погода"
                : s.screen == 14 ? "Память устройства" : "Панель управления";
        drawTextAt(c, title, 1310, 148, 31, -460037);
        if (s.screen == 6) {
            drawTextAt(c, s.box ? "Системные окна приставки" : "Системные окна телевизора", 1310, 199, 21, -856886540);
        } else if (s.screen == 3) {
            drawTextAt(c, items.length + " прилож.", 1310, 199, 21, -856886540);
        }
        // The empty message differs only for the inputs screen 17.
        if (count == 0) {
            drawTextAt(c, s.screen == 17 ? "ТВ не сообщил о доступных входах" : "Нет доступных приложений",
                    1310, 272, 25, -856886540);
        }
        for (int i = start; i < start + count; i++) {
            // Rows sit 92 apart from y 238, each 76 tall, so a 16 px gap separates them.
            float y = (i - start) * 92 + 238;
            boolean sel = i == s.cursor;
            c.drawBitmap(1310, y, 490, 76, 20, sel ? -201721093 : 419430399, sel ? -460037 : 671088639, sel ? 2 : 1);
            drawTextAt(c, fitText(c, items[i], 26, 444), 1333, y + 38, 26, sel ? -15194832 : -460037);
        }
        // Screen 2 rows change a value rather than open something, hence its own footer hint.
        String footer = count == 0 ? "Назад — закрыть"
                : s.screen == 2 ? "OK — изменить   ·   Назад — закрыть"
                : "OK — выбрать   ·   Назад — закрыть";
        // Places the footer 27 px above the box bottom, which is 92 + boxH; for boxH 484 the
        // footer is centred at y 549.
        drawTextAt(c, footer, 1310, boxH + 92 - 27, 20, -856886540);
    }

    /**
     * Returns x, y, width, height of grid tile i; for example first visible 6 and i 14 give offset
     * 8, column 2, row 1, which is (772, 480, 176, 188).
     */
    public static float[] itemRect(SettingsState s, int i) {
        int offset = i - firstVisibleIndex(s);
        int col = offset % 6;
        int row = offset / 6;
        return new float[]{col * 200 + 372, row * 200 + 280, 176, 188};
    }

    /**
     * clockBottom is the drawn clock bottom plus a 24 px margin, but never above 488, or 640 when
     * hideHomeHelp is set; a height of 500 gives 524, or 640 with the help hidden.
     */
    public static void updateHeight(SettingsState s, float height) {
        height += 24;
        s.clockBottom = Math.max(488, height);
        if (s.hideHomeHelp) s.clockBottom = Math.max(640, height);
    }

    /**
     * Chooses the first of three visible grid rows so that the cursor row is shown as the last row
     * when possible and the window never scrolls past the final row.
     */
    public static int firstVisibleIndex(SettingsState s) {
        int row = s.cursor / 6;
        int rows = Math.max(0, (s.appList.length + 5) / 6);
        // Example with 40 apps (7 rows): cursor 25 is row 4, giving min(2, 4) = 2 and first index
        // 12; cursor 39 gives min(4, 4) = 4, so index 24; cursor 5 gives -2, clamped to 0.
        int first = Math.min(row - 2, Math.max(0, rows - 3));
        return Math.max(0, first) * 6;
    }

    /**
     * Maps a wallpaper kind to its file name; the inline array is indexed by kind, so kind 4 gives
     * "aurora.jpg", and any kind rejected by isValidWallpaper, including 3, becomes kind 0.
     */
    public static String wallpaperName(int value) {
        if (!isValidWallpaper(value)) value = 0;
        return new String[]{
                "wallpaper.jpg", "moon.jpg", "dunes.jpg", "wallpaper.jpg", "aurora.jpg",
                "coast.jpg", "car.jpg", "abstract.jpg", "winter-cabin.png"
        }[value];
    }

    /**
     * Draws the control panel: a fixed ten-tile layout without premium, or fifteen tiles with
     * premium, whose order comes from itemKind when controlLayout is set.
     */
    public static void drawSettingsPanel(PaintSurface c, SettingsState s) {
        String[] classicLabels = settingsLabels;
        // Without premium: eight status tiles in slots 0 to 7, then two wide tiles in slots 8 and
        // 9, all placed by ColorUtils.controlSlotBounds(false, i); the method returns after them.
        if (!s.premium) {
            float panelX = 1230, panelY = 72, panelW = 596, panelH = 736;
            c.drawBitmap(panelX + 8, panelY + 8, panelW, 728, 34, 1426063360, 0, 0);
            c.drawRoundRect(panelX, panelY, panelW, panelH, 34);
            c.drawBitmap(panelX, panelY, panelW, panelH, 34, -2145178568, 956301311, 1);
            c.drawText("Пункт управления", 1260, 124, 28, -460037);
            boolean night = s.night;
            // Entry 3 is relabelled while night is on, and the last entry depends on whether the
            // device is a box.
            String[] items = {"Wi-Fi", "Bluetooth", "Память", night ? "Вечерний фон" : "Затемнение", "Звук", "Обновления", "Главный экран", s.box ? "Настройки приставки" : "Настройки ТВ"};
            // Subtitles parallel to items; the sound value is a rounded percentage, for example
            // volume 7 of maxVolume 15 gives round(46.67) = 47%; a maxVolume of 0 makes the float
            // division yield NaN or Infinity, which Math.round turns into 0 or Integer.MAX_VALUE.
            String[] values = {
                    s.wifiConnected ? "Подключён" : s.wifiEnabled ? "Нет подключения" : "Настройки сети",
                    "Пульты и аксессуары",
                    s.memoryUsed,
                    night ? "Включено" : "Выключено",
                    Math.round(s.volume * 100f / s.maxVolume) + "% · громкость",
                    "Проверить версию",
                    "Настройки лаунчера",
                    "Системные параметры"
            };
            for (int i = 0; i < items.length; i++) {
                float[] rec = ColorUtils.controlSlotBounds(false, i);
                float ox = rec[0], oy = rec[1], w = rec[2], h = rec[3];
                boolean sel = s.cursor == i;
                c.drawBitmap(ox, oy, w, h, 24, sel ? -285738244 : 620756991, sel ? -460037 : 855638015, sel ? 2 : 1);
                int color = sel ? -14668224 : -460037;
                // Tiles 0 and 1 share one accent colour and tile 3 another; only these three draw
                // the filled circle behind their icon.
                int accent = i < 2 ? -13530898 : -6190102;
                if (i < 2 || i == 3) c.drawBitmap(w / 2 + ox - 24, oy + 14, 48, 48, 24, accent, 0, 0);
                float icx = w / 2 + ox;
                // Tile 5 uses the update icon; tiles 0, 1 and 3 draw their icon in the fixed light
                // colour over the accent circle, the rest in the selection colour.
                if (i == 5) DrawUtils.updateIcon(c, icx - 16, oy + 22, 32, color);
                else DrawUtils.settingIcon(c, i, icx - 16, oy + 22, 32, i >= 2 && i != 3 ? color : -460037);
                drawCenteredLabel(c, items[i], ox, oy + 62, w, 28, 23, color);
                // Drop characters until the value fits the tile, ending it with an ellipsis.
                String full = values[i];
                float maxW = w - 24;
                String value;
                // The loop ends at the first candidate whose glyph width fits w - 24, or when the
                // candidate is down to a single char unit; each pass removes one UTF-16 unit,
                // while fitText below removes whole code points.
                for (value = full; value.length() > 1; value = full + "\u2026") {
                    float[] v = c.measureGlyphs(value, 20, 1);
                    if (v[2] - v[0] <= maxW) break;
                    full = full.substring(0, full.length() - 1);
                }
                drawCenteredLabel(c, value, ox, oy + 92, w, 24, 20, sel ? -12102295 : -856886540);
            }
            // Wide tiles 8 and 9 centre an icon 28.87 px wide, a 12 px gap and the title as one
            // group.
            for (int i = 8; i < 10; i++) {
                int slotIndex = i;
                float[] rec = ColorUtils.controlSlotBounds(false, slotIndex);
                boolean sel = s.cursor == slotIndex;
                c.drawBitmap(rec[0], rec[1], rec[2], rec[3], 24, sel ? -285738244 : 620756991, sel ? -460037 : 855638015, sel ? 2 : 1);
                int color = sel ? -14668224 : -460037;
                String title = slotIndex == 8 ? "Входы ТВ" : (s.box ? "ТВ-приложение" : "ТВ-каналы");
                float[] tv = c.measureGlyphs(title, 24, 1);
                // cx is the group's left edge: for a tile 280 wide and a title 120 wide, (280 -
                // 28.87 - 12 - 120) / 2 = 59.57, so the icon starts 59.57 px into the tile.
                float cx = (rec[2] - 28.866667F - 12 - (tv[2] - tv[0])) / 2 + rec[0];
                float cy = rec[3] / 2 + rec[1];
                // sx and shy form the icon's drawing origin, 1.57 px left of the group edge and 16
                // px above the vertical centre; every icon coordinate below is an offset from
                // them.
                float sx = cx - 1.5666666F;
                float shy = cy - 16;
                // Slot 8 draws its icon from one outlined rectangle and two drawArc segments; slot
                // 9 from a polyline and a rectangle, all stroked 2.2 wide.
                if (slotIndex == 8) {
                    c.drawBitmap(sx + 2.6666667F, 4 + shy, 26.666668F, 18.666668F, 2.6666667F, 0, color, 2.2f);
                    float baseY = 28 + shy;
                    c.drawArc(10.666667F + sx, baseY, 21.333334F + sx, baseY, color, 2.2f);
                    float standX = 16 + sx;
                    c.drawArc(standX, 22.666668F + shy, standX, baseY, color, 2.2f);
                } else {
                    c.drawPolyline(new float[]{17, 2, 12, 7, 7, 2}, sx, shy, 1.3333334F, color, 2.2f);
                    c.drawBitmap(sx + 2.6666667F, 9.333334F + shy, 26.666668F, 20, 2.6666667F, 0, color, 2.2f);
                }
                float textX = cx + 28.866667F + 12;
                float[] titleBounds = c.measureGlyphs(title, 24, 1);
                // Text starts right after the icon width and gap; subtracting bounds[0] puts the
                // glyph's left edge exactly at textX, and cy minus the mid of top and bottom
                // centres it vertically.
                c.drawText(title, textX - titleBounds[0], cy - (titleBounds[1] + titleBounds[3]) / 2, 24, color);
            }
            return;
        }
        // From here on premium is set. With controlLayout each slot's kind comes from
        // s.buttonOrder, otherwise from HomeUtils.buttonIds through itemKind.
        boolean customTiles = s.controlLayout;
        String wifiT = "Нет сети";
        String connV = "Нет данных";
        if (customTiles) {
            for (int i = 0; i < 15; i++) {
                int key = itemKind(s, i);
                float[] rec = ColorUtils.controlSlotBounds(true, i);
                float x = rec[0], y = rec[1], w = rec[2], h = rec[3];
                // Slots 0 to 7 are large tiles with radius 44; slots 8 to 14 are small with radius
                // 25.
                float radius = i < 8 ? 44 : 25;
                boolean sel = s.cursor == i;
                int accent = sel ? -15325901 : -460037;
                if (sel) {
                    c.drawBitmap(x, y, w, h, radius, -168691974, -525313, 2);
                } else {
                    c.drawRoundRect(x, y, w, h, radius);
                    // An unselected tile gets an extra inner fill only when getBackgroundColor
                    // returns -16777216 for its area.
                    if (c.getBackgroundColor(x, y, w, h) == -16777216) c.drawBitmap(x + 1, y + 1, w - 2, h - 2, radius - 1, -1727129051, 0, 0);
                }
                if (i < 8) {
                    // Icon id derived from the kind: 17 maps to 11, 19 to 15, 9 to 14, any other
                    // kind above 9 to kind - 1, and kinds below 9 keep their value; for example
                    // kind 13 uses icon 12.
                    c.clipCircle(key == 17 ? 11 : key == 19 ? 15 : key == 9 ? 14 : key > 9 ? key - 1 : key, x + 20, y + 27,
                            34, sel ? accentColor(key) : -460037);
                    float maxW = w - 80;
                    float textX = x + 67;
                    drawTextLeft(c, fitText(c, itemTitle(key), 25, maxW), textX, y + 29, 25, accent);
                    String value;
                    // Kinds 17 and 19 are checked before the switch; kinds 0 to 7 show live status
                    // text and any other kind shows "Открыть".
                    if (key == 17) {
                        value = s.box ? "Параметры приставки" : "Параметры телевизора";
                    } else if (key == 19) {
                        value = s.extraStatusText;
                    } else {
                        switch (key) {
                            case 0:
                                value = !s.networksChecked ? "Нет данных"
                                        : s.wifiConnected ? "Подключено"
                                        : s.wifiEnabled ? "Нет сети" : "Выключен";
                                break;
                            case 1:
                                value = !s.bluetoothKnown ? "Нет данных" : s.bluetoothEnabled ? "Включён" : "Выключен";
                                break;
                            case 2:
                                value = s.memoryUsed;
                                break;
                            case 3:
                                value = !s.networksChecked ? "Нет данных" : s.vpnConnected ? "Активен" : "Выключен";
                                break;
                            case 4:
                                value = s.night ? "Включено" : "Выключено";
                                break;
                            case 5:
                                value = s.sleepTimerText;
                                break;
                            case 6:
                                value = s.screensaverText;
                                break;
                            case 7:
                                value = s.powerText;
                                break;
                            default:
                                value = "Открыть";
                                break;
                        }
                    }
                    drawTextAt(c, fitText(c, value, 23, maxW), textX, y + 62, 23, sel ? -12496540 : accent);
                } else if (i >= 13) {
                    drawCenteredLabel(c, itemTitle(key), x, y, w, h, 26, accent);
                } else {
                    // Slots 8 to 12 stack an icon 36 px high over a 17 px title cut to the tile
                    // width minus 8.
                    c.clipCircle(key == 17 ? 11 : key == 19 ? 15 : key == 9 ? 14 : key > 9 ? key - 1 : key, w / 2 + x - 18,
                            y + 15, 36, accent);
                    drawCenteredLabel(c, fitText(c, itemTitle(key), 17, w - 8), x, y + 62, w, 30, 17, accent);
                }
            }
            return;
        }
        // Fixed premium layout: wifiT stays "Нет сети" only when networks were checked, Wi-Fi is
        // on and not connected; connV stays "Нет данных" until Bluetooth state is known.
        boolean wifiKnown = s.networksChecked;
        if (!wifiKnown) {
            wifiT = "Нет данных";
        } else if (s.wifiConnected) {
            wifiT = "Подключено";
        } else if (!s.wifiEnabled) {
            wifiT = "Выключен";
        }
        // Status of slot 3, VPN, which also needs networksChecked.
        String wifiV = !wifiKnown ? "Нет данных" : s.vpnConnected ? "Активен" : "Выключен";
        if (s.bluetoothKnown) {
            connV = s.bluetoothEnabled ? "Включён" : "Выключен";
        }
        // Subtitles in the same order as the first eight settingsLabels: Wi-Fi, Bluetooth, memory,
        // VPN, dimming, sleep timer, screensaver, power.
        String[] classicValues = {wifiT, connV, s.memoryUsed, wifiV,
                s.night ? "Включено" : "Выключено", s.sleepTimerText, s.screensaverText, s.powerText};
        // Subtitles in the same order as the first eight settingsItems.
        String[] systemValues = {
                wifiT, connV, s.memoryUsed, s.night ? "Включено" : "Выключено",
                "Системное окно", "Проверить версию", "Параметры лаунчера", s.box ? "Параметры приставки" : "Параметры телевизора"
        };
        for (int i = 0; i < 15; i++) {
            int key = itemKind(s, i);
            float[] rec = ColorUtils.controlSlotBounds(true, i);
            float x = rec[0], y = rec[1], w = rec[2], h = rec[3];
            float radius = i < 8 ? 44 : 25;
            boolean sel = i == s.cursor;
            int accent = sel ? -15325901 : -460037;
            if (sel) {
                c.drawBitmap(x, y, w, h, radius, -168691974, -525313, 2);
            } else {
                c.drawRoundRect(x, y, w, h, radius);
                int fill = c.getBackgroundColor(x, y, w, h);
                if (fill == -16777216) c.drawBitmap(x + 1, y + 1, w - 2, h - 2, radius - 1, -1727129051, 0, 0);
            }
            if (i < 8) {
                // Only slots 0, 1, 3 and 5 can be active, each when its known state is on.
                boolean active = (i == 0 && s.networksChecked && s.wifiConnected)
                        || (i == 1 && s.bluetoothKnown && s.bluetoothEnabled)
                        || (i == 3 && s.networksChecked && s.vpnConnected)
                        || (i == 5 && s.timerActive);
                boolean classic = s.premium;
                int iconId = 7;
                if (classic) {
                    // Icon colour: selected slots use accentColor(i), active ones a per-slot
                    // colour, and all others the default light colour.
                    int accentColor = sel ? accentColor(i)
                            : active ? (i != 4 && i != 6 ? (i == 5 ? -13058568 : i == 7 ? -47798 : -16087809) : -21453)
                            : -460037;
                    c.clipCircle(i, x + 20, y + 27, 34, accentColor);
                } else {
                    int iconColor = -16747041;
                    if (key == 15) {
                        if (!sel) iconColor = -460037;
                        DrawUtils.updateIcon(c, x + 20, y + 27, 34, iconColor);
                    } else {
                        if (i < 3) iconId = i;
                        else if (key == 13) iconId = 3;
                        else if (key == 14) iconId = 4;
                        else if (key == 16) iconId = 6;
                        DrawUtils.settingIcon(c, iconId, x + 20, y + 27, 34, sel ? -16747041 : -460037);
                    }
                }
                String title = (s.premium ? classicLabels : settingsItems)[i];
                float textX = x + 67;
                drawTextLeft(c, title, textX, y + 29, 28, accent);
                // Values are cut to the tile width minus 80 at size 23, and turn darker on the
                // selected tile.
                String value = fitText(c, s.premium ? classicValues[i] : systemValues[i], 23, w - 80);
                if (sel) accent = -12496540;
                drawTextAt(c, value, textX, y + 62, 23, accent);
            } else {
                String label;
                float size;
                if (i >= 13) {
                    label = classicLabels[i];
                    size = 26;
                } else {
                    // A small slot whose kind is not 18 draws only an icon and skips the label
                    // through continue; kind 18 gets a text label instead.
                    if (key != 18) {
                        float cx = w / 2 + x, cy = h / 2 + y;
                        int iconColor = sel ? accentColor(i) : -460037;
                        // Icon size is 6912 divided by the slot's entry in DrawUtils.levelSizes,
                        // placed by the fractions px and py of that size from the tile centre;
                        // slot 8 shifts left with 0.4375 and slot 9 up with 0.453125.
                        float icon = 6912f / DrawUtils.levelSizes[i - 8];
                        float px = 0.5f;
                        float py = i == 9 ? 0.453125f : 0.5f;
                        if (i == 8) px = 0.4375f;
                        c.clipCircle(i == 9 ? 14 : i > 9 ? i - 1 : i, cx - px * icon, cy - py * icon, icon, iconColor);
                        continue;
                    }
                    label = !PremiumUi.enabled() ? "Обновления" : "Premium";
                    size = 19;
                }
                drawCenteredLabel(c, label, x, y, w, h, size, accent);
            }
        }
    }

    /**
     * Returns -1 for an index outside 0..14 with premium or 0..9 without; for example a
     * non-premium index 9 gives settingsIds[9] = 9 and index 12 gives -1.
     */
    public static int itemKind(SettingsState s, int index) {
        int key = index >= 0 && index < (s.premium ? 15 : 10)
                ? (s.premium ? (s.controlLayout ? s.buttonOrder[index] : HomeUtils.buttonIds[index]) : settingsIds[index])
                : -1;
        // Kind 18 is reported as 15 whenever PremiumUi.enabled() is false, so callers see kind 18
        // only while premium UI is available.
        return key == 18 && !PremiumUi.enabled() ? 15 : key;
    }

    /**
     * Finds the first of the 15 HomeUtils.buttonIds positions holding kind and returns the
     * settingsLabels entry at that position; -1 or an unlisted kind gives "Команда".
     */
    public static String itemTitle(int kind) {
        int source = -1;
        for (int i = 0; i < 15; i++) {
            if (HomeUtils.buttonIds[i] == kind) {
                source = i;
                break;
            }
        }
        return source >= 0 ? settingsLabels[source] : "Команда";
    }

    /**
     * Draws a full frame: the settings catalog when inCatalog, the movie picker or premium control
     * panel for their screens, or otherwise the home view with top bar, dock and labels, followed
     * by drawScreen for any overlay.
     */
    public static void drawHomeFrame(PaintSurface c, SettingsState s) {
        // Focus is normalised first so the highlights below match a reachable target.
        fixState(s);
        if (s.inCatalog) {
            ModalBackdrop.wallpaper(c);
            c.drawBitmap(0, 0, 1920, 1080, 0, 1611074840, 0, 0);
            c.drawBitmap(112, 82, 1696, 928, 32, 1610612736, 0, 0);
            c.drawRoundRect(100, 70, 1696, 928, 28);
            c.drawBitmap(100, 70, 1696, 928, 28, -1944050899, 1358954495, 1);
            c.drawBitmap(500, 88, 1276, 890, 18, -316398034, 0, 0);
            c.drawArc(480, 96, 480, 974, 822083583, 1);
            c.drawText("tvOS HOME", 138, 133, 30, -460037);
            c.drawText("Настройки", 138, 171, 22, -856886540);
            // Icon colours and ids per catalog row; menuTitles returns 8 rows with premium and 6
            // without, so only that many entries are read.
            int[] colors = {-6989349, -11512730, -13002517, -11759136, -7969104, -13139090, -13009529, -4884139};
            int[] ids = {2, 8, 3, 6, 15, 16, 17, 7};
            String[] titles = menuTitles(s);
            for (int i = 0; i < titles.length; i++) {
                float top = i * 76 + 220;
                boolean active = i == s.catalogIndex;
                // The current row's highlight changes with focusList, which handleKey sets when
                // back is pressed inside the list.
                c.drawBitmap(120, top, 340, 62, 12, active ? (s.focusList ? -14386722 : 1347191733) : 0, 0, 0);
                c.drawBitmap(134, top + 13, 36, 36, 8, colors[i], 822083583, 1);
                // Premium rows 4 to 6 use clipCircle icons; other rows draw a small shape chosen
                // by id, and ids without their own branch fall to the final shape.
                if (s.premium && i >= 4 && i <= 6) {
                    c.clipCircle(ids[i], 138, top + 17, 28, -460037);
                } else {
                    float icy = top + 31;
                    int id = ids[i];
                    if (id == 9) {
                        c.drawBitmap(141, icy - 8, 22, 16, 4, 0, -460037, 2);
                        c.drawCircle(149, icy - 5, 10, -460037);
                    } else if (id == 8) {
                        c.drawBitmap(142, icy - 10, 20, 20, 10, 0, -460037, 2);
                        c.drawArc(152, icy - 6, 152, icy, -460037, 2);
                        c.drawArc(152, icy, 157, icy + 3, -460037, 2);
                    } else if (id == 6) {
                        for (int line = -1; line <= 1; line++) {
                            float ly = icy + line * 6;
                            c.drawArc(142, ly, 162, ly, -460037, 2);
                            c.drawBitmap(152 + (line == 0 ? 3 : -5), ly - 2, 4, 4, 2, -460037, 0, 0);
                        }
                    } else if (id == 2) {
                        for (int sx = 0; sx < 2; sx++) for (int sy = 0; sy < 2; sy++) {
                            c.drawBitmap(143 + sx * 11, sy * 11 + (icy - 9), 7, 7, 2, -460037, 0, 0);
                        }
                    } else if (id == 5) {
                        c.drawBitmap(141, icy - 2, 22, 12, 6, -460037, 0, 0);
                        c.drawBitmap(146, icy - 9, 14, 15, 7, -460037, 0, 0);
                    } else if (id == 3) {
                        float low = icy + 8;
                        float high = icy - 4;
                        c.drawArc(142, low, 150, high, -460037, 2);
                        c.drawArc(150, high, 157, low, -460037, 2);
                        c.drawArc(157, low, 162, icy + 1, -460037, 2);
                    } else {
                        c.drawBitmap(142, icy - 10, 20, 20, 10, 0, -460037, 2);
                        c.drawArc(152, icy - 2, 152, icy + 6, -460037, 2);
                        c.drawBitmap(151, icy - 7, 2, 2, 1, -460037, 0, 0);
                    }
                }
                drawTextAt(c, menuTitles(s)[i], 184, top + 31, 25, -460037);
            }
            // Screen 19 draws a fixed support page and returns before the generic list.
            if (s.screen == 19) {
                c.drawText("Поддержать автора", 548, 149, 35, -460037);
                c.drawText("Помочь проекту оставаться бесплатным", 548, 192, 22, -856886540);
                c.drawBitmap(548, 236, 1178, 590, 22, -13486786, 553648127, 1);
                c.drawText("Спасибо, что пользуетесь tvOS HOME", 596, 305, 32, -460037);
                c.drawText("Я создал лаунчер с нуля и продолжаю его развивать.", 596, 365, 26, -856886540);
                c.drawText("Для работы проекта нужны сервер и бот поддержки.", 596, 407, 26, -856886540);
                c.drawText("Если хотите помочь, наведите камеру телефона", 596, 467, 26, -460037);
                c.drawText("на QR-код и выберите сумму на странице CloudTips.", 596, 509, 26, -460037);
                c.drawBitmap(1112, 553, 244, 244, 16, -1, 0, 0);
                c.end();
                c.drawText("Поддержка добровольная", 596, 760, 24, -856886540);
                return;
            }
            // Title and subtitle of the section on the right come from catalogIndex and screen.
            c.drawText(menuTitles(s)[s.catalogIndex], 548, 149, 35, -460037);
            String subtitle = s.screen == 4 ? "Встроенные сцены и свои медиа"
                    : s.screen == 20 ? (s.premium ? "Кнопка Home, виджеты и кино на вечер" : "Выберите, что открывать по кнопке Home")
                    : s.screen == 21 ? "Свои часы, обои и приложения"
                    : s.screen == 22 ? "Автоматический выбор профиля на главном экране"
                    : s.screen == 23 ? "Копия настроек сохраняется на ТВ. Внутренняя копия удалится при удалении tvOS HOME."
                    : "Настройте главный экран под себя";
            c.drawText(subtitle, 548, 192, 22, -856886540);
            String[] items = menuItems(s);
            // Seven rows from scrollStart, each rowHeight tall: 60 on screen 2, 96 on screen 4, 86
            // otherwise.
            int start = scrollStart(s), visible = 7;
            float row = rowHeight(s);
            c.drawBitmap(534, 226, 1210, Math.min(items.length, visible) * row, 16, -13486786, 553648127, 1);
            for (int i = start; i < Math.min(items.length, start + visible); i++) {
                float top = (i - start) * row + 226;
                // The list row highlight shows only while focus is in the list, that is while
                // focusList is false.
                boolean active = !s.focusList && i == s.cursor && !s.needsRedraw;
                c.drawBitmap(540, top + 4, 1198, row - 8, 12, active ? -14131815 : 0, 0, 0);
                if (i > start) c.drawArc(556, top, 1722, top, 620756991, 1);
                // Wallpaper rows: row 0 previews the user's own media; then
                // PremiumUi.wallpaperAction picks the row type, with 1 a downloadable pack, 10 a
                // video set, and any other value a built-in wallpaper slot.
                if (s.screen == 4) {
                    if (i == 0) {
                        c.onBounds(552, top + 10, 128, 72);
                        // save() runs even when clearCanvas throws, so the preview area set by
                        // onBounds is always followed by it.
                        try {
                            c.clearCanvas();
                        } finally {
                            c.save();
                        }
                        drawTextAt(c, items[i], 708, top + 32, 27, -460037);
                        drawTextAt(c, s.photoHint, 708, top + 66, 21, -856886540);
                        drawTextEndingAt(c, s.hasPhoto ? "Выбрано" : "›", 1704, row / 2f + top, 23);
                    } else if (PremiumUi.wallpaperAction(s, i) == 1) {
                        // Downloadable pack row: a coloured tile with a short label, and a note
                        // that changes when premium UI is available.
                        c.drawBitmap(552, top + 10, 128, 72, 12, -7723937, 2013252845, 1);
                        drawCenteredLabel(c, "GTA", 552, top + 10, 128, 72, 32, -460037);
                        drawTextAt(c, items[i], 708, top + 32, 27, -460037);
                        drawTextAt(c, !PremiumUi.enabled() ? "4 изображения · загрузка по выбору" : "4 изображения · загрузка по выбору · Premium", 708, top + 66, 21, -856886540);
                        drawTextEndingAt(c, "›", 1704, row / 2f + top, 23);
                    } else if (PremiumUi.wallpaperAction(s, i) == 10) {
                        c.drawBitmap(552, top + 10, 128, 72, 12, 858741365, 1358954495, 1);
                        DrawUtils.movieIcon(c, 594, top + 24, 44, -460037);
                        drawTextAt(c, items[i], 708, top + 32, 27, -460037);
                        drawTextAt(c, "4 сезонные сцены · без звука", 708, top + 66, 21, -856886540);
                        drawTextEndingAt(c, "›", 1704, row / 2f + top, 23);
                    } else {
                        // A built-in wallpaper's slot is its action minus 2, for example action 4
                        // gives slot 2 and so kind wallpaperIndexes[2] = 2, which is marked
                        // "Выбрано" while no photo is set.
                        int slot = PremiumUi.wallpaperAction(s, i) - 2;
                        c.setOffset(slot, 552, top + 10);
                        drawTextAt(c, items[i], 708, row / 2f + top, 27, -460037);
                        drawTextEndingAt(c, (!s.hasPhoto && s.wallpaperKind == wallpaperIndexes[slot]) ? "Выбрано" : "›",
                                1704, row / 2f + top, 23);
                    }
                } else {
                    // Screen 21 shows profileName on row 0, screen 22 shows scheduleDetails[i - 1]
                    // on rows 1 to scheduleDetails.length, and other rows start with no right-hand
                    // value.
                    String item = items[i], action = s.screen == 21 && i == 0 ? s.profileName
                            : (s.screen == 22 && i > 0 && i <= s.scheduleDetails.length ? s.scheduleDetails[i - 1] : "");
                    boolean info = s.screen == 21 || s.screen == 22 || s.screen == 23;
                    // Non-info rows written as "Label: value" split at the first ": ", so "Шрифт:
                    // Моно" shows "Шрифт" on the left and "Моно" right-aligned.
                    int split = info ? -1 : item.indexOf(": ");
                    if (split >= 0) {
                        action = item.substring(split + 2);
                        item = item.substring(0, split);
                    }
                    // Info screens keep the whole text and cut the left side to 650 px and the
                    // right side to 440 px.
                    if (info) {
                        item = fitText(c, item, 27, 650);
                        action = fitText(c, action, 25, 440);
                    }
                    float cy = row / 2f + top;
                    drawTextAt(c, item, 562, cy, 27, -460037);
                    // A row with no value shows a chevron, except on screen 12.
                    if (!action.isEmpty()) drawTextEndingAt(c, action, 1704, cy, 25);
                    else if (s.screen != 12) drawTextEndingAt(c, "›", 1704, cy, 28);
                }
            }
            // Screen 2 adds a 448 by 252 live clock preview inside its own bounds, with a caption
            // 34 px to the right of the box.
            if (s.screen == 2) {
                float fx = 548, fy = 664, fw = 448, fh = 252;
                c.onBounds(fx, fy, fw, fh);
                try {
                    c.clearCanvas();
                    c.drawBitmap(0, 0, 1920, 1080, 0, s.night ? 1879643174 : 352917024, 0, 0);
                    if (s.clockVisible) drawPreview(c, s);
                } finally {
                    c.save();
                }
                c.drawBitmap(fx, fy, fw, fh, 16, 0, 1525018098, 1.5f);
                drawTextAt(c, "Предпросмотр", fx + 482, fy + 89, 27, -460037);
                String detail;
                if (!s.clockVisible) {
                    detail = "Часы скрыты";
                } else if (s.clockLayout != 2) {
                    detail = "Расположение, размер и цвет на экране";
                } else {
                    // For the depth layout, the wallpaper kind selects what to test: kind 3 tests
                    // s.depthMask, kinds 0, 1 and 6 test a CurveData path, and other kinds count
                    // as having none, which picks depthKey or a fallback text.
                    int wallpaper = s.wallpaperKind;
                    detail = (wallpaper == 3 ? s.depthMask != null
                            : (wallpaper != 0 ? wallpaper != 1 ? wallpaper != 6 ? null : CurveData.pathMid : CurveData.pathDown : CurveData.pathUp) != null)
                            ? (s.clockDepth == 0 ? "Время перед пейзажем" : "Глубина зависит от положения у силуэта")
                            : (s.depthKey.isEmpty() ? "Для этих обоев часы без перекрытия" : s.depthKey);
                }
                drawTextAt(c, detail, fx + 482, fy + 138, 23, -856886540);
            }
            return;
        }

        // Screen 24 draws the movie picker only while premium cinema is enabled; otherwise the
        // state falls back to the home screen 0 and continues.
        if (s.screen == 24) {
            if (s.premium && s.cinemaEnabled) {
                HomeUtils.drawMoviePicker(c, s.selection);
                return;
            }
            s.screen = 0;
        }
        // Premium control panel: draws its own backdrop and skips the panel while needsRedraw is
        // set.
        if (s.screen == 1 && s.premium) {
            ModalBackdrop.control(c);
            if (!s.needsRedraw) drawSettingsPanel(c, s);
            return;
        }

        float barY = 72, barH = 88;
        // When beginMenu returns true the home layer is skipped and only drawScreen runs below.
        if (!ModalBackdrop.beginMenu(c, s)) {
            c.clearCanvas();
            c.drawBitmap(0, 0, 1920, 1080, 0, s.night ? 1879643174 : 352917024, 0, 0);
            // Reset before the preview so updateHeight, which only raises the value, starts from
            // 488 each frame.
            s.clockBottom = 488;
            c.begin();
            if (s.clockVisible) drawPreview(c, s);
            c.beginFrame();

            // The top-right control button has focus only on the home screen with the menu active,
            // target 1, the dock not forced and no pending redraw.
            boolean topFocus = s.screen == 0 && s.menuActive && s.focusTarget == 1 && !s.forceDock && !s.needsRedraw;
            if (!s.forceDock && !s.premium) {
                HomeUtils.drawTopBar(c, s);
            }
            if (!s.forceDock && s.premium) {
                // The tooltip anchor moves 104 px left when the cinema button is present, so a
                // tooltip starts at 1342 instead of 1446.
                float toyX = isWallpaperActive(s) ? 1624 : 1728;

                float powerX = 1728;
                c.drawRoundRect(powerX, barY, barH, barH, barH / 2);
                if (topFocus) c.drawBitmap(powerX, barY, barH, barH, barH / 2, -218826500, -460037, 2);
                int powerColor = topFocus ? -16087809 : -460037;
                // Both icons sit at the same x inside the 88 px round button, one above the other.
                c.clipCircle(12, 1755.2F, 87.600006F, 33.6F, powerColor);
                c.clipCircle(13, 1755.2F, 110.8F, 33.6F, powerColor);

                if (topFocus) {
                    float pw = 266, ph = 52, px = toyX - 282, py = 94;
                    c.drawRoundRect(px, py, pw, ph, 26);
                    c.drawBitmap(px, py, pw, ph, 26, -1725945292, 1442840575, 1);
                    drawCenteredLabel(c, "Панель управления", px, py, pw, ph, 24, -460037);
                }

                // The cinema button appears only when isWallpaperActive, that is with premium
                // cinema placed in the top bar; focus target 2 selects it.
                if (isWallpaperActive(s)) {
                    boolean wallpaperFocus = s.menuActive && s.focusTarget == 2 && s.screen == 0 && !s.needsRedraw;
                    float wallpaperX = 1624;
                    c.drawRoundRect(wallpaperX, barY, barH, barH, barH / 2);
                    if (wallpaperFocus) c.drawBitmap(wallpaperX, barY, barH, barH, barH / 2, -218826500, -460037, 2);
                    int wallpaperColor = wallpaperFocus ? -16087809 : -460037;
                    DrawUtils.movieIcon(c, wallpaperX + 24, barY + 24, 40, wallpaperColor);

                    if (wallpaperFocus) {
                        float pw = 260, ph = 52, px = toyX - 276, py = 94;
                        c.drawRoundRect(px, py, pw, ph, 26);
                        c.drawBitmap(px, py, pw, ph, 26, -1725945292, 1442840575, 1);
                        drawCenteredLabel(c, "Кино на вечер", px, py, pw, ph, 24, -460037);
                    }
                }
            }

            HomeNetwork.draw(c, s);

            if (isPremiumPanelVisible(s)) {
                ColorUtils.drawPremiumPill(c, s.screen == 0 && s.menuActive && s.focusTarget == 3 && !s.needsRedraw);
            }
            c.drawRoundRect(320, 828, 1280, 168, 42);
            // itemCount is at least 1, because an empty dock counts the all-apps slot, so cell
            // never divides by zero.
            int start = scrollOffset(s), visible = Math.min(8, itemCount(s));
            // The 1208 px dock interior is split evenly: 5 visible items give cells of 241.6.
            float cell = 1208f / visible;
            // Icon size comes from dockSize (88, 108 or 120) but is capped at the cell minus 24;
            // with 8 cells of 151 the cap is 127, so 120 still fits.
            float iconSize = Math.min(new float[]{88, 108, 120}[s.dockSize], cell - 24);
            for (int i = start; i < start + visible; i++) {
                // Icons are centred in their cells from x 356: with cell 241.6 and icon 108 the
                // first slot starts at 422.8.
                float slotX = (cell - iconSize) / 2 + ((i - start) * cell + 356);
                boolean focused = !s.menuActive && s.screen == 0 && s.selectedIndex == i && !s.needsRedraw;
                float focusScale = 0;
                // The focused icon grows by up to 8 px as fade goes from 0 to 1 and moves 4 px
                // left to stay centred.
                if (focused) focusScale = Math.max(0, Math.min(1, s.fade));
                float size = focusScale * 8 + iconSize;
                float x = slotX - focusScale * 4;
                // Vertically centred in a 120 px band starting at y 852.
                float y = (120 - size) / 2 + 852;
                if (focused) {
                    float ring = size + 20;
                    float outer = ring + 4;
                    c.drawBitmap(x - 12, y - 12, outer, outer, 34, 0, -1722787228, 3);
                    boolean editMode = s.reorderMode;
                    c.drawBitmap(x - 10, y - 10, ring, ring, 32, editMode ? 1431476443 : 587202559, editMode ? -5646081 : -460037, 4);
                }
                // Indexes past dockLabels are special slots, tested in the order cinema, inputs,
                // settings, with the all-apps placeholder last.
                if (i >= s.dockLabels.length) {
                    c.drawBitmap(x, y, size, size, 27, 587202559, 1157627903, 1);
                    float glyph = size * 0.46f;
                    float inset = (size - glyph) / 2;
                    float gx = x + inset;
                    float gy = y + inset;
                    if (isAddSlot(s, i)) {
                        DrawUtils.movieIcon(c, gx, gy, glyph, -460037);
                    } else if (isSecondarySlot(s, i)) {
                        float half = size / 2;
                        float stageSize = size * 0.4f * 192 / 150;
                        c.clipCircle(8, x + half - 84 * stageSize / 192, y + half - stageSize / 2, stageSize, -460037);
                    } else if (isTertiarySlot(s, i)) {
                        if (s.premium) {
                            c.clipCircle(11, gx, gy, glyph, -460037);
                        } else {
                            float half = size / 2;
                            float cx = x + half, cy = y + half;
                            c.drawBitmap(cx - 14, cy - 14, 28, 28, 14, 0, -460037, 3);
                            c.drawBitmap(cx - 5, cy - 5, 10, 10, 5, 0, -460037, 3);
                            for (int ray = 0; ray < 8; ray++) {
                                double a = ray * Math.PI / 4;
                                c.drawArc((float) Math.cos(a) * 15 + cx, (float) Math.sin(a) * 15 + cy,
                                        (float) Math.cos(a) * 21 + cx, (float) Math.sin(a) * 21 + cy, -460037, 4);
                            }
                        }
                    } else {
                        DrawUtils.appPlaceholder(c, gx, gy, glyph, -460037);
                    }
                } else if (!c.clipRect(x, y, size, i)) {
                    // Applies when clipRect returns false for the app tile, drawing the three-dot
                    // placeholder instead.
                    drawLoadingTile(c, x, y, size);
                }
            }

            // The name bubble follows the same slot order as the icons; selectedIndex was clamped
            // into the visible window by scrollOffset.
            if (!s.menuActive && s.screen == 0 && !s.forceDock && !s.needsRedraw) {
                String label = s.selectedIndex < s.dockLabels.length ? s.dockLabels[s.selectedIndex]
                        : (isAddSlot(s, s.selectedIndex) ? "Кино на вечер"
                        : (isSecondarySlot(s, s.selectedIndex) ? "Входы"
                        : (isTertiarySlot(s, s.selectedIndex) ? "Настройки"
                        : (s.reorderMode ? "Выбрать приложения" : "Все приложения"))));
                float[] nameSize = c.measureGlyphs(label, 25, 1);
                float labelW = nameSize[2] - nameSize[0];
                // Centre of the selected cell, which the bubble and its text are centred on.
                float selectedX = cell / 2 + ((s.selectedIndex - start) * cell + 356);
                c.drawRoundRect(selectedX - labelW / 2 - 18, 770, labelW + 36, 44, 14);
                drawTextCentered(c, label, selectedX, 801, 25, -460037, 1);
            }

            if (s.reorderMode && s.screen == 0 && !s.needsRedraw) {
                // The reorder hint bar is centred: (1920 - 740) / 2 = 590, sitting 75 px above the
                // bottom edge.
                float hw = 740, hh = 52, hx = (1920 - hw) / 2, hy = 1080 - 75;
                c.drawBitmap(hx, hy, hw, hh, 18, -820041419, 0, 0);
                drawCenteredLabel(c, "← → переместить   ·   ↓ действия   ·   OK готово", hx, hy, hw, hh, 24, -460037);
            }
            HomeSupport.draw(c, s);
            // The home screen ends here; any other screen closes the menu backdrop and then draws
            // its overlay.
            if (s.screen == 0) return;
            ModalBackdrop.finishMenu(c);
        }
        drawScreen(c, s);
    }

    /**
     * Keeps focusTarget on a target that the current mode draws; -5 is left untouched.
     */
    public static void fixState(SettingsState s) {
        int zone = s.focusTarget;
        if (zone == -5) return;
        // Target 3, the premium pill, only exists while PremiumUi.enabled() is true.
        if (zone == 3 && !PremiumUi.enabled()) s.focusTarget = 1;
        // Without premium, an active home menu accepts targets -3, 0, 1 and 3, and -4 only while
        // the help is shown; anything else becomes 1.
        if (!s.premium) {
            if (s.screen == 0 && s.menuActive) {
                int current = s.focusTarget;
                if (current != -3 && current != 0 && current != 1 && current != 3 && (current != -4 || s.hideHomeHelp)) {
                    s.focusTarget = 1;
                }
            }
            return;
        }
        // With premium, an active home menu keeps target 3 only while isPremiumPanelVisible and
        // target 2 only while isWallpaperActive; any other target becomes 1.
        if (s.screen == 0 && s.menuActive && (s.focusTarget != 3 || !isPremiumPanelVisible(s))
                && (s.focusTarget != 2 || !isWallpaperActive(s))) {
            s.focusTarget = 1;
        }
    }

    /**
     * The premium pill is shown only to non-premium users, on the home screen outside the catalog
     * and without a forced dock.
     */
    public static boolean isPremiumPanelVisible(SettingsState s) {
        return PremiumUi.enabled() && !s.premium && !s.forceDock && s.screen == 0 && !s.inCatalog;
    }

    /**
     * Placement 1 puts cinema in the top bar; placement 0 puts it in the dock instead through
     * extraSlotCount.
     */
    public static boolean isWallpaperActive(SettingsState s) {
        return s.premium && s.cinemaEnabled && s.cinemaPlacement == 1;
    }

    /**
     * Back handling, in priority order: leave the movie picker, return from inputs or memory to
     * the panel, step out of the catalog, or return to home.
     */
    public static void handleKey(SettingsState s) {
        if (s.screen == 24) {
            s.screen = 0;
            s.menuActive = isWallpaperActive(s);
            s.focusTarget = s.menuActive ? 2 : 1;
            // Leaving the movie picker selects the dock's cinema slot when one exists, and focuses
            // the top bar button when cinema sits there.
            if (isAddSlot(s, s.dockLabels.length)) s.selectedIndex = s.dockLabels.length;
            return;
        }
        // Inputs (17) and memory (14) return to panel 1 with the cursor on slot 8 or slot 2, the
        // tiles that open them.
        if (s.screen == 17 || s.screen == 14) {
            s.cursor = s.screen == 17 ? 8 : 2;
            s.screen = 1;
            return;
        }
        // The first back in the catalog moves focus to the left menu; the second leaves it for
        // panel 1 with cursor 12 with premium or 6 without.
        if (s.inCatalog) {
            if (!s.focusList) {
                s.focusList = true;
                s.cursor = 0;
            } else {
                s.inCatalog = false;
                s.screen = 1;
                s.cursor = s.premium ? 12 : 6;
            }
            return;
        }
        // Coming back from panel 1 keeps the home menu active on target 1, and any reorder mode is
        // cancelled.
        boolean openedOtherPanel = s.screen == 1;
        s.screen = 0;
        s.menuActive = openedOtherPanel;
        s.focusTarget = 1;
        s.reorderMode = false;
    }

    /**
     * Right-aligns text so its glyph bounds end at right, in the fixed secondary colour, centred
     * vertically on cy.
     */
    public static void drawTextEndingAt(PaintSurface c, String text, float right, float cy, float size) {
        float[] b = c.measureGlyphs(text, size, 1);
        c.drawText(text, right - b[2], cy - (b[1] + b[3]) / 2, size, -856886540);
    }

    public static int rowHeight(SettingsState s) {
        int screen = s.screen;
        return screen == 2 ? 60 : screen == 4 ? 96 : 86;
    }

    /**
     * measureGlyphs bounds are read as left, top, right, bottom; subtracting b[0] puts the left
     * edge at x, and with top -20 and bottom 4 the baseline lands at cy + 8.
     */
    public static void drawTextAt(PaintSurface c, String text, float x, float cy, float size, int color) {
        float[] b = c.measureGlyphs(text, size, 1);
        c.drawText(text, x - b[0], cy - (b[1] + b[3]) / 2, size, color);
    }

    /**
     * Without premium the section list drops 21, 22 and 23 and adds 19, and stays aligned with
     * menuTitles.
     */
    public static int[] menuSections(SettingsState s) {
        return s.premium ? mainMenuIds : new int[]{8, 2, 4, 20, 19, 12};
    }

    public static String[] menuTitles(SettingsState s) {
        return s.premium ? mainMenuTitles
                : new String[]{"Приложения", "Часы", "Обои", "Главный экран", "Поддержать автора", "О приложении"};
    }

    // Event title shortened code point by code point until title and time fit the width.
    public static String eventLabel(TranslatingCanvas canvas, SettingsState s, float size, int style, float maxWidth) {
        // Returns "" when weather is hidden or the formatted text is empty; the title is capped at
        // 32 code points, and each loop pass drops one more and adds an ellipsis, so a
        // 40-code-point title is first tried at 32 with "…".
        if (!s.showWeather) {
            return "";
        }
        String time = WeatherFormatter.formatTemperature(s.clock, System.currentTimeMillis());
        if (time.isEmpty()) {
            return "";
        }
        String title = s.clock.text;
        int total = title.codePointCount(0, title.length());
        int keep = Math.min(32, total);
        while (true) {
            PaintSurface target = canvas.delegate;
            // Once no title code point fits, the time text alone is returned if it fits, otherwise
            // "".
            if (keep <= 0) {
                return target.measureText(time, size, style) <= maxWidth ? time : "";
            }
            String candidate = title.substring(0, title.offsetByCodePoints(0, keep))
                    + (keep < total ? "\u2026" : "") + " " + time;
            if (target.measureText(candidate, size, style) <= maxWidth) {
                return candidate;
            }
            keep--;
        }
    }

    /**
     * Centres the glyph bounds in the rectangle: with w 100, left 2 and right 62, x + 18 is used,
     * so the ink spans x + 20 to x + 80.
     */
    public static void drawCenteredLabel(PaintSurface c, String text, float x, float y, float w, float h, float size, int color) {
        float[] b = c.measureGlyphs(text, size, 1);
        c.drawText(text, (w - b[0] - b[2]) / 2 + x, (h - b[1] - b[3]) / 2 + y, size, color);
    }

    /**
     * Centres horizontally only; y is used directly as the baseline, and the text is drawn through
     * drawTextShadowed.
     */
    public static void drawTextCentered(PaintSurface c, String text, float cx, float y, float size, int color, int style) {
        float[] b = c.measureGlyphs(text, size, style);
        c.drawTextShadowed(text, cx - (b[0] + b[2]) / 2, y, size, color, style);
    }

    /**
     * 1 when premium cinema is placed in the dock, giving it the slot right after the app labels.
     */
    public static int extraSlotCount(SettingsState s) {
        return s.premium && s.cinemaEnabled && s.cinemaPlacement == 0 ? 1 : 0;
    }

    /**
     * With weatherPlacement 0 and a non-empty event, the event is appended to the date, and the
     * centre is clamped so the line stays between x 104 and 1816.
     */
    public static void drawDateLine(TranslatingCanvas canvas, SettingsState s, float cx, float y, float size, int color, int style) {
        String event = s.weatherPlacement != 0 ? "" : eventLabel(canvas, s, size, style, 550);
        if (event.isEmpty()) {
            drawTextCentered(canvas, s.dateLabel, cx, y, size, color, style);
            return;
        }
        String line = s.dateLabel + "  ·  " + event;
        float[] b = canvas.delegate.measureGlyphs(line, size, style);
        float half = (b[2] - b[0]) / 2;
        // Example: half-width 400 and cx 1700 give min(1416, 1700) = 1416, and max(504, 1416)
        // keeps 1416.
        drawTextCentered(canvas, line, Math.max(104 + half, Math.min(1816 - half, cx)), y, size, color, style);
    }

    /**
     * Combines weight and font into one style number, tens for weight and units for font: weight 2
     * with font 3 gives 23.
     */
    public static int clockTypeface(SettingsState s) {
        return s.clockWeight * 10 + s.clockFont;
    }

    /**
     * Skips empty text; the pill is 12 px wider than the text on each side and 44 tall, centred on
     * cy; with alignRight, x is taken as the right edge.
     */
    public static void drawBadge(TranslatingCanvas canvas, String text, float x, float cy, float size, boolean alignRight) {
        if (text.isEmpty()) {
            return;
        }
        float[] b = canvas.delegate.measureGlyphs(text, size, 1);
        float w = b[2] - b[0] + 24;
        if (alignRight) {
            x -= w;
        }
        canvas.drawBitmap(x, cy - 22, w, 44, 15, -1037882314, 939524095, 1);
        drawTextAt(canvas, text, x + 12, cy, size, -460037);
    }

    /**
     * rect is x, y, width, height, and points on the edges count as inside.
     */
    public static boolean contains(float[] rect, float px, float py) {
        return px >= rect[0] && px <= rect[0] + rect[2] && py >= rect[1] && py <= rect[1] + rect[3];
    }

    public static void drawTextLeft(PaintSurface c, String text, float x, float cy, float size, int color) {
        float[] b = c.measureGlyphs(text, size, 1);
        c.drawText(text, x - b[0], cy - (b[1] + b[3]) / 2, size, color);
    }

    /**
     * Slot count: apps, the cinema slot, the all-apps slot when shown or when the dock is empty,
     * then the inputs and settings buttons; 5 apps with all of these shown give 9.
     */
    public static int itemCount(SettingsState s) {
        return s.dockLabels.length + extraSlotCount(s) + (hasNoItems(s) ? 1 : 0)
                + (s.showDockInputs ? 1 : 0) + (s.showDockSettings ? 1 : 0);
    }

    /**
     * Clamps selectedIndex and scrollRow, then scrolls just enough to reveal the selection, and
     * stores and returns the new scrollRow.
     */
    public static int scrollOffset(SettingsState s) {
        s.selectedIndex = Math.max(0, Math.min(itemCount(s) - 1, s.selectedIndex));
        int visible = Math.min(8, itemCount(s));
        // Example: 12 slots and 8 visible allow offsets 0 to 4; selecting index 10 from offset 0
        // moves scrollRow to 3, showing slots 3 to 10.
        int offset = Math.max(0, Math.min(Math.max(0, itemCount(s) - visible), s.scrollRow));
        s.scrollRow = offset;
        int index = s.selectedIndex;
        if (index < offset) {
            s.scrollRow = index;
        } else if (index >= offset + visible) {
            s.scrollRow = index - visible + 1;
        }
        return s.scrollRow;
    }

    /**
     * Draws the clock in one of three layouts chosen by clockLayout, then optionally a weather
     * badge placed around the drawn bounds that the translating canvas tracks.
     */
    public static void drawClock(PaintSurface c, SettingsState s) {
        TranslatingCanvas canvas = ColorUtils.prepareBounds(c, s);
        int style = s.clockLayout;
        int[] colors = colorValues;
        int autoIndex = colorCount;
        PaintSurface target = canvas.delegate;
        if (style == 2) {
            TextLayoutEngine layout = CurveData.getCachedLayout(canvas, s);
            int colorIndex = s.clockColor;
            int color;
            if (colorIndex == autoIndex) {
                float centerX = layout.startX;
                float width = layout.textWidth;
                // The automatic colour is sampled from the area the text block covers, with night
                // passed along.
                color = canvas.getTextColor(centerX - width / 2, layout.topY, width, layout.blockHeight, s.night);
            } else {
                color = colors[colorIndex];
            }
            for (int i = 0; i < layout.glyphs.length; i++) {
                canvas.drawTextShadowed(layout.glyphs[i], layout.glyphX[i], layout.baseline, layout.textSize, color, layout.typeface);
            }
            float[] outline = layout.curve;
            if (outline != null) {
                canvas.setTransform(outline, s.night);
            }
            float[] b = target.measureGlyphs(s.dateLabel, 34, 1);
            float y = layout.topY - 18 - b[3];
            drawDateLine(canvas, s, layout.startX, y, 34, color, 1);
        } else {
            float[] sizes = fontSizes;
            float cx = 960;
            if (style == 1) {
                // Layout 1: the time at 58% of the font size, a vertical divider, and the date
                // split at the first comma into up to two lines; 196 px gives a 113.68 px time.
                float timeSize = 0.58f * sizes[s.clockSize];
                int typeface = clockTypeface(s);
                // "A, B" splits into "A" and "B"; without a comma the second line is empty and the
                // first line is centred on cy.
                String[] parts = s.dateLabel.split(",", 2);
                String first = parts[0];
                String second = parts.length > 1 ? parts[1].trim() : "";
                float[] tb = target.measureGlyphs(s.timeText, timeSize, typeface);
                float[] b1 = target.measureGlyphs(first, 31, 1);
                float[] b2 = target.measureGlyphs(second, 31, 1);
                float timeW = tb[2] - tb[0];
                float totalW = Math.max(b1[2] - b1[0], b2[2] - b2[0]) + (timeW + 44);
                int position = s.clockPosition;
                float left;
                // Position 1 centres the group, position 2 ends it at x 1810, and any other
                // position starts it at x 106; vertically position 3 uses y 690, position 2 y 350,
                // others y 254.
                if (position == 1) {
                    left = 960 - totalW / 2;
                } else if (position == 2) {
                    left = 1810 - totalW;
                } else {
                    left = 106;
                }
                float cy;
                if (position == 3) {
                    cy = 690;
                } else if (position == 2) {
                    cy = 350;
                } else {
                    cy = 254;
                }
                int colorIndex = s.clockColor;
                int color = colorIndex == autoIndex ? canvas.getTextColor(left, cy - 72, totalW, 144, s.night) : colors[colorIndex];
                canvas.drawTextShadowed(s.timeText, left - tb[0], cy - (tb[1] + tb[3]) / 2, timeSize, color, typeface);
                // The divider sits 22 px after the time and the date text 22 px after the divider.
                float divider = left + timeW + 22;
                canvas.drawArc(divider, cy - 30, divider, cy + 30, color, 2);
                float textX = divider + 22;
                boolean empty = second.isEmpty();
                int lineOffset = 19;
                drawTextAt(canvas, first, textX, cy - (empty ? 0 : 19), 31, color);
                if (!second.isEmpty()) {
                    drawTextAt(canvas, second, textX, cy + 19, 31, color);
                }
                float textEnd = textX + (empty ? b1[2] - b1[0] : b2[2] - b2[0]);
                // Space left before x 1816 after a 38 px margin; the inline badge is limited to
                // min(550, room).
                float room = 1816 - textEnd - 38;
                // With right alignment the badge goes under the block, ending at x 1810, at least
                // 36 px below the centre plus 29.
                if (s.clockPosition == 2) {
                    drawBadge(canvas, s.weatherPlacement != 0 ? "" : eventLabel(canvas, s, 28, 1, 550), 1810,
                            Math.max(36, (tb[3] - tb[1]) / 2) + cy + 29, 28, true);
                } else {
                    float maxW = Math.min(550, room);
                    drawBadge(canvas, s.weatherPlacement != 0 ? "" : eventLabel(canvas, s, 31, 1, maxW), textEnd + 16, cy + 19, 31, false);
                }
                // Only position 2 reports its bottom, through updateHeight, taken as the lower of
                // the time and the date block.
                if (s.clockPosition == 2) {
                    float timeBottom = (tb[3] - tb[1]) / 2 + cy;
                    float textCenter = cy + (second.isEmpty() ? 0 : lineOffset);
                    updateHeight(s, Math.max(timeBottom, Math.max(b1[3] - b1[1], b2[3] - b2[1]) / 2 + textCenter));
                }
            } else {
                float timeSize = sizes[s.clockSize];
                float[] tb = target.measureGlyphs(s.timeText, timeSize, clockTypeface(s));
                float[] hb = target.measureGlyphs(s.greeting, 38, 21);
                float[] db = target.measureGlyphs(s.dateLabel, 36, 21);
                // Layout 0 stacks greeting, time and date with 22 px gaps, centred on the widest
                // line.
                float maxW = Math.max(tb[2] - tb[0], Math.max(hb[2] - hb[0], db[2] - db[0]));
                int position = s.clockPosition;
                // Position 2 ends the widest line at x 1810, others except 1 start it at x 106.
                if (position != 1) {
                    cx = position == 2 ? 1810 - maxW / 2 : maxW / 2 + 106;
                }
                float totalH = hb[3] - hb[1] + 22 + tb[3] - tb[1] + 22 + db[3] - db[1];
                float top;
                // Top edge: position 3 ends the block at y 730; position 2 uses y 280 with
                // premium, otherwise min(200, 520 - totalH), so totalH 400 gives y 120; other
                // positions use y 164.
                if (position == 3) {
                    top = 730 - totalH;
                } else if (position == 2) {
                    if (s.premium) {
                        top = 280;
                    } else {
                        top = Math.min(200, 520 - totalH);
                    }
                } else {
                    top = 164;
                }
                if (s.clockPosition == 2) {
                    updateHeight(s, top + totalH);
                }
                int colorIndex = s.clockColor;
                int color = colorIndex == autoIndex ? canvas.getTextColor(cx - maxW / 2, top, maxW, totalH, s.night) : colors[colorIndex];
                drawTextCentered(canvas, s.greeting, cx, top - hb[1], 38, color, 21);
                float timeTop = hb[3] - hb[1] + 22 + top;
                drawTextCentered(canvas, s.timeText, cx, timeTop - tb[1], timeSize, color, clockTypeface(s));
                drawDateLine(canvas, s, cx, tb[3] - tb[1] + 22 + timeTop - db[1], 36, color, 21);
            }
        }
        // A separate weather badge is placed from the canvas's tracked min and max; when either
        // axis is empty no badge is drawn.
        if (s.weatherPlacement != 0 && s.showWeather) {
            float right = canvas.maxX;
            float left = canvas.minX;
            float[] bounds;
            if (right > left) {
                float bottom = canvas.maxY;
                float top = canvas.minY;
                if (bottom > top) {
                    bounds = new float[]{left, top, right, bottom};
                } else {
                    bounds = null;
                }
            } else {
                bounds = null;
            }
            String event = eventLabel(canvas, s, 28, 1, 550);
            if (bounds != null && !event.isEmpty()) {
                float[] b = target.measureGlyphs(event, 28, 1);
                float w = b[2] - b[0] + 24;
                int placement = s.weatherPlacement;
                // Placement 2 goes 20 px right of the bounds, 3 goes 20 px left, others are
                // centred horizontally; placement 1 sits above the top with its centre 42 px
                // higher, others are centred vertically.
                drawBadge(canvas, event,
                        placement == 2 ? bounds[2] + 20 : placement == 3 ? bounds[0] - 20 - w : (bounds[0] + bounds[2] - w) / 2,
                        (placement == 1 ? bounds[1] - 64 : (bounds[1] + bounds[3] - 44) / 2) + 22, 28, false);
            }
        }
    }

    // Without premium only the first two clock styles and five sizes are drawn.
    public static void drawPreview(PaintSurface c, SettingsState s) {
        // The real values are restored in finally, so the preview cap never overwrites the user's
        // stored choice, even if drawClock throws.
        int style = s.clockLayout;
        int size = s.clockSize;
        if (!s.premium) {
            s.clockLayout = Math.min(1, style);
            s.clockSize = Math.min(4, s.clockSize);
        }
        try {
            drawClock(c, s);
        } finally {
            s.clockLayout = style;
            s.clockSize = size;
        }
    }

    /**
     * Returns text unchanged if it fits or is at most one char long; otherwise removes the last
     * code point and appends "…" until it fits.
     */
    public static String fitText(PaintSurface c, String text, float size, float maxWidth) {
        String base = text;
        for (; text.length() > 1; text = base + "\u2026") {
            float[] b = c.measureGlyphs(text, size, 1);
            if (b[2] - b[0] <= maxWidth) {
                return text;
            }
            // When every code point has gone, text becomes "…" alone, the loop ends on its length
            // of 1 and "…" is returned even if it is wider than maxWidth.
            base = base.substring(0, base.offsetByCodePoints(base.length(), -1));
        }
        return text;
    }

    /**
     * Kinds 4 and 6 share one colour, 5 and 7 each have their own, and every other kind uses the
     * default accent.
     */
    public static int accentColor(int kind) {
        if (kind != 4 && kind != 6) {
            if (kind == 5) {
                return -16745560;
            }
            if (kind == 7) {
                return -2939344;
            }
            return -16747041;
        }
        return -6597120;
    }

    /**
     * Accepts exactly the values in wallpaperIndexes; 3 and values outside 0 to 8 are rejected.
     */
    public static boolean isValidWallpaper(int value) {
        return value == 0 || value == 1 || value == 2 || value == 4 || value == 5 || value == 6 || value == 7 || value == 8;
    }

    /**
     * True when the all-apps slot is shown, either by request or because the dock has no apps.
     */
    public static boolean hasNoItems(SettingsState s) {
        return s.showAllApps || s.dockLabels.length == 0;
    }

    /**
     * Uses element 6 of the inline colour list; three 8 px dots at offsets -26, -4 and 18 from the
     * centre span 52 px, so the row is centred.
     */
    public static void drawLoadingTile(PaintSurface c, float x, float y, float size) {
        c.drawBitmap(x, y, size, size, 27,
                new int[]{-460553, -15263458, -14081743, -15263973, -15724524, -16220673, 553648127}[6], 520093695, 1);
        for (int i = 0; i < 3; i++) {
            float half = size / 2;
            c.drawBitmap(x + half - 26 + i * 22, half + y - 4, 8, 8, 4, -460037, 0, 0);
        }
    }

    /**
     * The cinema slot, when present, directly follows the app labels.
     */
    public static boolean isAddSlot(SettingsState s, int index) {
        return extraSlotCount(s) == 1 && index == s.dockLabels.length;
    }

    /**
     * The inputs slot follows the cinema slot; with premium the all-apps slot comes before it,
     * without premium after the inputs and settings slots.
     */
    public static boolean isSecondarySlot(SettingsState s, int index) {
        return s.showDockInputs
                && index == extraSlotCount(s) + s.dockLabels.length + (s.premium && hasNoItems(s) ? 1 : 0);
    }

    /**
     * The settings slot follows the inputs slot when that is shown.
     */
    public static boolean isTertiarySlot(SettingsState s, int index) {
        return s.showDockSettings
                && index == extraSlotCount(s) + s.dockLabels.length + (s.premium && hasNoItems(s) ? 1 : 0)
                + (s.showDockInputs ? 1 : 0);
    }

    /**
     * Rows for each screen; drawScreen, drawHomeFrame and scrollStart all read this list, and
     * unknown screens get an empty array.
     */
    public static String[] menuItems(SettingsState s) {
        int screen = s.screen;
        // Profiles: non-premium users see one offer row, or nothing when premium UI is off; the
        // delete row appears only with multiple profiles.
        if (screen == 21) {
            if (!s.premium) {
                if (!PremiumUi.enabled()) {
                    return new String[0];
                }
                return new String[]{"Открыть профили с Premium"};
            }
            String startup = "При запуске: ".concat(s.askProfileStart ? "выбирать профиль" : "последний профиль");
            return s.multipleProfiles
                    ? new String[]{"Текущий профиль", "Создать профиль", "Переименовать профиль", "Удалить профиль", startup}
                    : new String[]{"Текущий профиль", "Создать профиль", "Переименовать профиль", startup};
        }
        if (screen == 22) {
            if (!s.premium) {
                if (!PremiumUi.enabled()) {
                    return new String[0];
                }
                return new String[]{"Расписание профилей с Premium"};
            }
            // Schedule: an "add" row comes first, so schedule label k is row k + 1, matching
            // scheduleDetails[i - 1] in the catalog list.
            String[] entries = s.scheduleLabels;
            String[] rows = new String[entries.length + 1];
            rows[0] = "Добавить расписание";
            System.arraycopy(entries, 0, rows, 1, entries.length);
            return rows;
        }
        if (screen == 23) {
            return new String[]{"Сохранить копию",
                    "Восстановить сохранённую копию",
                    "Сохранить в другую папку…",
                    "Восстановить из другого файла…",
                    "Сохранить внутри tvOS HOME"};
        }
        if (screen == 17) {
            return s.tvInputLabels;
        }
        // Panel rows: the first ten settingsItems without premium, or titles for all 15 slot kinds
        // with premium.
        if (screen == 1) {
            if (!s.premium) {
                return Arrays.copyOf(settingsItems, 10);
            }
            String[] rows = new String[15];
            for (int i = 0; i < 15; i++) {
                rows[i] = itemTitle(itemKind(s, i));
            }
            return rows;
        }
        if (screen == 13) {
            return new String[]{"Настройки главного экрана",
                    s.box ? "Настройки приставки" : "Настройки телевизора"};
        }
        if (screen == 8) {
            return new String[]{"Выбрать приложения",
                    s.showAllApps
                            ? "Скрыть кнопку «Все приложения» с панели"
                            : "Вернуть кнопку «Все приложения» на панель",
                    "Переместить иконки",
                    "Открыть все приложения",
                    "Удалить или отключить приложение",
                    "Все приложения в настройках ТВ",
                    s.showDockSettings
                            ? "Убрать кнопку «Настройки» с панели"
                            : "Вернуть кнопку «Настройки» на панель",
                    "Скрытые приложения",
                    s.showDockInputs
                            ? "Убрать кнопку «Входы» с панели"
                            : "Добавить кнопку «Входы» на панель"};
        }
        // homeStyle and dockSize index three-entry arrays, so each must be 0 to 2.
        if (screen == 11) {
            return new String[]{"Стекло: " + new String[]{"Лёгкое", "Среднее", "Плотное"}[s.homeStyle],
                    "Размер иконок: " + new String[]{"Маленький", "Средний", "Крупный"}[s.dockSize],
                    s.night ? "Затемнение: включено" : "Затемнение: выключено"};
        }
        // About screen rows depend on whether premium UI is enabled and whether the user has
        // premium.
        if (screen == 12) {
            boolean premium = s.premium;
            if (!PremiumUi.enabled()) {
                return new String[]{"Проверить обновления", "Поддержать автора"};
            }
            if (premium) {
                return new String[]{"Проверить обновления", "tvOS HOME Premium", "Премиум-группа", "Поддержать автора"};
            }
            return new String[]{"Проверить обновления", "tvOS HOME Premium", "Поддержать автора"};
        }
        if (screen == 14) {
            return new String[]{"Очистить кэш приложения", "Управление приложениями", s.memoryUsed, s.memoryFree};
        }
        // Home rows are passed through PremiumUi.homeRows, with the full list only for premium.
        if (screen == 20) {
            return PremiumUi.homeRows(s.premium
                    ? new String[]{"Сделать tvOS HOME главным",
                    "Вернуть штатный главный экран",
                    "Локальные виджеты",
                    "Кино на вечер",
                    "Погода",
                    "Группа поддержки Premium",
                    "Как настроить кнопку Home",
                    "Дополнительные возможности",
                    "Значки Wi-Fi и VPN",
                    "Расположение кнопок управления"}
                    : new String[]{"Сделать tvOS HOME главным",
                    "Вернуть штатный главный экран",
                    "Как настроить кнопку Home"});
        }
        if (screen == 2) {
            // Each row reads its own index into a fixed array; with premium, nine rows follow:
            // depth, grid move and clock visibility.
            String[] rows = {"Шрифт: " + fontNames[s.clockFont],
                    "Размер: " + sizeNames[s.clockSize],
                    "Цвет: " + colorNames[s.clockColor],
                    "Расположение: " + new String[]{"Слева сверху", "По центру", "Справа сверху", "Слева внизу"}[s.clockPosition],
                    "Толщина: " + new String[]{"По шрифту", "Обычная", "Жирная"}[s.clockWeight],
                    "Вид: " + new String[]{"Большие часы", "Время и дата рядом", "С глубиной"}[s.clockLayout]};
            String[] fullRows = Arrays.copyOf(rows, 9);
            fullRows[6] = "Перекрытие: " + (s.clockLayout == 2
                    ? new String[]{"Выключено", "Мягкое", "Обычное"}[s.clockDepth]
                    : "Для вида «С глубиной»");
            fullRows[7] = "Переместить по сетке";
            fullRows[8] = "Показывать часы: ".concat(s.clockVisible ? "Да" : "Нет");
            // Without premium the first eight rows are returned, rows 6 and 7 as Premium offers.
            // Style 2 is then shown as "Большие часы", matching the cap in drawPreview.
            if (!s.premium) {
                fullRows[5] = "Вид: ".concat(s.clockLayout == 1 ? "Время и дата рядом" : "Большие часы");
                fullRows[6] = "Дополнительные часы и глубина · Premium";
                fullRows[7] = "Переместить по сетке · Premium";
            }
            // Without premium the visibility row at index 8 is cut off.
            return !s.premium ? Arrays.copyOf(fullRows, 8) : fullRows;
        }
        // Wallpaper rows pass through PremiumUi.wallpaperRows, whose wallpaperAction later maps
        // each drawn row back to a type.
        if (screen == 4) {
            return PremiumUi.wallpaperRows(s, new String[]{"Свои фото и видео",
                    "Обои GTA 6 · скачать отдельно",
                    "Тропический рассвет",
                    "Лунное озеро",
                    "Дюны",
                    "Северное сияние",
                    "Золотой берег",
                    "Автомобиль",
                    "Абстракция",
                    "Новогодний домик",
                    "Видео из каталога"});
        }
        // Screen 9 is the action menu for the selected dock slot, with separate rows for the
        // cinema, inputs and settings slots.
        if (screen == 9 && isAddSlot(s, s.selectedIndex)) {
            return new String[]{"Настройки кино"};
        }
        if (s.screen == 9 && isSecondarySlot(s, s.selectedIndex)) {
            return new String[]{"Убрать кнопку «Входы»", "Выбрать приложения"};
        }
        if (s.screen == 9 && isTertiarySlot(s, s.selectedIndex)) {
            return new String[]{"Убрать кнопку «Настройки»", "Выбрать приложения"};
        }
        int current = s.screen;
        if (current == 9) {
            int index = s.selectedIndex;
            if (hasNoItems(s)) {
                // Position of the all-apps slot: without premium it follows the inputs and
                // settings buttons, with premium it comes directly after the apps and cinema slot,
                // as in isSecondarySlot.
                int allAppsSlot = extraSlotCount(s) + s.dockLabels.length
                        + (s.premium ? 0 : (s.showDockInputs ? 1 : 0) + (s.showDockSettings ? 1 : 0));
                if (index == allAppsSlot) {
                    return new String[]{"Скрыть кнопку «Все приложения»", "Выбрать приложения"};
                }
            }
            return new String[]{"Заменить приложение", "Убрать с панели", "Выбрать приложения"};
        }
        if (current == 3) {
            return s.appList;
        }
        if (current == 6) {
            return new String[]{"Wi-Fi", "Bluetooth",
                    s.box ? "Все настройки приставки" : "Все настройки ТВ",
                    "Вернуть штатный экран"};
        }
        return new String[0];
    }

    /**
     * First visible list row: the cursor may sit at most five rows below it, and it never passes
     * length - 7; with 12 rows, cursor 9 gives 4 and cursor 11 gives 5.
     */
    public static int scrollStart(SettingsState s) {
        return Math.min(Math.max(0, s.cursor - 5), Math.max(0, menuItems(s).length - 7));
    }
}
