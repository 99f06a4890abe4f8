/*
 * Draws a TV home screen and its menus on a virtual 1920×1080 canvas, and turns remote keys and
 * touches into screen changes and app launches. SettingsState holds the navigation state: its
 * `screen` number picks the active menu, and `cursor`, `selectedIndex` and `focusTarget` track
 * focus within it. onKeyDown moves focus, while an OK release in onKeyUp or a tap in onTouchEvent
 * calls activateSelection, which dispatches on `screen`. onDraw scales the view and passes itself,
 * as a PaintSurface, to ModalBackdrop.scene; the callbacks below draw onto whichever Canvas the
 * `canvas` field holds at that moment. The dock and display options are stored in the
 * "MainActivity" shared preferences, written by savePreferences and read back by loadPreferences
 * and reload.
 */
package app.home;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import ru.evrozo.home.Extras;
import ru.evrozo.home.HomeSupport;
import ru.evrozo.home.MainActivity;
import ru.evrozo.home.ModalBackdrop;
import ru.evrozo.home.PremiumUi;
import ru.evrozo.home.R;

/**
 * Each PaintSurface callback draws onto the `canvas` field, so that field must be set before any
 * callback runs: onDraw points it at the device canvas, and renderSnapshot swaps in an offscreen
 * canvas for a while. All drawing uses virtual coordinates in the 1920×1080 space.
 */
public final class HomeView extends View implements PaintSurface {
    public static final int DEFAULT_FLAGS = 0;
    public float offsetX;
    public float offsetY;
    public boolean skipWallpaper;
    /** ModalBackdrop samples the video frame or wallpaper into its blurred backdrop only while set. */
    public boolean useCache = true;
    /**
     * Counts onBounds calls that have not yet been closed by save(). clearCanvas skips the
     * wallpaper only when this count is zero, so previews nested inside a frame still get a
     * background.
     */
    public int clipDepth;
    /**
     * Full-screen wallpaper that clearCanvas draws. reloadWallpaper decodes it at half resolution,
     * and only when there is no ambient view. refreshPhotoDepth also reads it as the source photo.
     */
    public Bitmap wallpaper;
    /**
     * Sampling source for getAccentColor, getTextColor and getBackgroundColor, and the backdrop
     * fallback for drawRoundRect and resetCanvas whenever no snapshot is available.
     */
    public Bitmap defaultWallpaper;
    /**
     * Blurred home frame that serves as the backdrop behind control menu panels while screen 1 is
     * open. renderSnapshot and reloadWallpaper set it to null so the stale image is not drawn.
     */
    public Bitmap menuSnapshot;
    /**
     * Backdrop that resetCanvas uses for the dock strip, falling back to defaultWallpaper. It is
     * cleared together with menuSnapshot and again in reload.
     */
    public Bitmap dockSnapshot;
    public Bitmap authorQr;
    /**
     * Incremented on every reloadWallpaper call.
     */
    public int revision;
    /**
     * Sequence number for snapshot requests. renderSnapshot passes the value it takes to the blur
     * task, and reloadWallpaper also increments it.
     */
    public int renderId;
    public Canvas canvas;
    public final MainActivity activity;
    public final SettingsState state;
    public final CinemaHub cinemaController;
    /**
     * Shared by every drawing callback. Callers set color, style, shader or filter before drawing,
     * and some of them put back what they changed, such as drawPolyline resetting the style to
     * FILL and end restoring the bitmap filter flag.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF rect = new RectF();
    public final Path path = new Path();
    /**
     * Holds up to 26 glyph bitmaps, indexed by the icon number that clipCircle receives. A slot
     * stays null when its asset fails to open.
     */
    public final Bitmap[] iconBitmaps = new Bitmap[26];
    /**
     * Base tint that getTextColor passes to ColorUtils.contrastingColor.
     */
    public int accentColor = -8355712;
    /**
     * A single worker thread, so blur tasks queued by renderSnapshot run one at a time in
     * submission order.
     */
    public final ExecutorService snapshotExecutor = Executors.newSingleThreadExecutor();
    /**
     * Wallpaper previews decoded at 1/8 size. setOffset draws them by index at 128×72.
     */
    public final Bitmap[] thumbnails = new Bitmap[8];
    /**
     * Runs parallel to `dock`: slot i holds the 192×192 icon of dock entry i. Its length of 32 is
     * also the dock capacity that activateSelection enforces.
     */
    public final Bitmap[] appIcons = new Bitmap[32];
    /**
     * Dock package names in display order. It is stored as one comma-joined string under the
     * "dock" key, so a package name must not contain a comma.
     */
    public final ArrayList dock = new ArrayList();
    /**
     * Dock slot that the next pick from the app grid replaces. A value of -1 means the pick is
     * appended instead.
     */
    public int dragIndex = -1;
    /**
     * Reset to false when OK is first pressed and again after release. While it is true, releasing
     * OK does not call activateSelection, so a long press never also triggers the short action.
     */
    public boolean longPressHandled = false;
    /**
     * onDraw compares this with selectedIndex so it can restart the focus fade each time the dock
     * selection changes.
     */
    public int lastIndex = -1;
    /**
     * True while the last frame showed a menu or a screen other than home. Returning to the home
     * dock then restarts the fade even if the index did not change.
     */
    public boolean wasIdle = true;
    public long animStart = 0L;
    /**
     * Device pixels per virtual pixel, computed in onDraw. onTouchEvent divides by it to map a
     * touch back into virtual coordinates.
     */
    public float scale = 1f;
    /**
     * Package names for the app grid, filled by loadLaunchableApps so that entry i matches the
     * label state.appList[i]. The screen 3 cursor and the slot passed to isHit both index this
     * list.
     */
    public final ArrayList appPackages = new ArrayList();
    public final Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);
    /**
     * TvInputInfo entries for screen 17, kept parallel to state.tvInputLabels by openTvInputs.
     */
    public final ArrayList tvInputs = new ArrayList();
    /**
     * True from the first OK key-down until the release is handled. When it is false, onKeyUp
     * swallows the OK release, which covers a press that began somewhere else.
     */
    public boolean pendingLongPress = false;
    /**
     * Posted 500 ms after OK goes down. onKeyUp cancels it on release, and both key handlers can
     * also run it early.
     */
    public final Runnable longPressRunnable = new ScheduledAction(this, 4);
    // Баннеры приложений ТВ
    public final LruCache<String, Bitmap> bannerCache = new LruCache<String, Bitmap>(24);
    public final ExecutorService bannerExecutor = Executors.newSingleThreadExecutor(new LibraryIconThreadFactory());
    /**
     * Holds packages whose banner load has been queued. isHit adds to it, and a failed add means a
     * load is already queued, so each package is submitted only once.
     */
    public final Set<String> loadingBanners = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Set to 11 when openMenu is called from screen 1. Back from the app grid then returns to
     * screen 1 with cursor 11 instead of following the normal back path.
     */
    public int subMenu = 0;

    /**
     * Fills every SettingsState field with a placeholder, then overwrites the stored ones in
     * loadPreferences. After that it loads the glyph and thumbnail assets, the dock, the
     * wallpaper, the dock icons and the greeting. The final three calls rely on `dock` and the
     * preferences already being loaded.
     */
    public HomeView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        state = new SettingsState();
        // A clone, so that reordering buttons never changes the shared HomeUtils.buttonIds array.
        state.buttonOrder = HomeUtils.buttonIds.clone();
        state.premium = false;
        state.clock = new TextEntry("", 1);
        state.showWeather = true;
        state.clockVisible = true;
        state.cinemaEnabled = false;
        state.selection = new SelectionState();
        state.mainTitle = "Основной";
        state.hasPhoto = false;
        state.photoHint = "Фото, слайдшоу или видео";
        state.showSubtitle = false;
        state.dockEnabled = true;
        state.suggestions = new String[0];
        state.hiddenNames = new String[0];
        state.depthKey = "";
        state.clockDepth = 2;
        state.showAllApps = true;
        state.showDockInputs = false;
        state.showDockSettings = false;
        state.fadeEnabled = false;
        state.autoHide = false;
        state.wideLayout = false;
        state.compactMode = false;
        state.autoScroll = false;
        state.dimmed = false;
        state.keyLocked = false;
        state.tileLimit = 10;
        state.maxItems = 25;
        state.cardWidth = 488f;
        state.fade = 1f;
        state.tvInputLabels = new String[0];
        state.wallpaperKind = 0;
        state.catalogIndex = 0;
        state.homeStyle = 1;
        state.dockSize = 1;
        state.forceDock = false;
        state.needsRedraw = false;
        state.inCatalog = false;
        state.focusList = true;
        state.settingsHint = "О настройке";
        state.timerHint = "О таймере";
        state.wallpaperHint = "О заставке";
        state.nightHint = "О режиме сна";
        state.memoryUsed = "Проверка при открытии";
        state.memoryFree = "";
        state.savedSize = 8;
        state.parity = 0;
        state.scrollRow = 0;
        state.selectedIndex = 0;
        state.focusTarget = 0;
        state.screen = 0;
        state.cursor = 0;
        state.clockLayout = 0;
        state.clockWeight = 0;
        state.clockFont = 0;
        state.clockSize = 2;
        state.clockColor = 0;
        state.clockPosition = 1;
        state.dockLabels = ButtonNames.streamingApps.clone();
        state.reorderMode = false;
        state.editingDock = false;
        state.hideHomeHelp = false;
        state.menuActive = false;
        state.night = false;
        state.greeting = "Добрый вечер";
        state.timeText = "17:48";
        state.dateLabel = "Пятница, 6 ноября";
        state.appList = new String[0];
        cinemaController = new CinemaHub(activity, state, new HomeActionTask(this, 0));
        Typeface.create("sans-serif-light", Typeface.NORMAL);
        new Paint(Paint.ANTI_ALIAS_FLAG);
        new Matrix();
        new LinearGradient(0f, 0f, 180f, 38f,
                new int[]{0x00BDD8FF, 0x30BDD8FF, 0x20E4C9FF, 0x00E4C9FF},
                new float[]{0f, 0.42f, 0.58f, 1f}, Shader.TileMode.CLAMP);
        // loadPreferences, called a few lines below, reads these same keys again. When
        // showDockSettings has no stored value its default is !premium, and premium is still false
        // at this point, so the default is true.
        state.box = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("box", false);
        state.showAllApps = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getBoolean("showAllApps", true);
        state.showDockInputs = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getBoolean("showDockInputs", false);
        state.showDockSettings = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getBoolean("showDockSettings", !state.premium);
        setFocusable(true);
        setFocusableInTouchMode(true);
        loadPreferences();
        // A missing asset leaves a null slot, and clipCircle then returns false so the caller can
        // draw a fallback. inSampleSize 2 decodes each icon at half its width and height.
        for (int i = 0; i < iconBitmaps.length; i++) {
            try (InputStream stream = activity.getAssets().open("icons/phosphor/" + i + ".png")) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 2;
                iconBitmaps[i] = BitmapFactory.decodeStream(stream, null, opts);
            } catch (IOException ignored) {}
        }
        String[] wallpaperFiles = ButtonNames.wallpaperFiles;
        // The loop runs a fixed 8 times, so ButtonNames.wallpaperFiles must have at least 8
        // entries. A shorter array would throw here in the constructor.
        for (int i = 0; i < 8; i++) {
            try (InputStream stream = activity.getAssets().open(wallpaperFiles[i])) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 8;
                thumbnails[i] = BitmapFactory.decodeStream(stream, null, opts);
            } catch (IOException ignored) {}
        }
        // Only a key that was never written gets the channels entry as a default. reload uses an
        // empty default instead, and an empty string gives an empty dock.
        String raw = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getString("dock", "ru.evrozo.channels");
        if (raw != null && !raw.isEmpty()) {
            // String.split drops trailing empty strings, so "a,b," yields two entries. An empty
            // entry between two commas would still be kept.
            Collections.addAll(dock, raw.split(","));
        }
        reloadWallpaper();
        reloadDockIcons();
        updateGreeting();
    }

    // Код шрифта: десятки — начертание, единицы — семейство.
    public static Typeface fontForMode(int mode) {
        int weight = mode / 10;
        int family = mode % 10;
        // Example: code 21 has weight 2 and family 1, giving bold sans-serif. Code 0 gives
        // sans-serif-light at normal weight, code 3 gives bold sans-serif, code 12 gives monospace
        // at normal weight, and code 15 gives serif at normal weight.
        return Typeface.create(family == 2 ? "monospace"
                : family == 4 ? "sans-serif-condensed"
                : family == 5 ? "serif" : family == 0 && weight == 0 ? "sans-serif-light" : "sans-serif",
                weight != 2 && (weight != 0 || family != 3) ? Typeface.NORMAL : Typeface.BOLD);
    }

    /**
     * Builds a closed polygon from a flat array of x,y pairs. It needs at least three points and
     * an even length, so [0,0, 10,0, 0,10] makes a triangle. Anything else returns an empty path,
     * which clips away everything in setTransform and covers nothing in drawTextOnPath.
     */
    public static Path pathFromPoints(float[] points) {
        Path polygon = new Path();
        if (points != null && points.length >= 6 && (points.length & 1) == 0) {
            polygon.moveTo(points[0], points[1]);
            for (int index = 2; index < points.length; index += 2) {
                polygon.lineTo(points[index], points[index + 1]);
            }
            polygon.close();
        }
        return polygon;
    }

    /**
     * Walks the rectangles that make up a region and adds up their areas as longs, so large
     * regions do not overflow int. Example: rectangles of 100×50 and 20×10 give 5200.
     */
    public static long regionArea(Region region) {
        RegionIterator iterator = new RegionIterator(region);
        Rect row = new Rect();
        long area = 0L;
        while (iterator.next(row)) {
            area += (long) row.width() * row.height();
        }
        return area;
    }

    /**
     * Calls invalidate only while the activity is neither finishing nor destroyed, so a caller
     * that arrives after the activity has ended triggers no redraw.
     */
    public static void invalidateIfAlive(HomeView view) {
        Activity parent = view.activity;
        if (!parent.isFinishing() && !parent.isDestroyed()) {
            view.invalidate();
        }
    }

    // Переходы экранов

    public final void activateSelection() {
        // Dispatches OK, or a tap that selects an item, according to state.screen and the current
        // cursor or focus, then redraws. A few branches return early without invalidating, such as
        // a premium check that fails. On the home screen, the free tier uses action 2 for the
        // home-button help and the premium tier uses action 6, held here in premiumHomeAction.
        int premiumHomeAction = 6;
        SettingsState settings = state;
        // In the catalog, while the section list on the left has focus, OK only moves focus into
        // the right-hand item list and puts the cursor on its first row.
        if (settings.inCatalog && settings.focusList) {
            settings.focusList = false;
            settings.cursor = 0;
            invalidate();
            return;
        }
        int screen = settings.screen;
        // In dock reorder mode, OK on the slot that isAddSlot matches just leaves the mode. On a
        // slot beyond the dock entries it opens the picker and keeps the mode. On a dock entry it
        // ends the mode and saves the order built by the arrow-key swaps.
        if (screen == 0 && settings.reorderMode) {
            if (ButtonNames.isAddSlot(settings, settings.selectedIndex)) {
                state.reorderMode = false;
            } else if (state.selectedIndex >= dock.size()) {
                openAppPicker(false);
            } else {
                state.reorderMode = false;
                savePreferences();
            }
            invalidate();
            return;
        }
        if (screen == 0) {
            if (HomeSupport.selected(settings)) {
                Extras.support(activity);
            } else if (settings.menuActive) {
                // Top-bar targets as this chain reads them: 3 is the premium panel, -4 is the
                // home-button help, which is offered only to the free tier while not hidden, -3 is
                // the files menu, 0 is the app grid for the free tier, and 2 is cinema when the
                // wallpaper is active. Every other target, such as 1, opens the control menu
                // through renderSnapshot.
                if (settings.focusTarget == 3 && ButtonNames.isPremiumPanelVisible(settings)) {
                    activity.showPremiumDialog();
                } else {
                    boolean premium = state.premium;
                    if (!premium && state.focusTarget == -4 && !state.hideHomeHelp) {
                        MainActivity parent = activity;
                        HomeHandover homeHandover = new HomeHandover(parent);
                        // HomeActionTask 6 is passed as the dialog's second action, next to the
                        // "Настроить Home" task.
                        HomeActionTask hideHelp = new HomeActionTask(this, 6);
                        DialogHelper.showInstructions(parent,
                            "tvOS HOME на кнопке Home",
                            "1. Откройте «Настроить Home» → «Назначить tvOS HOME главным» и выберите tvOS HOME."
                            + "\n\n2. Нажмите Home на пульте. Если появится выбор, укажите tvOS HOME → «Всегда»."
                            + "\n\n3. Если ТВ не даёт сменить главный экран, попробуйте «Кнопка Home через спецвозможности» в том же меню."
                            + "\n\nНа части моделей нужна отладка с подтверждением на ТВ. Штатный экран можно вернуть здесь же.",
                            "Настроить Home", new HomeTask(homeHandover, 2), hideHelp);
                    } else if (!premium && state.focusTarget == -3) {
                        MainActivity.showFilesMenu(activity);
                    } else if (!premium && state.focusTarget == 0) {
                        state.editingDock = false;
                        openMenu();
                    } else if (state.focusTarget != 2 || !ButtonNames.isWallpaperActive(state)) {
                        renderSnapshot();
                    } else {
                        openCinema();
                    }
                }
            } else if (!ButtonNames.isAddSlot(settings, settings.selectedIndex)) {
                if (ButtonNames.isSecondarySlot(state, state.selectedIndex)) {
                    openTvInputs();
                } else if (ButtonNames.isTertiarySlot(state, state.selectedIndex)) {
                    openAppGrid();
                } else if (state.selectedIndex < dock.size()) {
                    MainActivity parent = activity;
                    String pkg = (String) dock.get(state.selectedIndex);
                    // "ru.evrozo.channels" is a dock entry with no app of its own. It opens the
                    // TV input with a null id.
                    if ("ru.evrozo.channels".equals(pkg)) {
                        new TvLauncher(parent, settings.premium).launchTvInput(null);
                    } else {
                        parent.launchPackage(pkg);
                    }
                } else {
                    state.editingDock = false;
                    openMenu();
                }
            } else {
                openCinema();
            }
        } else if (screen == 3) {
            if (!appPackages.isEmpty()) {
                String pkg = (String) appPackages.get(state.cursor);
                if (state.editingDock) {
                    if (dock.contains(pkg)) {
                        Toast.makeText(activity, "Уже есть на панели", Toast.LENGTH_SHORT).show();
                    } else if (dragIndex >= 0 || dock.size() < appIcons.length) {
                        if (dragIndex >= 0) {
                            dock.set(dragIndex, pkg);
                            state.selectedIndex = dragIndex;
                        } else {
                            dock.add(pkg);
                            state.selectedIndex = dock.size() - 1;
                        }
                        // Clears the pending slot, then saves and rebuilds the icons before
                        // returning home, so the new entry shows with its icon and label on the
                        // next frame.
                        dragIndex = -1;
                        savePreferences();
                        reloadDockIcons();
                        state.screen = 0;
                        state.editingDock = false;
                    } else {
                        Toast.makeText(activity, "Можно добавить до 32 приложений", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    activity.launchPackage(pkg);
                }
            }
        } else if (screen == 24) {
            applyCinemaOption(settings.selection.lastIndex);
        } else if (screen == 21) {
            activity.documentLoader.handleProfileChoice(settings.cursor);
        } else if (screen == 22) {
            NamePresenter store = activity.documentLoader;
            int index = settings.cursor;
            if (store.isReady()) {
                com.google.zxing.qrcode.encoder.ProfileStore profiles = store.store;
                profiles.load();
                HomeConfig config = (HomeConfig) profiles.data;
                if (index == 0) {
                    if (config.schedules.size() >= 16) {
                        store.showError("Можно создать до 16 расписаний");
                    } else {
                        Calendar calendar = Calendar.getInstance();
                        String id = HomeConfig.randomId();
                        String profile = config.activeProfile;
                        int hourMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60;
                        int minuteOfDay = (calendar.get(Calendar.MINUTE) + hourMinutes + 1) % 1440;
                        store.showScheduleDialog(new ScheduleEntry(id, profile, 127, minuteOfDay, true), false);
                    }
                } else {
                    int scheduleIndex = index - 1;
                    if (scheduleIndex < config.schedules.size()) {
                        ScheduleEntry schedule = config.schedules.get(scheduleIndex);
                        store.showScheduleDialog(new ScheduleEntry(schedule.name, schedule.title,
                            schedule.daysMask, schedule.minuteOfDay, schedule.enabled), true);
                    }
                }
            }
        } else if (screen == 23) {
            activity.documentLoader.run(settings.cursor);
        } else if (screen == 2) {
            if (settings.cursor == 5 && settings.premium && settings.clockLayout == 1
                    && settings.wallpaperKind == 3
                    && !DepthComponentInstaller.isDepthInstalled(activity)) {
                activity.optionalInstaller.offerInstall();
                return;
            }
            int cursor = state.cursor;
            if ((cursor == 6 || cursor == 7) && !MainActivity.checkPremium(activity)) {
                return;
            }
            if (state.cursor == 7) {
                LayoutController editor = activity.backHandler;
                WidgetHost widgets = editor.panel;
                SettingsState editorState = editor.settings;
                if (editorState.premium && !editor.pending) {
                    // Snapshots the editor state before any change, so the catch block can roll
                    // back through applyTo if loading or auto-placement fails.
                    editor.callback = new SettingsSnapshot(editorState);
                    try {
                        editor.loadProfiles();
                        editorState.clockVisible = true;
                        editorState.cachedLayout = null;
                        // autoPlace returning false is turned into an exception so that the same
                        // catch handles it: the state is rolled back, the widgets are reloaded,
                        // and the message explains that the clock has no room.
                        if (!editor.autoPlace(true)) {
                            throw new IllegalStateException("Для этой группы часов нет места. Выберите меньший размер");
                        }
                        editor.pending = editorState.editMode = true;
                        widgets.resetState();
                        HomeModel layout = widgets.widgetList = editor.layout;
                        widgets.configState.pendingItems = (List) layout.state;
                        widgets.extraText = "";
                        widgets.onChange.run();
                        editorState.inCatalog = false;
                        editorState.screen = 0;
                        editorState.menuActive = false;
                        editor.onChanged.run();
                    } catch (RuntimeException error) {
                        editor.callback.applyTo(editorState);
                        widgets.reload();
                        String message = error.getMessage();
                        DialogHelper.showAcknowledge(editor.activity, "Расположение не изменено", message);
                    }
                }
            } else {
                applyChange(new HomeActionTask(this, 1));
            }
        } else if (screen == 4) {
            // Commands from PremiumUi.wallpaperAction: 0 applies the current imported wallpaper
            // unless the profile store reports itself blocked, 1 clears it, and 10 exports it.
            // Commands 2 to 9 pick a built-in wallpaper. Other values do nothing.
            int wallpaperCommand = PremiumUi.wallpaperAction(settings, settings.cursor);
            if (wallpaperCommand == 0) {
                FilePicker importer = activity.imageImporter;
                SharedPreferences preferences = importer.activity.getPreferences(Context.MODE_PRIVATE);
                com.google.zxing.qrcode.encoder.ProfileStore profiles = new com.google.zxing.qrcode.encoder.ProfileStore(preferences);
                profiles.load();
                if (profiles.blocked) {
                    importer.showMessage("Сначала восстановите профили из исправной резервной копии. "
                        + "Сохранённые медиа оставлены на месте.");
                } else {
                    importer.applyWallpaper(importer.currentWallpaper());
                }
            } else if (wallpaperCommand == 1) {
                FilePicker importer = activity.imageImporter;
                importer.clearWallpaper(importer.currentWallpaper());
            } else {
                int[] builtInIndexes = ButtonNames.wallpaperIndexes;
                if (wallpaperCommand == 10) {
                    FilePicker importer = activity.imageImporter;
                    importer.exportWallpaper(importer.currentWallpaper());
                } else if (wallpaperCommand >= 2 && wallpaperCommand <= 9) {
                    FilePicker importer = activity.imageImporter;
                    String currentId = importer.currentWallpaper();
                    if (importer.library.saveItem(currentId, null)) {
                        importer.refreshPreview();
                        importer.refreshWallpaper();
                    } else {
                        importer.showMessage("Не удалось изменить фон");
                    }
                    // Command n maps to wallpaperIndexes[n - 2], so command 4 stores
                    // wallpaperIndexes[2] under "wallpaper". reloadWallpaper then reads that key.
                    activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putInt("wallpaper",
                        builtInIndexes[PremiumUi.wallpaperAction(settings, state.cursor) - 2]).apply();
                    reloadWallpaper();
                }
            }
        } else if (screen == 9) {
            if (ButtonNames.isAddSlot(settings, settings.selectedIndex)) {
                state.screen = 0;
                state.reorderMode = false;
                MainActivity parent = activity;
                if (MainActivity.checkPremium(parent)) {
                    parent.refreshPremiumState();
                    if (state.premium) {
                        cinemaController.showSettings();
                    }
                }
            } else if (ButtonNames.isSecondarySlot(state, state.selectedIndex)) {
                if (state.cursor != 0) {
                    openAppPicker(false);
                } else {
                    toggleDockInputs();
                    state.screen = 0;
                }
            } else if (ButtonNames.isTertiarySlot(state, state.selectedIndex)) {
                if (state.cursor != 0) {
                    openAppPicker(false);
                } else {
                    toggleDockSettings();
                    state.screen = 0;
                }
            } else if (state.selectedIndex >= dock.size()) {
                if (state.cursor != 0) {
                    openAppPicker(false);
                } else {
                    toggleAppsVisibility();
                    state.screen = 0;
                }
            } else {
                if (state.cursor == 0 && state.selectedIndex < dock.size()) {
                    dragIndex = state.selectedIndex;
                    state.editingDock = true;
                    openMenu();
                } else if (state.cursor != 1 || state.selectedIndex >= dock.size()) {
                    if (state.cursor == 2) {
                        openAppPicker(false);
                    }
                } else {
                    // Example: with dock [a,b,c], removing index 2 leaves two entries, and min(2,
                    // 2) = 2 equals the new size. The selection then lands on the slot after the
                    // dock if showAllApps is on, and on index 1 if it is off.
                    dock.remove(state.selectedIndex);
                    state.selectedIndex = Math.min(state.selectedIndex, dock.size());
                    savePreferences();
                    reloadDockIcons();
                    if (state.selectedIndex == dock.size()) {
                        state.selectedIndex = state.showAllApps ? dock.size() : Math.max(0, dock.size() - 1);
                    }
                    state.screen = 0;
                }
            }
        } else if (screen == 6) {
            // Cursor 0 opens Wi-Fi, 1 opens Bluetooth, 3 runs the launcher return flow, and every
            // other value opens the general settings page.
            int cursor = settings.cursor;
            if (cursor == 3) {
                activity.launcherAlias.runReturnFlow();
            } else {
                String action = cursor == 0 ? "android.settings.WIFI_SETTINGS"
                    : cursor == 1 ? "android.settings.BLUETOOTH_SETTINGS"
                    : "android.settings.SETTINGS";
                MainActivity.openSettings(activity, action);
            }
        } else if (screen == 13) {
            if (settings.cursor == 0) {
                openAppGrid();
            } else {
                settings.screen = 6;
                settings.cursor = 0;
            }
        } else if (screen == 20) {
            // For the free tier, an action of 2 is taken by this first branch, so the
            // widget-editor branch for action 2 further down runs only for premium.
            int action = PremiumUi.homeAction(settings, settings.cursor);
            if (action == (!settings.premium ? 2 : premiumHomeAction)) {
                MainActivity parent = activity;
                HomeHandover homeHandover = new HomeHandover(parent);
                DialogHelper.showInstructions(parent,
                    "tvOS HOME на кнопке Home",
                    "1. Откройте «Настроить Home» → «Назначить tvOS HOME главным» и выберите tvOS HOME."
                        + "\n\n2. Нажмите Home на пульте. Если появится выбор, укажите tvOS HOME → «Всегда»."
                        + "\n\n3. Если ТВ не даёт сменить главный экран, попробуйте «Кнопка Home через спецвозможности» в том же меню."
                        + "\n\nНа части моделей нужна отладка с подтверждением на ТВ. Штатный экран можно вернуть здесь же.",
                    "Настроить Home", new HomeTask(homeHandover, 2), null);
            } else if (action == 0) {
                new HomeHandover(activity).showHelpDialog();
            } else if (action == 1) {
                activity.launcherAlias.runReturnFlow();
            } else if (action == 2) {
                // A free user gets the host's onUnavailable callback. A premium user gets the
                // widget picker, starting with one widget and a note when the music widget's slot
                // is kept but music is off.
                WidgetHost widgets = activity.recentAppsList;
                SettingsState widgetState = widgets.settings;
                Runnable next;
                if (!widgetState.premium) {
                    next = widgets.onUnavailable;
                } else {
                    widgets.resetState();
                    widgets.reload();
                    widgetState.inCatalog = false;
                    widgetState.screen = 0;
                    widgetState.menuActive = false;
                    ConfigState config = widgets.configState;
                    config.enabled = true;
                    config.count = 1;
                    if (widgets.widgetList.findWidget(9) != null && !widgets.isTypeAvailable(9)) {
                        config.label = "Место музыкального виджета сохранено. Включите музыку, чтобы переместить или убрать его.";
                    }
                    widgets.refreshInfo();
                    next = widgets.onChange;
                }
                next.run();
            } else if (action == 3) {
                MainActivity parent = activity;
                if (MainActivity.checkPremium(parent)) {
                    parent.refreshPremiumState();
                    if (state.premium) {
                        cinemaController.showSettings();
                    }
                }
            } else if (action == 4) {
                if (MainActivity.checkPremium(activity)) {
                    activity.locationWatcher.showWeatherMenu();
                }
            } else if (action == 5 && HomeUtils.hasValidLicense(activity)) {
                activity.remoteWatcher.showSupport(false);
            } else if (PremiumUi.homeAction(settings, state.cursor) == 7 && MainActivity.checkPremium(activity)) {
                activity.profileSyncer.showExtrasMenu();
            } else if (PremiumUi.homeAction(settings, state.cursor) == 8 && MainActivity.checkPremium(activity)) {
                new LayoutManager(activity, state,
                    new HomeActionTask(this, 2)).showIndicatorDialog();
            } else if (PremiumUi.homeAction(settings, state.cursor) == 9 && MainActivity.checkPremium(activity)) {
                new LayoutManager(activity, state,
                    new HomeActionTask(this, 3)).showReorderDialog();
            }
        } else if (screen == 19) {
            Extras.support(activity);
        } else if (screen == 8) {
            int cursor = settings.cursor;
            if (cursor == 0) {
                openAppPicker(false);
            } else if (cursor == 1) {
                toggleAppsVisibility();
            } else if (cursor == 2) {
                settings.inCatalog = false;
                settings.screen = 0;
                settings.menuActive = false;
                // Enters reorder mode with the selection clamped to [0, itemCount - 1]. An
                // itemCount of 0 gives 0.
                settings.reorderMode = true;
                settings.selectedIndex = Math.max(0, Math.min(settings.selectedIndex,
                    ButtonNames.itemCount(settings) - 1));
            } else if (cursor == 3) {
                settings.inCatalog = false;
                settings.editingDock = false;
                dragIndex = -1;
                openMenu();
            } else if (cursor == 4) {
                // loadLaunchableApps(true) includes hidden apps, and the list is copied so the
                // dialog callback keeps this exact order even if appPackages is reloaded later.
                loadLaunchableApps(true);
                ArrayList packages = new ArrayList(appPackages);
                CacheClearListener showDetails = new CacheClearListener(this, packages, 0);
                DialogHelper.showList(activity, "Приложения устройства",
                    "Откроется системная карточка выбранного приложения", state.appList, -1, showDetails);
            } else if (cursor == 5) {
                MainActivity.openSettings(activity, "android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS");
            } else if (cursor == 6) {
                toggleDockSettings();
            } else if (cursor == 7) {
                LinkedHashSet<String> hidden = loadHiddenApps();
                boolean empty = hidden.isEmpty();
                MainActivity parent = activity;
                if (empty) {
                    DialogHelper.showAcknowledge(parent, "Скрытые приложения",
                        "Скрытых значков пока нет. В «Все приложения» удерживайте OK на значке и выберите «Скрыть из списка».");
                } else {
                    ArrayList hiddenApps = new ArrayList(hidden);
                    ArrayList hiddenLabels = new ArrayList();
                    SharedPreferences preferences = parent.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
                    com.google.zxing.qrcode.encoder.ProfileStore profiles = new com.google.zxing.qrcode.encoder.ProfileStore(preferences);
                    profiles.load();
                    String activeProfile = ((HomeConfig) profiles.data).activeProfile;
                    // A hidden package that is no longer installed keeps its place in the list
                    // under a placeholder label, so dialog index i still matches hiddenApps[i].
                    for (String hiddenApp : (ArrayList<String>) hiddenApps) {
                        try {
                            hiddenLabels.add(parent.getPackageManager().getApplicationLabel(
                                    parent.getPackageManager().getApplicationInfo(hiddenApp, 0))
                                    .toString());
                        } catch (PackageManager.NameNotFoundException ignored) {
                            hiddenLabels.add("Приложение удалено с устройства");
                        }
                    }
                    SettingsConsumer returnToApps = new SettingsConsumer(this, activeProfile, 1);
                    String[] hiddenTitles = (String[]) hiddenLabels.toArray(new String[0]);
                    ProfileChooserAction hiddenPrompt = new ProfileChooserAction(returnToApps, hiddenApps, 0);
                    TaskRunner showAllIcons = new TaskRunner(returnToApps, 7);
                    DialogHelper.showListWithActions(activity, "Скрытые приложения",
                        "Выберите значок, чтобы вернуть его в «Все приложения»",
                        hiddenTitles, -1, hiddenPrompt, null, "Показать все",
                        showAllIcons);
                }
            } else if (cursor == 8) {
                toggleDockInputs();
            }
        } else if (screen == 11) {
            int cursor = settings.cursor;
            if (cursor == 0) {
                // Each of homeStyle and dockSize cycles through 0, 1, 2 and back to 0. Any other
                // cursor toggles night mode, and every change here is saved at once.
                settings.homeStyle = (settings.homeStyle + 1) % 3;
            } else if (cursor == 1) {
                settings.dockSize = (settings.dockSize + 1) % 3;
            } else {
                settings.night = !settings.night;
            }
            savePreferences();
        } else if (screen == 17) {
            int cursor = settings.cursor;
            // A passthrough input, such as a hardware port, is opened with ACTION_VIEW on its
            // passthrough channel URI, with a toast if no activity handles it. Any other input
            // goes through TvLauncher.
            if (cursor >= 0 && cursor < tvInputs.size()) {
                boolean passthrough = ((TvInputInfo) tvInputs.get(settings.cursor)).isPassthroughInput();
                MainActivity parent = activity;
                if (!passthrough) {
                    new TvLauncher(parent, settings.premium)
                        .launchTvInput(((TvInputInfo) tvInputs.get(settings.cursor)).getId());
                } else {
                    Uri inputUri = TvContract.buildChannelUriForPassthroughInput(
                        ((TvInputInfo) tvInputs.get(settings.cursor)).getId());
                    Intent intent = new Intent(Intent.ACTION_VIEW, inputUri);
                    try {
                        parent.startActivity(intent);
                    } catch (ActivityNotFoundException | SecurityException error) {
                        Toast.makeText(parent, "Для выбора входа нажмите Source на пульте",
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (screen == 12) {
            int cursor = settings.cursor;
            // The last row is checked first, so in a three-item menu cursor 2 opens support rather
            // than the license branch.
            if (cursor == ButtonNames.menuItems(settings).length - 1) {
                Extras.support(activity);
            } else if (cursor == 0) {
                activity.externalStorage.checkForUpdate(true);
            } else if (cursor == 1) {
                activity.showPremiumDialog();
            } else if (cursor == 2 && HomeUtils.hasValidLicense(activity)) {
                activity.remoteWatcher.showSupport(false);
            }
        } else if (screen == 14) {
            int cursor = settings.cursor;
            if (cursor == 0) {
                loadLaunchableApps(true);
                ArrayList packages = new ArrayList(appPackages);
                CacheClearListener clearCache = new CacheClearListener(this, packages, 1);
                DialogHelper.showList(activity, "Очистить кэш приложения",
                    "Откроется системная карточка. Очистка кэша и её доступность зависят от устройства.",
                    state.appList, -1, clearCache);
            } else if (cursor == 1) {
                MainActivity parent = activity;
                CleanupController devices = new CleanupController(parent);
                DialogHelper.showList(parent, "Управление приложениями",
                    "Для подключения на этом ТВ включите отладку по USB в настройках разработчика. "
                        + "Если ТВ запросит разрешение, подтвердите его пультом. После работы отключите отладку.",
                    new String[]{"Отмена", "Проверить состояние", "Продолжить"}, -1,
                    new DispatchListener(devices, 10));
            }
        } else if (screen == 1) {
            // ButtonNames.itemKind turns the grid cell into an action id. Ids 3 to 7 need premium,
            // and a failed check returns without redrawing.
            int actionId = ButtonNames.itemKind(settings, settings.cursor);
            if (actionId >= 3 && actionId <= 7 && !MainActivity.checkPremium(activity)) {
                return;
            }
            switch (actionId) {
                case 0:
                    MainActivity.openSettings(activity, "android.settings.WIFI_SETTINGS");
                    break;
                case 1:
                    MainActivity.openSettings(activity, "android.settings.BLUETOOTH_SETTINGS");
                    break;
                case 2: {
                    updateMemoryInfo();
                    state.screen = 14;
                    state.cursor = 0;
                    break;
                }
                case 3: {
                    // VPN button. Without a license it does nothing. With no saved package it
                    // shows the picker, and when the saved package can no longer be launched it
                    // clears the choice. One tunnel package with direct control gets an on/off
                    // dialog after its tunnel and permission checks. Every other package starts
                    // its toggle intent, or its launch intent if there is none.
                    SystemPackages vpn = activity.vpnController;
                    Activity vpnActivity = vpn.activity;
                    if (!HomeUtils.hasValidLicense(vpnActivity)) {
                        break;
                    }
                    String packageName = vpn.prefs.getString("vpnPackage", "");
                    if (packageName.isEmpty()) {
                        vpn.showVpnPicker();
                        break;
                    }
                    Intent launch = vpn.buildLaunchIntent(packageName);
                    if (launch == null) {
                        vpn.clearSelectedVpn();
                        break;
                    }
                    if (vpn.isDirectControl() && "com.wireguard.android".equals(packageName)) {
                        String tunnelName = BenchmarkHost.readString(vpn.getPrefs(), "extraVpnTunnel");
                        SharedPreferences vpnPrefs = vpn.getPrefs();
                        com.google.zxing.qrcode.encoder.ProfileStore profiles = new com.google.zxing.qrcode.encoder.ProfileStore(vpnPrefs);
                        profiles.load();
                        String profileId = ((HomeConfig) profiles.data).activeProfile;
                        if (vpn.buildWireGuardTunnelIntent(tunnelName, true) == null) {
                            vpn.showToast(
                                    "Укажите существующий туннель и проверьте поддержку управления в WireGuard");
                            vpn.openSelectedVpn();
                            break;
                        }
                        // Without the tunnel-control permission it asks for it with request code
                        // 126 and stops. The user has to press the button again after granting it.
                        if (vpnActivity.checkSelfPermission("com.wireguard.android.permission.CONTROL_TUNNELS")
                                != PackageManager.PERMISSION_GRANTED) {
                            try {
                                vpnActivity.requestPermissions(
                                        new String[]{"com.wireguard.android.permission.CONTROL_TUNNELS"}, 126);
                            } catch (RuntimeException error) {
                                vpn.showToast("Запрос разрешения WireGuard недоступен");
                            }
                            break;
                        }
                        String[] stateActions = {"Включить туннель", "Выключить туннель"};
                        VpnChoiceCallback onChoice = new VpnChoiceCallback(vpn, profileId, tunnelName, 0);
                        DialogHelper.showList(vpn.activity, "WireGuard",
                                "Команда будет передана выбранному туннелю. WireGuard может отклонить её, "
                                        + "если удалённое управление выключено или туннель отсутствует.",
                                stateActions, -1, onChoice);
                        break;
                    }
                    Intent control = vpn.buildToggleIntent(packageName, vpn.isDirectControl());
                    Intent target = control != null ? control : launch;
                    try {
                        vpnActivity.startActivity(target);
                    } catch (ActivityNotFoundException | SecurityException error) {
                        vpn.clearSelectedVpn();
                    }
                    break;
                }
                case 4:
                case 13:
                    toggleNightMode();
                    break;
                case 5:
                    activity.idleTimer.showTimerDialog();
                    break;
                case 6: {
                    AmbientController timer = activity.idleTimer;
                    if (!timer.checkPremium()) {
                        break;
                    }
                    String[] options = {"Запустить заставку",
                            "Как на главном экране",
                            "Встроенные пейзажи · каждые 30 секунд",
                            "Свои фото, слайдшоу или видео",
                            "Таймер заставки",
                            "Системная заставка Android"};
                    Context applicationContext = timer.activity.getApplicationContext();
                    SharedPreferences library = applicationContext.getSharedPreferences("local-media-v1",
                            Context.MODE_PRIVATE);
                    File noBackupFilesDir = applicationContext.getNoBackupFilesDir();
                    new File(noBackupFilesDir, "media");
                    boolean ambientToken = ColorUtils.isAmbientToken("ambient");
                    MediaSource item = null;
                    if (ambientToken) {
                        try {
                            String encoded = library.getString("ambient", "");
                            if (!encoded.isEmpty()) {
                                item = MediaLibrary.parseMediaItem(encoded);
                            }
                        } catch (RuntimeException | JSONException ignored) {}
                    }
                    // The selected local item is described only when the ambient mode is "local"
                    // and the stored item parsed. Otherwise the TV's own screensaver text is
                    // shown.
                    String message = (item != null && timer.prefs.getString("ambient-mode", "wallpaper").equals("local")
                            ? item.label + " · " + item.describe()
                            : "Заставка телевизора · общая для профилей")
                            + "\nВыход — Back или OK. Автоматический запуск действует только на главном экране.";
                    AmbientSettingsListener onChoice = new AmbientSettingsListener(timer, 0);
                    DialogHelper.showList(timer.activity, "Заставка для всех профилей",
                            message, options, -1, onChoice);
                    break;
                }
                case 7: {
                    AmbientController timer = activity.idleTimer;
                    if (!timer.checkPremium()) {
                        break;
                    }
                    StandbyAction standby = new StandbyAction(timer, 1);
                    DialogHelper.showMessage(timer.activity, "Выключить телевизор?",
                            "Отправить команду режима ожидания? Поддержка зависит от модели и разрешённого "
                                    + "подключения. Для включения используйте пульт.",
                            "В режим ожидания", standby);
                    break;
                }
                case 8:
                    openTvInputs();
                    break;
                case 9: {
                    TvLauncher tvLauncher = new TvLauncher(activity, state.premium);
                    tvLauncher.launchTvInput(null);
                    break;
                }
                case 10:
                    MainActivity.showFilesMenu(activity);
                    break;
                case 11:
                    state.inCatalog = false;
                    state.editingDock = false;
                    openMenu();
                    break;
                case 12:
                case 16:
                    openAppGrid();
                    break;
                case 14:
                    MainActivity.openSettings(activity, "android.settings.SOUND_SETTINGS");
                    break;
                case 15:
                    activity.externalStorage.checkForUpdate(true);
                    break;
                case 17:
                    activity.shortcutStore.openTvSettings();
                    break;
                case 18:
                    activity.showPremiumDialog();
                    break;
                case 19: {
                    AmbientController timer = activity.idleTimer;
                    if (!timer.checkPremium()) {
                        break;
                    }
                    // Each backlight probe gets a fresh request number, and that number is passed
                    // to its listener.
                    int request = ++timer.requestCode;
                    timer.showToast("Проверяю доступ к подсветке. Если появится запрос на ТВ — разрешите подключение.");
                    Activity timerActivity = timer.activity;
                    BrightnessListener onResult = new BrightnessListener(timer, request, 1);
                    BacklightProbe.startProbe(timerActivity, new ShellProbe(0), onResult, true);
                    break;
                }
                default:
                    break;
            }
        }
        invalidate();
    }

    // Запуск приложений

    public final void openSettingsPage(String packageName) {
        // Opens the system details page for one package. A missing settings activity or a denied
        // start shows a toast instead of crashing.
        MainActivity parent = activity;
        try {
            parent.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.fromParts("package", packageName, null)));
        } catch (ActivityNotFoundException | SecurityException error) {
            Toast.makeText(parent, "Откройте приложения в настройках устройства",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Back: ends the cinema session when leaving screen 24 and drops any pending long press or
     * dock drag. The app grid opened from the control menu returns to screen 1 cursor 11, and
     * every other case goes through ButtonNames.handleKey. When the result is screen 1, the
     * snapshot is redrawn, and since renderSnapshot sets the cursor to 0, the cursor is saved and
     * restored.
     */
    public final void onBack() {
        SettingsState settings = state;
        if (settings.screen == 24) {
            cinemaController.resetSession();
        }
        cancelPendingLongPress();
        dragIndex = -1;
        if (settings.screen == 3 && !settings.editingDock && subMenu == 11) {
            settings.screen = 1;
            settings.cursor = 11;
        } else {
            ButtonNames.handleKey(settings);
        }
        if (settings.screen == 1) {
            int cursor = settings.cursor;
            renderSnapshot();
            settings.cursor = cursor;
        }
        invalidate();
    }

    /**
     * Stops the scheduled long press and clears the flag. onKeyUp then treats a later OK release
     * as unmatched.
     */
    public final void cancelPendingLongPress() {
        pendingLongPress = false;
        activity.mainHandler.removeCallbacks(longPressRunnable);
    }

    /**
     * Applies a clock or layout change. The free tier runs it directly and saves. Premium runs it
     * inside the layout editor, and if placement fails it restores the eleven clock fields saved
     * below and shows the message. While the editor is already pending, or is null, the change
     * does not run. refreshPhotoDepth runs in every case.
     */
    public final void applyChange(Runnable change) {
        SettingsState settings = state;
        if (!settings.premium) {
            change.run();
            settings.cachedLayout = null;
            savePreferences();
            invalidate();
        } else {
            LayoutController editor = activity.backHandler;
            if (editor != null) {
                Runnable onChanged = editor.onChanged;
                WidgetHost widgets = editor.panel;
                if (!editor.pending) {
                    SettingsState editorState = editor.settings;
                    int clockFont = editorState.clockFont;
                    int clockWeight = editorState.clockWeight;
                    int clockSize = editorState.clockSize;
                    int clockColor = editorState.clockColor;
                    int clockPosition = editorState.clockPosition;
                    int clockLayout = editorState.clockLayout;
                    int clockDepth = editorState.clockDepth;
                    int clockOffsetX = editorState.clockOffsetX;
                    int clockOffsetY = editorState.clockOffsetY;
                    int weatherPlacement = editorState.weatherPlacement;
                    boolean clockVisible = editorState.clockVisible;
                    try {
                        editor.loadProfiles();
                        change.run();
                        editorState.cachedLayout = null;
                        if (!editor.autoPlace(true)) {
                            throw new IllegalStateException("Недостаточно места для часов и виджетов. Уменьшите часы или уберите один из виджетов");
                        }
                        editor.saveProfiles();
                        widgets.reload();
                        onChanged.run();
                    } catch (RuntimeException error) {
                        editorState.clockFont = clockFont;
                        editorState.clockWeight = clockWeight;
                        editorState.clockSize = clockSize;
                        editorState.clockColor = clockColor;
                        editorState.clockPosition = clockPosition;
                        editorState.clockLayout = clockLayout;
                        editorState.clockDepth = clockDepth;
                        editorState.clockOffsetX = clockOffsetX;
                        editorState.clockOffsetY = clockOffsetY;
                        editorState.weatherPlacement = weatherPlacement;
                        editorState.clockVisible = clockVisible;
                        editorState.cachedLayout = null;
                        widgets.reload();
                        String message = error.getMessage();
                        DialogHelper.showAcknowledge(editor.activity, "Расположение не изменено", message);
                        onChanged.run();
                    }
                }
            }
        }
        refreshPhotoDepth();
    }

    /**
     * Opens the multi-select dock picker over every launchable app, hidden ones included. It
     * pre-checks the index of each dock entry found in that list, in dock order. Example: apps
     * [a,b,c] and dock [c,x,a] give active [2,0]. x, including the channels entry, is not
     * pre-checked. firstRun adds a skip button.
     */
    public final void openAppPicker(boolean firstRun) {
        loadLaunchableApps(true);
        ArrayList order = new ArrayList(appPackages);
        ArrayList checked = new ArrayList();
        for (String current : (ArrayList<String>) dock) {
            int index = order.indexOf(current);
            if (index >= 0) {
                checked.add(Integer.valueOf(index));
            }
        }
        int size = checked.size();
        int[] active = new int[size];
        for (int i = 0; i < size; i++) {
            active[i] = (Integer) checked.get(i);
        }
        String[] titles = state.appList;
        SelectionConsumer callback = new SelectionConsumer(this, order, firstRun, 2);
        String skipText = firstRun ? "Пропустить" : null;
        HomeActionTask skipAction = firstRun ? new HomeActionTask(this, 7) : null;
        DialogHelper.showSelection(activity, "Приложения на главном экране",
                "Выберите до 32 приложений. Установленные приложения остаются на устройстве.",
                titles, active, 32, callback, skipText, skipAction);
    }

    /**
     * Acts on a cinema option. 0 to 4 pick a category, 5 to 9 open recommendation option - 5, 10
     * loads more, 11 opens settings, and 12 marks the current item. Example: with 3 items, option
     * 7 opens items[2] and option 8 does nothing. Without premium it returns home.
     */
    public final void applyCinemaOption(int option) {
        MainActivity parent = activity;
        boolean premiumActive = MainActivity.checkPremium(parent);
        SettingsState settings = state;
        if (!premiumActive) {
            settings.screen = 0;
            return;
        }
        parent.refreshPremiumState();
        if (settings.premium && settings.cinemaEnabled) {
            CinemaHub cinema = cinemaController;
            if (option >= 0 && option <= 12 && cinema.isActive()) {
                SelectionState selection = cinema.settings.selection;
                selection.lastIndex = option;
                if (option < 5) {
                    selection.firstIndex = option;
                    cinema.loadRecommendations(false);
                } else {
                    Entry[] items = selection.items;
                    if (option < items.length + 5) {
                        Entry item = items[selection.count = option - 5];
                        String appPackage = cinema.preferences.getString("cinemaApp", "");
                        // Opens the movie directly when the chosen app still has a launch intent.
                        // Otherwise it asks which installed app to use and opens the item from
                        // that callback.
                        if (new MediaLibrary(cinema.activity).getLaunchIntent(appPackage) != null) {
                            cinema.openMovie(item, appPackage);
                        } else {
                            cinema.queryInstalledApps(new SettingsConsumer(cinema, item, 0));
                        }
                    } else if (option == 10) {
                        cinema.loadRecommendations(true);
                    } else if (option == 11) {
                        cinema.showSettings();
                    } else if (option == 12 && items.length > 0) {
                        cinema.markMenu(items[selection.count]);
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole dock, then saves, rebuilds the icons and redraws. With ask set it also
     * offers the device-app setup dialog through HomeActionTask 4.
     */
    public final void setDock(List apps, boolean ask) {
        ArrayList current = dock;
        current.clear();
        current.addAll(apps);
        savePreferences();
        reloadDockIcons();
        invalidate();
        if (ask) {
            HomeActionTask open = new HomeActionTask(this, 4);
            DialogHelper.showMessage(activity, "Настроить приложения устройства?",
                    "Можно выбрать ненужные приложения для отключения и позже вернуть их. "
                    + "Понадобится отдельно разрешённая отладка. Доступно не на всех устройствах.",
                    "Настроить", open);
        }
    }

    /**
     * Enters the catalog on its first section with focus on the section list, then asks the
     * profile presenter, if one exists, to copy the settings into its UI.
     */
    public final void openAppGrid() {
        SettingsState settings = state;
        settings.inCatalog = true;
        settings.focusList = true;
        settings.catalogIndex = 0;
        settings.screen = ButtonNames.menuSections(settings)[0];
        settings.cursor = 0;
        NamePresenter profiles = activity.documentLoader;
        if (profiles != null) {
            profiles.syncSettingsToUi();
        }
    }

    /**
     * A stored value that does not parse gives an empty set, so a damaged "hiddenApps" entry
     * unhides everything instead of throwing.
     */
    public final LinkedHashSet<String> loadHiddenApps() {
        try {
            return ColorUtils.parseHiddenApplications(activity.getSharedPreferences("MainActivity",
                Context.MODE_PRIVATE).getString("hiddenApps", ""));
        } catch (RuntimeException error) {
            return new LinkedHashSet<String>();
        }
    }

    /**
     * Uses the user's custom label, then the input's own label, then a name for the hardware type.
     * Errors from either label call are ignored, so the fallback applies.
     */
    public final String inputLabel(TvInputInfo input) {
        MainActivity parent = activity;
        CharSequence label = null;
        try {
            label = input.loadCustomLabel(parent);
            if (TextUtils.isEmpty(label)) {
                label = input.loadLabel(parent);
            }
        } catch (RuntimeException ignored) {}
        if (!TextUtils.isEmpty(label)) {
            return label.toString();
        }
        switch (input.getType()) {
            case TvInputInfo.TYPE_TUNER:
                return "ТВ-каналы";
            case TvInputInfo.TYPE_COMPOSITE:
                return "AV";
            case TvInputInfo.TYPE_SVIDEO:
                return "S-Video";
            case TvInputInfo.TYPE_SCART:
                return "SCART";
            case TvInputInfo.TYPE_COMPONENT:
                return "Компонентный вход";
            case TvInputInfo.TYPE_VGA:
                return "VGA";
            case TvInputInfo.TYPE_DVI:
                return "DVI";
            case TvInputInfo.TYPE_HDMI:
                return "HDMI";
            case TvInputInfo.TYPE_DISPLAY_PORT:
                return "DisplayPort";
            default:
                return "Вход ТВ";
        }
    }

    /**
     * Opens the app grid (screen 3) with hidden apps left out, and records in subMenu whether it
     * was opened from the control menu so onBack can return there.
     */
    public final void openMenu() {
        SettingsState settings = state;
        subMenu = settings.screen == 1 ? 11 : 0;
        loadLaunchableApps(false);
        settings.inCatalog = false;
        settings.screen = 3;
        settings.cursor = 0;
        invalidate();
    }

    // Загрузка данных

    public final void reloadWallpaper() {
        // Increments revision and renderId and drops both snapshots, so no stale blur is drawn. It
        // then works out the wallpaper kind: a local media item, which the free tier may use only
        // when it has no source, or custom.jpg stored as kind 3, both give kind 3. Otherwise it
        // uses the stored kind if valid, or 0.
        revision++;
        renderId++;
        menuSnapshot = null;
        dockSnapshot = null;
        SettingsState settings = state;
        settings.cachedLayout = null;
        MainActivity context = activity;
        int kind = 0;
        int stored = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("wallpaper", 0);
        MediaSource wallpaperItem = null;
        if (context.imageImporter != null) {
            Context app = context.getApplicationContext();
            SharedPreferences metadata = app.getSharedPreferences("local-media-v1", Context.MODE_PRIVATE);
            new File(app.getNoBackupFilesDir(), "media");
            String current = context.imageImporter.currentWallpaper();
            if (ColorUtils.isAmbientToken(current)) {
                try {
                    String raw = metadata.getString(current, "");
                    if (!raw.isEmpty()) {
                        wallpaperItem = MediaLibrary.parseMediaItem(raw);
                    }
                } catch (RuntimeException | JSONException ignored) {
                    wallpaperItem = null;
                }
            }
        }
        if (wallpaperItem != null && !settings.premium && wallpaperItem.hasSource()) {
            wallpaperItem = null;
        }
        // custom.jpg counts only when kind 3 was stored and the file exists, so a leftover file is
        // ignored after switching to a built-in wallpaper.
        boolean custom = stored == 3 && new File(context.getFilesDir(), "custom.jpg").isFile();
        settings.hasPhoto = wallpaperItem != null;
        if (wallpaperItem == null && !custom) {
            if (ButtonNames.isValidWallpaper(stored)) {
                kind = stored;
            }
        } else {
            kind = 3;
        }
        settings.wallpaperKind = kind;
        WallpaperDownloader network = context.backgroundLoader;
        File networkWallpaper;
        // When network rotation is on, the active profile's downloaded file takes priority. It
        // must be a regular file of 1 to 8,388,608 bytes (8 MiB); an empty or larger file is
        // ignored.
        if (network != null && network.isRotationEnabled()) {
            com.google.zxing.qrcode.encoder.ProfileStore profiles = new com.google.zxing.qrcode.encoder.ProfileStore(network.prefs);
            profiles.load();
            networkWallpaper = network.wallpaperFile(((HomeConfig) profiles.data).activeProfile);
            if (!networkWallpaper.isFile() || networkWallpaper.length() <= 0L
                    || networkWallpaper.length() > 8388608L) {
                networkWallpaper = null;
            }
        } else {
            networkWallpaper = null;
        }
        if (networkWallpaper != null) {
            VideoWallpaperView ambient = context.ambientView;
            if (ambient != null) {
                settings.hasPhoto = true;
                settings.wallpaperKind = 3;
                settings.photoHint = "Интернет-обои по расписанию";
                ambient.setContent(null, "network-photo", networkWallpaper);
                return;
            }
        }
        VideoWallpaperView ambient = context.ambientView;
        // With an ambient view present, that view shows the wallpaper and `wallpaper` is not
        // decoded. Only without it is the bitmap loaded here at half resolution.
        if (ambient != null) {
            ambient.setContent(wallpaperItem,
                    custom ? "legacy-custom" : ButtonNames.wallpaperName(settings.wallpaperKind), null);
            return;
        }
        try (InputStream stream = custom ? context.openFileInput("custom.jpg")
                : context.getAssets().open(ButtonNames.wallpaperName(settings.wallpaperKind))) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            wallpaper = BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException ignored) {}
    }

    /**
     * Draws each dock entry's icon into a 192×192 bitmap and collects its label. A failed entry
     * keeps a null icon and gets the "Недоступно" label unless its real name was already added, so
     * labels stay aligned with the dock. An entry past slot 32 throws on the array store, which
     * the catch absorbs, leaving it without an icon.
     */
    public final void reloadDockIcons() {
        Context context = activity;
        Bitmap[] stored = appIcons;
        Arrays.fill(stored, null);
        ArrayList names = new ArrayList();
        for (int i = 0; i < dock.size(); i++) {
            try {
                PackageManager packageManager = context.getPackageManager();
                String packageName = (String) dock.get(i);
                Drawable icon;
                String name;
                if ("ru.evrozo.channels".equals(packageName)) {
                    icon = context.getDrawable(R.drawable.icon);
                    name = "ТВ каналы";
                } else {
                    icon = packageManager.getApplicationIcon(packageName);
                    name = context.getPackageManager().getApplicationLabel(
                            context.getPackageManager().getApplicationInfo((String) dock.get(i), 0)).toString();
                }
                names.add(name);
                Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
                Canvas iconCanvas = new Canvas(bitmap);
                icon.setBounds(0, 0, 192, 192);
                icon.draw(iconCanvas);
                stored[i] = bitmap;
            } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                if (names.size() <= i) {
                    names.add("Недоступно");
                }
            }
        }
        SettingsState settings = state;
        settings.dockLabels = (String[]) names.toArray(new String[0]);
        settings.selectedIndex = Math.min(settings.selectedIndex, ButtonNames.itemCount(settings) - 1);
    }

    public final void updateMemoryInfo() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        long totalMem = memory.totalMem;
        // Example: 2048 MiB total with 512 MiB free gives "Занято 75%" and "Свободно 512 из 2048
        // МБ". Math.max(1, totalMem) guards against a zero total.
        String used = "Занято "
            + Math.round((totalMem - memory.availMem) * 100d / Math.max(1L, totalMem)) + "%";
        SettingsState settings = state;
        settings.memoryUsed = used;
        settings.memoryFree = "Свободно "
            + memory.availMem / 1048576L + " из " + memory.totalMem / 1048576L + " МБ";
    }

    /**
     * Opens the cinema screen (24) for premium users with cinema enabled. It starts a fresh
     * selection and builds the film catalog from assets on first use; a read failure leaves an
     * error text in the selection, and the recommendations are loaded after that.
     */
    public final void openCinema() {
        MainActivity parent = activity;
        if (!MainActivity.checkPremium(parent)) {
            return;
        }
        parent.refreshPremiumState();
        SettingsState settings = state;
        if (settings.premium && settings.cinemaEnabled) {
            CinemaHub cinema = cinemaController;
            SettingsState cinemaState = cinema.settings;
            if (cinemaState.cinemaEnabled) {
                cinemaState.screen = 24;
                cinemaState.inCatalog = false;
                cinemaState.selection = new SelectionState();
                if (cinema.index == null) {
                    try {
                        AssetManager assets = cinema.activity.getAssets();
                        DispatchListener source = new DispatchListener(assets, 1);
                        cinema.index = new FilmCatalog(source);
                    } catch (IOException error) {
                        cinemaState.selection.filter = "Не удалось прочитать каталог фильмов.";
                    }
                }
                cinema.loadRecommendations(false);
            }
        }
    }

    /**
     * Opens the control menu (screen 1). The free tier only refreshes memory and volume. Premium
     * first draws the home frame with top-bar focus at 1/6 scale into 320×180 (1920/6 by 1080/6)
     * and sends its 57,600 pixels to the blur task with a new renderId. The temporary canvas and
     * state changes are undone in finally, even if drawing throws.
     */
    public final void renderSnapshot() {
        SettingsState settings = state;
        boolean premium = settings.premium;
        MainActivity parent = activity;
        if (!premium) {
            settings.inCatalog = false;
            settings.screen = 1;
            settings.cursor = 0;
            updateMemoryInfo();
            AudioManager audio = (AudioManager) parent.getSystemService(Context.AUDIO_SERVICE);
            settings.volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            settings.maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            invalidate();
            return;
        }
        if (settings.screen != 0) {
            settings.inCatalog = false;
            settings.screen = 0;
        }
        // Each snapshot request takes a new renderId and hands it to the blur task.
        // reloadWallpaper also bumps renderId, so any earlier number no longer matches the current
        // one.
        int request = ++renderId;
        menuSnapshot = null;
        dockSnapshot = null;
        // Уменьшенный кадр главного экрана рисуется в фоне для подложки меню.
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        Canvas previous = canvas;
        Canvas snapshot = new Canvas(bitmap);
        snapshot.scale(0.16666667F, 0.16666667F);
        canvas = snapshot;
        boolean menuActive = settings.menuActive;
        boolean needsRedraw = settings.needsRedraw;
        int focusTarget = settings.focusTarget;
        settings.menuActive = true;
        settings.focusTarget = 1;
        settings.needsRedraw = true;
        try {
            ButtonNames.drawHomeFrame(this, settings);
        } finally {
            canvas = previous;
            settings.menuActive = menuActive;
            settings.focusTarget = focusTarget;
            settings.needsRedraw = needsRedraw;
        }
        int[] pixels = new int[57600];
        bitmap.getPixels(pixels, 0, 320, 0, 0, 320, 180);
        bitmap.recycle();
        BackgroundTask3 blur = new BackgroundTask3(this, pixels, request, 2);
        snapshotExecutor.execute(blur);
        settings.inCatalog = false;
        settings.screen = 1;
        settings.cursor = 0;
        updateMemoryInfo();
        invalidate();
    }

    /**
     * Global "all apps" entry: drops a pending long press, reorder mode and dock editing, then
     * opens the app grid.
     */
    public final void resetNavigation() {
        cancelPendingLongPress();
        SettingsState settings = state;
        settings.reorderMode = false;
        settings.editingDock = false;
        dragIndex = -1;
        openMenu();
    }

    /**
     * Rebuilds appPackages and state.appList from leanback and regular launcher activities, sorted
     * by SortComparator. It skips this app, disabled components, packages whose names contain any
     * of the listed substrings, and repeats; the first match in sorted order wins. Hidden apps are
     * skipped unless `all` is set.
     */
    public final void loadLaunchableApps(boolean all) {
        ArrayList packages = appPackages;
        packages.clear();
        LinkedHashSet<String> hidden = loadHiddenApps();
        Context context = activity;
        List<ResolveInfo> channels = context.getPackageManager().queryIntentActivities(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0);
        channels.addAll(context.getPackageManager().queryIntentActivities(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0));
        channels.sort(new SortComparator(this, 0));
        ArrayList labels = new ArrayList();
        for (ResolveInfo item : channels) {
            ActivityInfo activityInfo = item.activityInfo;
            if (activityInfo != null) {
                ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                if (applicationInfo != null && activityInfo.enabled && applicationInfo.enabled) {
                    String packageName = activityInfo.packageName;
                    String packageLower = packageName.toLowerCase(Locale.ROOT);
                    if (!packageName.equals(context.getPackageName())
                            && !packageLower.contains("factory")
                            && !packageLower.contains("rctest")
                            && !packageLower.contains("disclaimer")
                            && !packageLower.contains("setupwizard")
                            && !packageLower.contains("projengmenu")
                            && !packageLower.contains("tvlauncher")
                            && !packageLower.contains("tvhome")
                            && !packages.contains(packageName)
                            && (all || !hidden.contains(packageName))) {
                        packages.add(packageName);
                        labels.add(item.loadLabel(context.getPackageManager()).toString());
                    }
                }
            }
        }
        state.appList = (String[]) labels.toArray(new String[0]);
    }

    /**
     * Reads the display options for the current premium flag. Free-tier clock size and layout use
     * their own keys, which default to the premium value capped at 4 and 1. Example: a stored
     * clockSize of 6 gives 4 when freeClockSize is absent. Premium layout is clamped to 0 to 2,
     * and free-tier offsets are always 0.
     */
    public final void loadPreferences() {
        Context context = activity;
        boolean box = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("box", false);
        SettingsState settings = state;
        settings.box = box;
        settings.hideHomeHelp = settings.premium || context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .getBoolean("hideHomeHelp", false);
        settings.cinemaPlacement = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .getInt("cinemaPlacement", 0);
        settings.cinemaEnabled = settings.premium
            && context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("cinemaEnabled", true);
        settings.clock = new TextEntry("", 1);
        settings.showWeather = false;
        settings.showAllApps = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .getBoolean("showAllApps", true);
        settings.showDockInputs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .getBoolean("showDockInputs", false);
        settings.showDockSettings = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .getBoolean("showDockSettings", !settings.premium);
        settings.homeStyle = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("homeStyle", 1);
        settings.dockSize = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("dockSize", 1);
        settings.night = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("night", true);
        settings.clockFont = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("clockFont", 0);
        settings.clockWeight = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .getInt("clockWeight", 0);
        settings.clockSize = settings.premium
            ? context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("clockSize", 2)
            : context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("freeClockSize",
            Math.min(4, context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("clockSize", 2)));
        settings.clockColor = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .getInt("clockColor", 0);
        settings.clockPosition = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .getInt("clockPosition", 1);
        settings.clockLayout = settings.premium
            ? Math.max(0, Math.min(2, context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getInt("clockLayout", 0)))
            : context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("freeClockLayout",
            Math.min(1, context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("clockLayout", 0)));
        settings.clockDepth = Math.max(0, Math.min(2,
            context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("clockDepth", 2)));
        settings.clockVisible = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .getBoolean("clockVisible", true);
        settings.clockOffsetX = settings.premium
            ? context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("clockOffsetX", 0) : 0;
        settings.clockOffsetY = settings.premium
            ? context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("clockOffsetY", 0) : 0;
        settings.weatherPlacement = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .getInt("weatherPlacement", 0);
        LayoutManager.loadLayoutSettings(context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE), settings);
    }

    /**
     * Rebuilds everything from preferences: it cancels any clock placement edit, the cinema
     * session and a pending long press, reloads the dock, returns to the home dock at index 0, and
     * refreshes the importer, widgets, wallpaper, icons, greeting and weather. Finally it marks
     * the preferences unchanged and retakes the saved snapshot if one exists.
     */
    public final void reload() {
        MainActivity parent = activity;
        LayoutController editor = parent.backHandler;
        if (editor != null) {
            editor.pending = editor.settings.editMode = false;
            editor.callback = null;
            editor.layout = null;
            editor.bounds = null;
            editor.lastKey = 0;
        }
        cinemaController.resetSession();
        cancelPendingLongPress();
        loadPreferences();
        ArrayList current = dock;
        current.clear();
        String raw = parent.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("dock", "");
        if (!raw.isEmpty()) {
            Collections.addAll(current, raw.split(","));
        }
        SettingsState settings = state;
        settings.cachedLayout = null;
        settings.selectedIndex = 0;
        settings.scrollRow = 0;
        settings.inCatalog = false;
        settings.screen = 0;
        settings.menuActive = false;
        settings.reorderMode = false;
        dockSnapshot = null;
        FilePicker importer = parent.imageImporter;
        if (importer != null) {
            importer.refreshPreview();
            parent.imageImporter.refreshWallpaper();
        }
        WidgetHost host = parent.recentAppsList;
        if (host != null) {
            host.reload();
        }
        reloadWallpaper();
        reloadDockIcons();
        updateGreeting();
        WeatherController weather = parent.locationWatcher;
        if (weather != null) {
            weather.onResume();
        }
        parent.prefsChanged = false;
        if (parent.savedPreferences != null) {
            parent.savedPreferences = parent.snapshotPreferences();
        }
        invalidate();
    }

    /**
     * Writes under the same premium or free key names that loadPreferences reads, with the dock
     * comma-joined. apply() writes in the background, so a read through the same SharedPreferences
     * object still sees the new values at once.
     */
    public final void savePreferences() {
        SharedPreferences.Editor editor = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
        SettingsState settings = state;
        editor.putInt("homeStyle", settings.homeStyle)
            .putInt("dockSize", settings.dockSize)
            .putBoolean("night", settings.night)
            .putInt("clockFont", settings.clockFont)
            .putInt("clockWeight", settings.clockWeight)
            .putInt(settings.premium ? "clockSize" : "freeClockSize", settings.clockSize)
            .putInt("clockColor", settings.clockColor)
            .putInt("clockPosition", settings.clockPosition)
            .putInt(settings.premium ? "clockLayout" : "freeClockLayout", settings.clockLayout)
            .putInt("clockDepth", settings.clockDepth)
            .putBoolean("clockVisible", settings.clockVisible)
            .putInt(settings.premium ? "clockOffsetX" : "freeClockOffsetX", settings.clockOffsetX)
            .putInt(settings.premium ? "clockOffsetY" : "freeClockOffsetY", settings.clockOffsetY)
            .putInt("weatherPlacement", settings.weatherPlacement)
            .putBoolean("showAllApps", settings.showAllApps)
            .putBoolean("showDockInputs", settings.showDockInputs)
            .putBoolean("showDockSettings", settings.showDockSettings)
            .putString("dock", TextUtils.join(",", dock))
            .apply();
    }

    /**
     * Prefers the system's input panel when that component is exported, enabled, part of a system
     * app, and either needs no permission or has it granted. Otherwise it builds its own list from
     * TvInputManager. A failed lookup or start falls through to that list.
     */
    public final void openTvInputs() {
        MainActivity parent = activity;
        try {
            PackageManager packages = parent.getPackageManager();
            ComponentName panel = InputPanelComponent.INPUT_PANEL_COMPONENT;
            ActivityInfo panelInfo = packages.getActivityInfo(panel, 0);
            if (panelInfo.exported && panelInfo.enabled) {
                ApplicationInfo applicationInfo = panelInfo.applicationInfo;
                if (applicationInfo != null && applicationInfo.enabled
                        && (applicationInfo.flags
                            & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                    String permission = panelInfo.permission;
                    if (permission == null
                            || parent.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                        parent.startActivity(new Intent("com.android.tv.action.VIEW_INPUTS").setComponent(panel));
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException
                | SecurityException ignored) {
        }
        ArrayList inputs = tvInputs;
        inputs.clear();
        ArrayList<InputSource> records = new ArrayList<InputSource>();
        LinkedHashMap<String, TvInputInfo> inputById = new LinkedHashMap<String, TvInputInfo>();
        try {
            TvInputManager manager =
                (TvInputManager) parent.getSystemService(Context.TV_INPUT_SERVICE);
            if (manager != null) {
                for (TvInputInfo source : manager.getTvInputList()) {
                    if (source != null) {
                        // As built here, a record's title holds the input id and its url holds the
                        // parent id. The code below relies on that layout.
                        records.add(new InputSource(source.getId(),
                                source.getParentId(), inputLabel(source)));
                        if (!inputById.containsKey(source.getId())) {
                            inputById.put(source.getId(), source);
                        }
                    }
                }
            }
        } catch (SecurityException error) {
            inputs.clear();
        }
        LinkedHashMap<String, InputSource> byUrl =
            new LinkedHashMap<String, InputSource>();
        for (InputSource source : records) {
            if (source != null) {
                String id = source.title;
                // Keeps the first record for each non-empty id. inputById was filled with the same
                // first-wins rule, so both maps agree.
                if (id != null && !id.isEmpty() && !byUrl.containsKey(id)) {
                    byUrl.put(id, source);
                }
            }
        }
        HashMap<String, List<InputSource>> tree =
            new HashMap<String, List<InputSource>>();
        // Groups each record under its parent, but only when the parent is listed and differs from
        // the record, so a self-parented input is a root.
        for (InputSource record : byUrl.values()) {
            String parentId = record.url;
            if (parentId != null && byUrl.containsKey(parentId) && !record.title.equals(record.url)) {
                tree.computeIfAbsent(record.url, id -> new ArrayList<InputSource>()).add(record);
            }
        }
        ArrayList<InputSource> ordered = new ArrayList<InputSource>();
        HashSet<String> visited = new HashSet<String>();
        // Сначала корневые входы с их потомками, затем все оставшиеся.
        for (InputSource system : byUrl.values()) {
            String parentId = system.url;
            if (parentId != null && byUrl.containsKey(parentId) && !system.title.equals(system.url)) {
                continue;
            }
            HomeUtils.flattenAppTree(system, byUrl, tree, visited, ordered);
        }
        // The second pass offers every record again with the same visited set and output list,
        // after the root-first pass.
        for (InputSource system : byUrl.values()) {
            HomeUtils.flattenAppTree(system, byUrl, tree, visited, ordered);
        }
        // With no inputs found, the screen stays where it was and only a toast appears.
        if (ordered.isEmpty()) {
            Toast.makeText(parent, "ТВ не сообщил о доступных входах. "
                    + "Используйте кнопку Source на пульте.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        SettingsState settings = state;
        settings.tvInputLabels = new String[ordered.size()];
        for (int i = 0; i < ordered.size(); i++) {
            // tvInputs and tvInputLabels are filled at the same positions, so screen 17's cursor
            // indexes both.
            inputs.add(inputById.get(ordered.get(i).title));
            settings.tvInputLabels[i] = ordered.get(i).label;
        }
        settings.screen = 17;
        settings.cursor = 0;
    }

    // Рисование

    @Override
    public final boolean clipCircle(int icon, float x, float y, float size, int color) {
        // Draws glyph `icon` tinted to `color` with SRC_IN, so only its shape takes the colour,
        // then clears the filter. It returns false for an out-of-range index or a missing asset so
        // the caller can fall back.
        if (icon >= 0) {
            Bitmap[] icons = iconBitmaps;
            if (icon < icons.length && icons[icon] != null) {
                Paint paint = this.paint;
                paint.setShader(null);
                paint.setColor(-1);
                paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(icons[icon], null, new RectF(x, y, x + size, size + y), paint);
                paint.setColorFilter(null);
                return true;
            }
        }
        return false;
    }

    /**
     * Hours 0–5 give the night greeting, 6–11 morning, 12–17 day and 18 onward evening; at 17:48
     * the result is "Добрый день". The Russian weekday comes out lower-case, so "пятница, 6
     * ноября" is capitalised here.
     */
    public final void updateGreeting() {
        Date now = new Date();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String greeting = hour < 6 ? "Доброй ночи"
            : hour < 12 ? "Доброе утро"
            : hour < 18 ? "Добрый день" : "Добрый вечер";
        SettingsState settings = state;
        settings.greeting = greeting;
        settings.timeText = new SimpleDateFormat("HH:mm", new Locale("ru")).format(now);
        settings.dateLabel = new SimpleDateFormat("EEEE, d MMMM", new Locale("ru")).format(now);
        settings.dateLabel = settings.dateLabel.substring(0, 1).toUpperCase(new Locale("ru"))
            + settings.dateLabel.substring(1);
    }

    /**
     * Sets the font code and size on the shared paint, then measures. The typeface stays set
     * afterwards, and drawText sets its own before drawing.
     */
    @Override
    public final float measureText(String text, float size, int style) {
        Paint paint = this.paint;
        paint.setTypeface(fontForMode(style));
        paint.setTextSize(size);
        return paint.measureText(text);
    }

    /**
     * Toggles the slot after the dock entries and saves. The selection is clamped to the new item
     * count, and reorder mode ends because the slot positions have changed.
     */
    public final void toggleAppsVisibility() {
        SettingsState settings = state;
        settings.showAllApps = !settings.showAllApps;
        settings.selectedIndex = Math.min(settings.selectedIndex, ButtonNames.itemCount(settings) - 1);
        settings.reorderMode = false;
        savePreferences();
        invalidate();
    }

    /**
     * Always uses the fixed sans-serif typeface, whatever font code an earlier call left on the
     * paint.
     */
    @Override
    public final void drawText(String text, float x, float baseline, float textSize, int color) {
        Paint paint = this.paint;
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        canvas.drawText(text, x, baseline, paint);
    }

    /**
     * Toggles night mode and saves. On an open premium control menu it also redraws the backdrop
     * snapshot while keeping the cursor, which renderSnapshot would otherwise reset to 0.
     */
    public final void toggleNightMode() {
        SettingsState settings = state;
        settings.night = !settings.night;
        savePreferences();
        if (settings.premium && settings.screen == 1) {
            int cursor = settings.cursor;
            renderSnapshot();
            settings.cursor = cursor;
        }
        invalidate();
    }

    /**
     * Each point is scaled first and then offset. Example: point (3,4) with scale 2 at (10,20)
     * lands on (16,28). `points` needs an even length of at least two, because index i + 1 is
     * read.
     */
    @Override
    public final void drawPolyline(float[] points, float x, float y, float scale, int color, float width) {
        Path path = this.path;
        path.reset();
        path.moveTo(points[0] * scale + x, points[1] * scale + y);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i] * scale + x, points[i + 1] * scale + y);
        }
        Paint paint = this.paint;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Toggles the TV-inputs slot in the dock, clamps the selection to at least 0, ends reorder
     * mode and saves.
     */
    public final void toggleDockInputs() {
        SettingsState settings = state;
        settings.showDockInputs = !settings.showDockInputs;
        settings.selectedIndex = Math.max(0, Math.min(settings.selectedIndex, ButtonNames.itemCount(settings) - 1));
        settings.reorderMode = false;
        savePreferences();
        invalidate();
    }

    /**
     * Draws dock icon `index` clipped to a 27-pixel rounded square. An empty slot returns false.
     * The index must be below 32.
     */
    @Override
    public final boolean clipRect(float x, float y, float size, int index) {
        Bitmap bitmap = appIcons[index];
        if (bitmap == null) {
            return false;
        }
        canvas.save();
        Path path = this.path;
        path.reset();
        RectF rect = this.rect;
        rect.set(x, y, x + size, size + y);
        path.addRoundRect(rect, 27f, 27f, Path.Direction.CW);
        canvas.clipPath(path);
        Paint paint = this.paint;
        paint.setColor(-1);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(bitmap, null, rect, paint);
        canvas.restore();
        return true;
    }

    /**
     * Toggles the settings slot in the dock, clamps the selection to the new item count, ends
     * reorder mode and saves.
     */
    public final void toggleDockSettings() {
        SettingsState settings = state;
        settings.showDockSettings = !settings.showDockSettings;
        settings.selectedIndex = Math.min(settings.selectedIndex, ButtonNames.itemCount(settings) - 1);
        settings.reorderMode = false;
        savePreferences();
        invalidate();
    }

    // Превью рисуется в масштабе полного экрана 1920×1080 внутри заданного прямоугольника.
    @Override
    public final void onBounds(float x, float y, float width, float height) {
        // Every call must be matched by save(), which restores the canvas and decrements
        // clipDepth. Example: a 480×270 frame gives a scale of 0.25 in each direction.
        clipDepth++;
        canvas.save();
        Path clip = new Path();
        clip.addRoundRect(new RectF(x, y, x + width, y + height), 16f, 16f, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.translate(x, y);
        canvas.scale(width / 1920f, height / 1080f);
    }

    /**
     * Runs depth extraction for the clock's depth layout, only for premium with clockLayout 2,
     * wallpaperKind 3 and a photo wallpaper, and only while the activity is resumed with a decoded
     * wallpaper. In any other case it cancels pending work, and the clause that does not qualify
     * also clears the stored mask.
     */
    public final void refreshPhotoDepth() {
        MainActivity parent = activity;
        PhotoDepthLoader source = parent.lifecycleTracker;
        if (source == null) {
            return;
        }
        if (parent.resumed && wallpaper != null) {
            SettingsState settings = state;
            if (settings.premium && settings.clockLayout == 2 && settings.wallpaperKind == 3) {
                VideoWallpaperView ambient = parent.ambientView;
                if (ambient != null) {
                    MediaSource item = ambient.item;
                    String type;
                    String expected;
                    if (item != null) {
                        type = item.type;
                        expected = "photo";
                    } else {
                        type = ambient.wallpaperName;
                        expected = "legacy-custom";
                    }
                    // The kind must match: a media item has to be a photo, and without one the
                    // ambient view must be showing the legacy custom file.
                    if (type.equals(expected)) {
                        PhotoDepthLoader depth = parent.lifecycleTracker;
                        Bitmap photo = wallpaper;
                        OptionsMenuListener listener = new OptionsMenuListener(this);
                        if (!depth.pending && photo != null && !photo.isRecycled()) {
                            // Crops the photo with fitSixteenNineRect and scales it into a 320×320
                            // square, both for hashing and as the image handed to the depth
                            // service.
                            Bitmap image = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
                            Canvas imageCanvas = new Canvas(image);
                            float[] bounds = ColorUtils.fitSixteenNineRect(photo.getWidth(), photo.getHeight());
                            int left = Math.round(bounds[0]);
                            int top = Math.round(bounds[1]);
                            int right = Math.round(bounds[2]);
                            int bottom = Math.round(bounds[3]);
                            imageCanvas.drawBitmap(photo, new Rect(left, top, right, bottom),
                                    new Rect(0, 0, 320, 320), new Paint(Paint.FILTER_BITMAP_FLAG));
                            String photoId;
                            try {
                                // 102,400 pixels (320×320) at four bytes each fill the
                                // 409,600-byte buffer. Its SHA-256 hex is the photo id used for
                                // both duplicate checks and the cache file name.
                                int[] pixels = new int[102400];
                                image.getPixels(pixels, 0, 320, 0, 0, 320, 320);
                                ByteBuffer bytes = ByteBuffer.allocate(409600);
                                for (int i = 0; i < 102400; i++) {
                                    bytes.putInt(pixels[i]);
                                }
                                byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes.array());
                                StringBuilder text = new StringBuilder();
                                for (byte value : digest) {
                                    text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                                }
                                photoId = text.toString();
                            } catch (Exception error) {
                                image.recycle();
                                return;
                            }
                            if (photoId.equals(depth.currentPhotoId)) {
                                image.recycle();
                                return;
                            }
                            depth.cancel();
                            depth.currentPhotoId = photoId;
                            // Each new photo increments requestVersion. The token is given to the
                            // timeout, the reply handler and the service connection.
                            int token = depth.requestVersion + 1;
                            depth.requestVersion = token;
                            File cacheFile = new File(depth.cacheDir, photoId.concat(".bin"));
                            try {
                                // A cached result is used only for a regular file, not a symbolic
                                // link, of at most 8200 bytes. A read error deletes the file and
                                // falls through to computing a fresh result.
                                if (cacheFile.isFile() && !Files.isSymbolicLink(cacheFile.toPath())
                                        && cacheFile.length() <= 8200L) {
                                    float[] cached = PhotoDepthLoader.readDepthFile(cacheFile);
                                    image.recycle();
                                    listener.updatePath(cached, cached == null
                                            ? "На фото не найден чёткий передний план" : "Глубина готова");
                                    return;
                                }
                            } catch (Exception readError) {
                                cacheFile.delete();
                            }
                            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                            Activity depthActivity = depth.activity;
                            ((ActivityManager) depthActivity.getSystemService(Context.ACTIVITY_SERVICE))
                                    .getMemoryInfo(memory);
                            // Binding needs the system not to be in a low-memory state and at
                            // least 160 MiB free (167,772,160 bytes). Otherwise the photo id is
                            // cleared, so a later call tries again.
                            if (!memory.lowMemory && memory.availMem >= 167772160L) {
                                if (!DepthComponentInstaller.isDepthInstalled(depthActivity)) {
                                    image.recycle();
                                    depth.currentPhotoId = "";
                                    listener.updatePath(null,
                                            "Для своих фото установите обработку: "
                                                    + "О приложении → Дополнительные компоненты");
                                    return;
                                }
                                listener.updatePath(null, "Выделение объекта на этом устройстве…");
                                BackgroundTask3 timeout = new BackgroundTask3(depth, token, listener, 4);
                                Handler callbackHandler = new Handler(Looper.getMainLooper(),
                                        new MaskCheckHandler(depth, token, timeout, cacheFile, listener));
                                Messenger callback = new Messenger(callbackHandler);
                                depth.depthBitmap = image;
                                depth.serviceConnection = new ImageServiceConnection(depth, token, image, callback,
                                        timeout, listener);
                                try {
                                    Intent intent = new Intent();
                                    String servicePackage = DepthComponentInstaller.depthPackage(depthActivity);
                                    Intent service = intent.setComponent(new ComponentName(servicePackage,
                                            "ru.evrozo.home.PhotoDepthService"));
                                    if (DepthComponentInstaller.isDepthInstalled(depthActivity)
                                            && depthActivity.bindService(service, depth.serviceConnection,
                                            Context.BIND_AUTO_CREATE)) {
                                        // After a successful bind, the timeout fires after 30
                                        // seconds. If the bind fails or throws, the connection and
                                        // photo id are cleared and the bitmap is recycled.
                                        depth.handler.postDelayed(timeout, 30000L);
                                        return;
                                    }
                                    depth.serviceConnection = null;
                                    depth.currentPhotoId = "";
                                    depth.recycleBitmap();
                                    listener.updatePath(null, "Обработка фото недоступна");
                                    return;
                                } catch (RuntimeException error) {
                                    depth.serviceConnection = null;
                                    depth.currentPhotoId = "";
                                    depth.recycleBitmap();
                                    listener.updatePath(null, "Обработка фото недоступна");
                                    return;
                                }
                            }
                            image.recycle();
                            depth.currentPhotoId = "";
                            listener.updatePath(null,
                                    "Недостаточно свободной памяти для обработки фото");
                        }
                        return;
                    }
                }
            }
            parent.lifecycleTracker.cancel();
            settings.depthMask = null;
            settings.depthKey = "";
            return;
        }
        source.cancel();
    }

    @Override
    public final void drawTextShadowed(String text, float x, float baseline, float textSize, int color, int font) {
        Paint paint = this.paint;
        paint.setTypeface(fontForMode(font));
        paint.setTextSize(textSize);
        paint.setColor(color);
        canvas.drawText(text, x, baseline, paint);
    }

    @Override
    public final void save() {
        // Matches onBounds: restores the canvas it saved and decrements clipDepth, so calls must
        // stay balanced.
        canvas.restore();
        clipDepth--;
    }

    // Цвет текста (чёрный или белый) по яркости фона под прямоугольником.
    @Override
    public final int getBackgroundColor(float x, float y, float width, float height) {
        // Chooses black or white text for a rectangle. It samples nine cell centres on a 3×3 grid,
        // mapping virtual coordinates to bitmap pixels; with a 960-pixel-wide bitmap, x = 300 and
        // width 300 give column 0 at (50 + 300) × 0.5 = 175. Each channel is blended through
        // HomeUtils.blendAlpha three times and linearised, then weighted with the Rec. 709
        // coefficients. An average above 0.179 gives black.
        Bitmap source;
        if (state.screen != 1 || (source = menuSnapshot) == null) {
            source = defaultWallpaper;
        }
        if (source == null) {
            return -460037;
        }
        int[] samples = new int[9];
        int index = 0;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                samples[index] = source.getPixel(Math.max(0,
                        Math.min(source.getWidth() - 1,
                        (int) (((column + 0.5F) * width / 3.0F + x) * source.getWidth() / 1920.0F))),
                        Math.max(0,
                        Math.min(source.getHeight() - 1,
                        (int) (((row + 0.5F) * height / 3.0F + y) * source.getHeight() / 1080.0F))));
                index++;
            }
        }
        double luminance = 0.0;
        for (int i = 0; i < 9; i++) {
            int pixel = samples[i];
            int red = HomeUtils.blendAlpha(HomeUtils.blendAlpha(HomeUtils.blendAlpha(pixel >>> 16 & 0xff, 642008132), 686221030), 184549375);
            int green = HomeUtils.blendAlpha(HomeUtils.blendAlpha(HomeUtils.blendAlpha(pixel >>> 8 & 0xff, 643521371), 687076339), 184549375);
            int blue = HomeUtils.blendAlpha(HomeUtils.blendAlpha(HomeUtils.blendAlpha(pixel & 0xff, 645034610), 687865855), 184549375);
            double redPart = HomeUtils.srgbToLinear(red) * 0.2126;
            double greenPart = HomeUtils.srgbToLinear(green) * 0.7152 + redPart;
            luminance += HomeUtils.srgbToLinear(blue) * 0.0722 + greenPart;
        }
        return luminance / Math.max(1, 9) > 0.179 ? -16777216 : -1;
    }

    /**
     * Draws the dock strip's backdrop: the snapshot or default wallpaper over the full frame with
     * a tint. It then draws the home frame clipped to the rounded strip, with top-bar focus forced
     * on and restored in finally, and finishes with the strip's border.
     */
    @Override
    public final void resetCanvas() {
        Bitmap source = dockSnapshot;
        if (source == null) {
            source = defaultWallpaper;
        }
        if (source != null) {
            Paint paint = this.paint;
            paint.setShader(null);
            paint.setColor(-1);
            canvas.drawBitmap(source, null, new RectF(0f, 0f, 1920f, 1080f), paint);
        } else {
            clearCanvas();
        }
        drawBitmap(0f, 0f, 1920f, 1080f, 0f, 671683616, 0, 0f);
        SettingsState settings = state;
        int screen = settings.screen;
        int focusTarget = settings.focusTarget;
        boolean menuActive = settings.menuActive;
        canvas.save();
        Path path = this.path;
        path.reset();
        path.addRoundRect(new RectF(320f, 828f, 1600f, 996f), 42f, 42f, Path.Direction.CW);
        canvas.clipPath(path);
        settings.screen = 0;
        settings.menuActive = true;
        settings.focusTarget = 1;
        try {
            ButtonNames.drawHomeFrame(this, settings);
        } finally {
            settings.screen = screen;
            settings.menuActive = menuActive;
            settings.focusTarget = focusTarget;
            canvas.restore();
        }
        drawBitmap(320f, 828f, 1280f, 168f, 42f, 0, 1709699583, 1.4f);
    }

    @Override
    public final void setOffset(int index, float x, float y) {
        // The index must be below 8, the size of the thumbnail array. A thumbnail that failed to
        // decode is simply skipped.
        Bitmap bitmap = thumbnails[index];
        if (bitmap != null) {
            RectF rect = this.rect;
            rect.set(x, y, 128f + x, 72f + y);
            Paint paint = this.paint;
            paint.setColor(-1);
            canvas.drawBitmap(bitmap, null, rect, paint);
        }
    }

    @Override
    public final void clearCanvas() {
        // On the home screen, when skipWallpaper is set, no redraw is forced and no preview frame
        // is open, nothing is drawn here. Inside a preview the wallpaper is still painted.
        if (skipWallpaper) {
            SettingsState settings = state;
            if (settings.screen == 0 && !settings.needsRedraw && clipDepth == 0) {
                return;
            }
        }
        if (wallpaper != null) {
            Paint paint = this.paint;
            paint.setColor(-1);
            // fitSixteenNineRect gives the source crop that is stretched over the full 1920×1080
            // frame.
            float[] bounds = ColorUtils.fitSixteenNineRect(wallpaper.getWidth(), wallpaper.getHeight());
            canvas.drawBitmap(wallpaper, new Rect(Math.round(bounds[0]), Math.round(bounds[1]),
                    Math.round(bounds[2]), Math.round(bounds[3])),
                    new RectF(0f, 0f, 1920f, 1080f), paint);
        } else {
            canvas.drawColor(-15127488);
        }
    }

    @Override
    public final void end() {
        // Looks up the resource by name on first use. If it cannot be found, the decode gives
        // null, nothing is drawn, and the lookup runs again on the next call.
        if (authorQr == null) {
            authorQr = BitmapFactory.decodeResource(getResources(),
                    getResources().getIdentifier("author_qr", "drawable", activity.getPackageName()));
        }
        if (authorQr != null) {
            Paint paint = this.paint;
            boolean filter = paint.isFilterBitmap();
            paint.setFilterBitmap(false);
            paint.setColor(-1);
            canvas.drawBitmap(authorQr, null, new RectF(1123f, 564f, 1345f, 786f), paint);
            paint.setFilterBitmap(filter);
        }
    }

    @Override
    public final void setTransform(float[] geometry, boolean focused) {
        // Clips to the polygon in geometry, repaints the wallpaper inside it, and lays a tint over
        // it, with a different tint when focused. Fewer than six values, or no wallpaper, draws
        // nothing.
        if (wallpaper != null && geometry != null && geometry.length >= 6) {
            canvas.save();
            canvas.clipPath(pathFromPoints(geometry));
            clearCanvas();
            drawBitmap(0f, 0f, 1920f, 1080f, 0f, focused ? 1879643174 : 352917024, 0, 0f);
            canvas.restore();
        }
    }

    @Override
    public final void onDraw(Canvas deviceCanvas) {
        super.onDraw(deviceCanvas);
        MainActivity parent = activity;
        parent.scheduleDeferredAction();
        VideoWallpaperView ambient = parent.ambientView;
        SettingsState settings = state;
        if (ambient != null) {
            boolean visible;
            // The video or photo wallpaper shows only on the bare home screen while resumed and
            // focused, outside the catalog and forced-dock mode, and while the widget host is not
            // editing.
            if (parent.resumed && hasWindowFocus() && settings.screen == 0 && !settings.inCatalog
                    && !settings.forceDock) {
                WidgetHost widgets = parent.recentAppsList;
                visible = widgets == null || !widgets.isEditing();
            } else {
                visible = false;
            }
            ambient.setVisibleState(visible);
        }
        if (settings.screen == 0 && !settings.menuActive && (wasIdle || lastIndex != settings.selectedIndex)) {
            lastIndex = settings.selectedIndex;
            animStart = SystemClock.uptimeMillis();
        }
        wasIdle = settings.menuActive || settings.screen != 0;
        long uptimeMillis = SystemClock.uptimeMillis();
        long start = animStart;
        long elapsed = uptimeMillis - start;
        float fade;
        if (start == 0L) {
            fade = 1f;
        } else {
            // The fade rises from 0 to 1 over 180 ms, so 90 ms after a selection change it is 0.5.
            // A frame is requested on each animation step until it reaches 1.
            fade = Math.min(1f, Math.max(0f, elapsed / 180f));
        }
        settings.fade = fade;
        if (settings.screen == 0 && !settings.menuActive && fade < 1f) {
            postInvalidateOnAnimation();
        }
        canvas = deviceCanvas;
        // Letterboxes the 1920×1080 space. A 1280×720 view gives scale 0.667 with no offsets, and
        // a 1920×1200 view gives scale 1 with offsetY 60.
        scale = Math.min(getWidth() / 1920f, getHeight() / 1080f);
        offsetX = (getWidth() - scale * 1920f) / 2f;
        offsetY = (getHeight() - scale * 1080f) / 2f;
        deviceCanvas.save();
        deviceCanvas.translate(offsetX, offsetY);
        float factor = scale;
        deviceCanvas.scale(factor, factor);
        boolean savedForcedDock = settings.forceDock;
        WidgetHost careSession = parent.recentAppsList;
        // Forces the dock-only layout for this scene while the widget host is handling keys, then
        // restores the saved value.
        if (careSession != null && careSession.canHandleKeys()) {
            settings.forceDock = true;
        }
        ModalBackdrop.scene(this, settings);
        settings.forceDock = savedForcedDock;
        WidgetHost host = parent.recentAppsList;
        if (host != null && host.isInteractive()) {
            SettingsState hostState = host.settings;
            if (!hostState.needsRedraw) {
                host.refreshIfChanged();
                boolean empty = ((List) host.widgetList.state).isEmpty();
                ConfigState editor = host.configState;
                if (!empty || editor.enabled || host.moveState != null) {
                    // Joins every value that affects the clock area into one key.
                    // ScreenBounds.measure, and the widget region derived from it, run again only
                    // when this key changes.
                    String frameState = hostState.timeText + "|" + hostState.dateLabel + "|" + hostState.clockLayout
                            + "|" + hostState.clockPosition + "|" + hostState.clockSize + "|" + hostState.clockFont
                            + "|" + hostState.clockWeight + "|" + hostState.clockDepth + "|" + hostState.wallpaperKind
                            + "|" + hostState.clockVisible + "|" + hostState.clockOffsetX + "|" + hostState.clockOffsetY
                            + "|" + hostState.weatherPlacement + "|" + hostState.showWeather + "|"
                            + WeatherFormatter.formatTemperature(hostState.clock, System.currentTimeMillis())
                            + "|" + hostState.clock.text;
                    if (!frameState.equals(host.extraText)) {
                        host.extraText = frameState;
                        float[] safe = ScreenBounds.measure(this, hostState);
                        WidgetRect region;
                        if (safe != null) {
                            // Floors and ceils the measured bounds and clamps them to the screen.
                            // An empty or negative area gives a null region.
                            int left = Math.max(0, (int) Math.floor(safe[0]));
                            int top = Math.max(0, (int) Math.floor(safe[1]));
                            int right = Math.min(1920, (int) Math.ceil(safe[2]));
                            int bottom = Math.min(1080, (int) Math.ceil(safe[3]));
                            if (right > left && bottom > top) {
                                region = new WidgetRect(left, top, right - left, bottom - top);
                            } else {
                                region = null;
                            }
                        } else {
                            region = null;
                        }
                        host.defaultRect = region;
                    }
                    editor.items = host.getFixedRects();
                    // Refreshes the widget info at most once per minute, by comparing the current
                    // minute number with the last one.
                    if (host.lastRefreshMinute != System.currentTimeMillis() / 60000L) {
                        host.refreshInfo();
                    }
                    host.refreshTiles();
                    ArrayList visibleWidgets = new ArrayList();
                    int hiddenCount = 0;
                    // Widgets whose type is unavailable are skipped. An available widget that
                    // cannot be placed is counted as hidden rather than drawn.
                    for (WidgetSpec stored : host.widgetList.state) {
                        if (!host.isTypeAvailable(stored.kind)) {
                            continue;
                        }
                        if (host.isPlaceable(stored)) {
                            visibleWidgets.add(stored);
                            continue;
                        }
                        hiddenCount++;
                    }
                    editor.pendingItems = visibleWidgets;
                    editor.activeSlot = host.focusedWidgetId;
                    WidgetEditor move = host.moveState;
                    String none = "";
                    if (move != null) {
                        editor.schedule = host.lastWidget.withWidget(move.currentState);
                        editor.offset = editor.offset == 2 ? 2 : 1;
                    } else {
                        editor.schedule = null;
                        editor.offset = 0;
                        if (hiddenCount > 0) {
                            editor.label = "Есть виджеты без свободного места · откройте «Виджеты»";
                        } else if (editor.label.startsWith("Есть виджеты")) {
                            editor.label = "";
                        }
                        // When the hidden count grows past the last value while nothing is
                        // focused, a refresh task is posted. The new count is stored, so the same
                        // count does not post again.
                        if (!editor.enabled && !hostState.forceDock) {
                            if (hiddenCount > host.cursor && host.focusedWidgetId < 0) {
                                host.handler.post(new WidgetRefreshTask(host, 1));
                            }
                            host.cursor = hiddenCount;
                        }
                    }
                    // Saves the active slot, so forced-dock mode hides focus only for this frame.
                    // It is put back at the end of the block.
                    int focused = editor.activeSlot;
                    if (hostState.forceDock) {
                        editor.activeSlot = -1;
                    }
                    boolean premium = hostState.premium;
                    SharedPreferences prefs = host.prefs;
                    editor.locked = BenchmarkHost.readBoolean(prefs, premium, "extraMusic");
                    editor.dirty = BenchmarkHost.readBoolean(prefs, hostState.premium, "extraWidgetHome");
                    boolean picking = editor.enabled;
                    CardData[] cells = editor.slots;
                    if (picking) {
                        int[] editOrder = editor.locked ? HomeUtils.fullOrder : HomeUtils.shortOrder;
                        drawBitmap(0f, 0f, 1920f, 1080f, 0f, -451272144, 0, 0f);
                        float panelHeight = 905;
                        float panelLeft = 110;
                        float panelTop = 80;
                        float panelWidth = 1700;
                        float radius = 33;
                        drawRoundRect(panelLeft, panelTop, panelWidth, panelHeight, radius);
                        drawBitmap(panelLeft, panelTop, panelWidth, panelHeight, radius,
                                -904715465, 1892145382, 1f);
                        HomeUtils.drawFittedText(this, "Виджеты", 174f, 175f, 55f, 21, -525828, 1200f);
                        HomeUtils.drawFittedText(this,
                                "Выберите виджет для главного экрана",
                                176f, 222f, 26f, 11, -3418138, 1450f);
                        // Picker grid with three columns 530 pixels apart and rows 185 pixels
                        // apart. Index 4 is column 1, row 1, drawn at (704, 440). onTouchEvent
                        // hit-tests the same grid.
                        for (int index = 0; index < editOrder.length; index++) {
                            int source = editOrder[index];
                            int column = index % 3 * 530;
                            int entryX = column + 174;
                            int row = index / 3 * 185;
                            int entryY = row + 255;
                            CardData cellInfo = cells[source];
                            boolean selected = editor.count == source;
                            int title = selected ? -15259848 : -525828;
                            int note = selected ? -12232857 : -3418138;
                            drawBitmap(entryX, entryY, 510f, 166f, 22f,
                                    selected ? -525828 : -13351593, 948217018, 1f);
                            HomeUtils.drawTileIcon(this, source, cellInfo, column + 195, row + 274, 40,
                                    selected ? -15573597 : cellInfo.enabled ? HomeUtils.accentColors[source] : -525828);
                            HomeUtils.drawFittedText(this, HomeUtils.menuTitles[source], column + 252, row + 306,
                                    28f, 21, title, 407f);
                            String tileTitle = HomeUtils.getTileTitle(cellInfo);
                            float textLeft = column + 198;
                            HomeUtils.drawFittedText(this, tileTitle, textLeft, row + 356, 26f, 11, title, 462f);
                            HomeUtils.drawFittedText(this, cellInfo.uuid, textLeft, row + 395, 21f, 11, note, 462f);
                        }
                        HomeUtils.drawFittedText(this, editor.label, 176f, 862f, 23f, 11, -525828, 1550f);
                        HomeUtils.drawFittedText(this,
                                "OK — настроить виджет     Назад — вернуться",
                                176f, 921f, 23f, 11, -3418138, 1550f);
                    } else {
                        boolean moving = editor.offset != 0 && editor.schedule != null;
                        // In move mode, draws guide dots every 48 pixels over the default bounds,
                        // skipping any dot within 24 pixels of a fixed area.
                        if (moving) {
                            // Точки сетки, не занятые закреплёнными областями.
                            WidgetRect grid = ReflowUtil.defaultBounds;
                            for (int y = grid.top; y < grid.bottom(); y += 48) {
                                for (int x = grid.left; x < grid.right(); x += 48) {
                                    boolean occupied = false;
                                    for (Object item : editor.items) {
                                        WidgetRect busy = (WidgetRect) item;
                                        if (HomeUtils.isInside(x, y, busy.left - 24, busy.top - 24,
                                                busy.width + 48, busy.height + 48)) {
                                            occupied = true;
                                            break;
                                        }
                                    }
                                    if (!occupied) {
                                        drawBitmap(x, y, 3f, 3f, 1.5f, -1998984449, 0, 0f);
                                    }
                                }
                            }
                        }
                        // The widget being moved is skipped here and drawn afterwards, so it sits
                        // on top of the others.
                        for (WidgetSpec installed : (List<WidgetSpec>) editor.pendingItems) {
                            if (moving && installed.kind == editor.schedule.kind) {
                                continue;
                            }
                            int kind = installed.kind;
                            HomeUtils.drawCard(this, installed, cells[kind],
                                    !moving && editor.activeSlot == kind, editor.dirty);
                        }
                        if (moving) {
                            WidgetSpec movingSpec = editor.schedule;
                            HomeUtils.drawCard(this, movingSpec, cells[movingSpec.kind], true, editor.dirty);
                            WidgetRect bounds = editor.schedule.widget.toInfo();
                            if (editor.offset == 1) {
                                int left = bounds.left;
                                int top = bounds.top;
                                int middleY = bounds.height / 2 + top;
                                HomeUtils.drawBadge(this, left - 19, middleY, "←");
                                HomeUtils.drawBadge(this, bounds.right() + 19, middleY, "→");
                                int middleX = bounds.width / 2 + left;
                                HomeUtils.drawBadge(this, middleX, top - 19, "↑");
                                HomeUtils.drawBadge(this, middleX, bounds.bottom() + 19, "↓");
                            }
                            int mode = editor.offset;
                            String[] sizes = HomeUtils.cardSizes;
                            String controls;
                            if (mode == 1) {
                                controls = "Стрелки — переместить";
                            } else {
                                controls = "←   " + sizes[editor.schedule.widget.kind] + "   →";
                            }
                            String hint = editor.label;
                            // Adds the label to the controls line unless it is empty or just
                            // repeats the size name. The text is then cut to fit 1630 pixels minus
                            // the tooltip width.
                            String message = !(hint != null ? hint : none).isEmpty()
                                    && !editor.label.equals(sizes[editor.schedule.widget.kind])
                                    ? editor.label + " · " + controls : controls;
                            String tooltip = " · " + (editor.offset == 1
                                    ? "Удержать OK — размер" : "Удержать OK — перемещение")
                                    + " · OK — сохранить · Назад — отменить";
                            HomeUtils.drawToast(this, HomeUtils.truncateToWidth(this, message, 23f, 11,
                                    1630f - HomeUtils.measureTextWidth(23f, 11, this, tooltip)) + tooltip, 779);
                        } else if (editor.activeSlot >= 0) {
                            String hint = editor.label;
                            if (!(hint != null ? hint : none).isEmpty()) {
                                HomeUtils.drawToast(this, editor.label, 765);
                            }
                        }
                    }
                    editor.activeSlot = focused;
                }
            }
        }
        LayoutController layoutController = parent.backHandler;
        // During clock placement, outlines the target bounds and shows a hint bar. The wording
        // changes when the layout reports the digits as too covered.
        if (layoutController != null && layoutController.pending) {
            float[] area = layoutController.bounds;
            if (area != null) {
                float left = area[0];
                float top = area[1];
                drawBitmap(left - 8f, top - 8f, area[2] - left + 16f, area[3] - top + 16f,
                        16f, 0, -1707009, 2f);
            }
            drawBitmap(330f, 770f, 1260f, 44f, 16f, -266654915, -2000102937, 1f);
            drawText(layoutController.invalid
                            ? "Цифры слишком закрыты обоями — поднимите часы. "
                            + "Назад — отменить"
                            : "Стрелки — переместить часы · виджеты сдвигаются · OK — сохранить "
                            + "· Назад — отменить",
                    365f, 800f, 24f, -460037);
        }
        deviceCanvas.restore();
        ProgressTicker overlay = parent.scheduler;
        if (overlay != null) {
            overlay.schedule();
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        MainActivity parent = activity;
        LayoutController layout = parent.backHandler;
        if (layout != null && layout.onKey(keyCode, event)) {
            return true;
        }
        WidgetHost host = parent.recentAppsList;
        if (host != null && host.onKey(keyCode, event)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        // OK: короткое нажатие срабатывает при отпускании, долгое — по таймеру.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // The first OK event starts the 500 ms long-press timer. A repeat fires the long press
            // early once the event is a long press or 450 ms have passed, unless it has already
            // been handled.
            int repeatCount = event.getRepeatCount();
            if (repeatCount == 0) {
                longPressHandled = false;
                pendingLongPress = true;
                parent.mainHandler.postDelayed(longPressRunnable, 500L);
            } else if (!longPressHandled
                    && (event.isLongPress() || event.getEventTime() - event.getDownTime() >= 450L)) {
                longPressRunnable.run();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ALL_APPS) {
            resetNavigation();
            return true;
        }
        SettingsState settings = state;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (settings.screen == 0) {
                renderSnapshot();
            } else {
                settings.inCatalog = false;
                settings.screen = 0;
                invalidate();
            }
            return true;
        }
        // The arrow key codes are the contiguous range from up to right, so the center key falls
        // outside it.
        if (keyCode < KeyEvent.KEYCODE_DPAD_UP || keyCode > KeyEvent.KEYCODE_DPAD_RIGHT) {
            return super.onKeyDown(keyCode, event);
        }
        // In reorder mode, down opens the slot's options (screen 9). Left or right swaps the entry
        // with its neighbour only when both are dock entries. Example: dock [a,b,c] with selection
        // 1, pressing right, gives [a,c,b] with selection 2.
        if (settings.reorderMode && settings.screen == 0) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                settings.screen = 9;
                settings.cursor = 0;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int delta = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
                int newIndex = Math.max(0, Math.min(ButtonNames.itemCount(settings) - 1,
                        settings.selectedIndex + delta));
                if (newIndex >= 0 && newIndex < ButtonNames.itemCount(settings)) {
                    if (settings.selectedIndex < dock.size() && newIndex < dock.size()) {
                        Collections.swap(dock, settings.selectedIndex, newIndex);
                        savePreferences();
                        reloadDockIcons();
                    }
                    settings.selectedIndex = newIndex;
                }
            }
            invalidate();
            return true;
        }
        // Holding an arrow while focus is on top-bar target -2 is swallowed, so key repeat cannot
        // move focus away from it.
        if (event.getRepeatCount() > 0 && settings.screen == 0
                && settings.menuActive && settings.focusTarget == -2) {
            return true;
        }
        ButtonNames.fixState(settings);

        // Cinema grid: 0 to 4 are tabs, 5 to 9 recommendations, 10 and 11 the bottom row, and 12
        // the side action. Down from a tab goes to the current recommendation, or to 10 if there
        // are none. The last step stores which recommendation is focused.
        if (settings.screen == 24) {
            SelectionState selection = settings.selection;
            int option = selection.lastIndex;
            int recommendations = selection.items.length;
            if (option < 5) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    selection.lastIndex = Math.max(0, option - 1);
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    selection.lastIndex = Math.min(4, option + 1);
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    selection.lastIndex = recommendations > 0 ? selection.count + 5 : 10;
                }
            } else if (option < 10) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    selection.lastIndex = option == 5 ? selection.firstIndex : option - 1;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    selection.lastIndex = option != 4 + recommendations ? option + 1 : 10;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    selection.lastIndex = 12;
                }
            } else if (option == 12) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    selection.lastIndex = recommendations > 0 ? selection.count + 5 : 11;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    selection.lastIndex = recommendations > 0 ? selection.count + 5 : selection.firstIndex;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    selection.lastIndex = 11;
                }
            } else {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    selection.lastIndex = 10;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    selection.lastIndex = option == 11 && recommendations > 0 ? 12 : 11;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    selection.lastIndex = recommendations > 0 ? 4 + recommendations : selection.firstIndex;
                }
            }
            int refreshed = selection.lastIndex;
            if (refreshed >= 5 && refreshed < recommendations + 5) {
                selection.count = refreshed - 5;
            }
        } else if (settings.inCatalog && settings.focusList) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                settings.catalogIndex = Math.max(0, settings.catalogIndex - 1);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                settings.catalogIndex = Math.min(ButtonNames.menuTitles(settings).length - 1,
                    settings.catalogIndex + 1);
            }
            settings.screen = ButtonNames.menuSections(settings)[settings.catalogIndex];
            settings.cursor = 0;
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                settings.focusList = false;
            }
        } else if (settings.inCatalog && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            settings.focusList = true;
            settings.cursor = 0;
        } else if (settings.screen == 1) {
            if (!settings.premium) {
                // The free control menu is two columns by five rows. Example: from cursor 5, left
                // gives 4, up gives 3 and down gives 7.
                int cursor = Math.max(0, Math.min(9, settings.cursor));
                settings.cursor = cursor;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && cursor % 2 == 1) {
                    settings.cursor = cursor - 1;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && settings.cursor % 2 == 0) {
                    settings.cursor++;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && settings.cursor >= 2) {
                    settings.cursor -= 2;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && settings.cursor + 2 < 10) {
                    settings.cursor += 2;
                }
            } else {
                // The premium menu has cells 0–7 in two columns, a row of five at 8–12, and 13–14
                // at the bottom. savedSize remembers the column within that row and parity the
                // side it was entered from. Example: cursor 7 down gives parity 1; a savedSize of
                // 8 lies outside 10–12, so the cursor goes to 11. From 11, up gives 7.
                int cursor = Math.max(0, Math.min(14, settings.cursor));
                int next = 14;
                if (cursor >= 8) {
                    if (cursor >= 13) {
                        if (keyCode != KeyEvent.KEYCODE_DPAD_UP) {
                            if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                                next = cursor;
                            }
                        } else if (cursor != 14) {
                            next = Math.max(8, Math.min(12, settings.savedSize));
                        } else {
                            next = 13;
                        }
                    } else {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            cursor = Math.max(8, cursor - 1);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            cursor = Math.min(12, cursor + 1);
                        }
                        next = cursor;
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            settings.savedSize = next;
                            next = next < 10 ? 6 : next > 10 ? 7 : settings.parity + 6;
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            settings.savedSize = next;
                            next = 13;
                        }
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && cursor % 2 == 1) {
                    next = cursor - 1;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && cursor % 2 == 0) {
                    next = cursor + 1;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && cursor >= 2) {
                    next = cursor - 2;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (cursor < 6) {
                        next = 2 + cursor;
                    } else {
                        int column = cursor % 2;
                        settings.parity = column;
                        int first = column == 0 ? 8 : 10;
                        int last = first + 2;
                        int saved = settings.savedSize;
                        next = saved >= first && saved <= last ? saved : column == 0 ? 9 : 11;
                    }
                } else {
                    next = cursor;
                }
                settings.cursor = next;
                if (next >= 8 && next <= 12) {
                    settings.savedSize = next;
                }
            }
        } else if (settings.screen == 3) {
            // App grid of six columns. Example: with 14 apps, cursor 10 and down, row 1 is above
            // the last row 2, so the cursor becomes min(13, 16) = 13. With no apps the cursor is
            // held at 0.
            int items = settings.appList.length;
            if (items == 0) {
                settings.cursor = 0;
            } else {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    settings.cursor = Math.max(settings.cursor % 6, settings.cursor - 6);
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && settings.cursor / 6 < (items - 1) / 6) {
                    settings.cursor = Math.min(items - 1, settings.cursor + 6);
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && settings.cursor % 6 > 0) {
                    settings.cursor--;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && settings.cursor % 6 < 5) {
                    settings.cursor = Math.min(items - 1, settings.cursor + 1);
                }
            }
        } else if (settings.screen == 17 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            ButtonNames.handleKey(settings);
        } else if (settings.screen != 0) {
            // Other menus are vertical lists clamped to their items. Left closes the menu and
            // returns home.
            int last = ButtonNames.menuItems(settings).length - 1;
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                settings.cursor = Math.max(0, settings.cursor - 1);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                settings.cursor = Math.max(0, Math.min(last, settings.cursor + 1));
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                settings.screen = 0;
                settings.menuActive = false;
            }
        } else if (!HomeSupport.navigate(settings, keyCode)) {
            if (!settings.premium) {
                if (!settings.menuActive) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        settings.menuActive = true;
                        settings.focusTarget = !settings.hideHomeHelp ? -4 : 3;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        settings.selectedIndex = (settings.selectedIndex == 0
                            ? ButtonNames.itemCount(settings) : settings.selectedIndex) - 1;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        settings.selectedIndex = settings.selectedIndex != ButtonNames.itemCount(settings) - 1
                            ? settings.selectedIndex + 1 : 0;
                    }
                } else {
                    // Free top bar: the row holds 3, plus -4 while the help is shown. Up moves
                    // back along the row and then to target 1; down moves forward and then leaves
                    // the menu. Left and right step between -3, 0 and 1.
                    int[] freeTargets = settings.hideHomeHelp
                        ? new int[]{3} : new int[]{3, -4};
                    int focusIndex = -1;
                    for (int i = 0; i < freeTargets.length; i++) {
                        if (freeTargets[i] == settings.focusTarget) {
                            focusIndex = i;
                        }
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        settings.focusTarget = focusIndex > 0 ? freeTargets[focusIndex - 1] : 1;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (focusIndex < 0) {
                            settings.focusTarget = freeTargets[0];
                        } else if (focusIndex + 1 >= freeTargets.length) {
                            settings.menuActive = false;
                        } else {
                            settings.focusTarget = freeTargets[focusIndex + 1];
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (focusIndex >= 0) {
                            settings.menuActive = false;
                        } else if (settings.focusTarget == 1) {
                            settings.focusTarget = 0;
                        } else if (settings.focusTarget == 0) {
                            settings.focusTarget = -3;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && focusIndex < 0) {
                        if (settings.focusTarget == -3) {
                            settings.focusTarget = 0;
                        } else if (settings.focusTarget == 0) {
                            settings.focusTarget = 1;
                        }
                    }
                }
            } else if (settings.menuActive) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    settings.focusTarget = 1;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (settings.focusTarget != 3 && ButtonNames.isPremiumPanelVisible(settings)) {
                        settings.focusTarget = 3;
                    } else {
                        settings.menuActive = false;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && ButtonNames.isWallpaperActive(settings)
                        && settings.focusTarget != 3) {
                    settings.focusTarget = 2;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    settings.focusTarget = 1;
                }
            } else if (keyCode != KeyEvent.KEYCODE_DPAD_UP) {
                // Dock row: left wraps from the first item to the last. Right past the last item,
                // or up, moves focus to top-bar target 1.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    settings.selectedIndex = (settings.selectedIndex == 0
                        ? ButtonNames.itemCount(settings) : settings.selectedIndex) - 1;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (settings.selectedIndex != ButtonNames.itemCount(settings) - 1) {
                        settings.selectedIndex++;
                    } else {
                        settings.menuActive = true;
                        settings.focusTarget = 1;
                    }
                }
            } else {
                settings.menuActive = true;
                settings.focusTarget = 1;
            }
        }
        invalidate();
        return true;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        MainActivity parent = activity;
        LayoutController layout = parent.backHandler;
        if (layout != null) {
            boolean handled;
            if (layout.lastKey == keyCode) {
                layout.lastKey = 0;
                if (layout.pending && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                        && !event.isCanceled()) {
                    try {
                        if (!layout.autoPlace(false)) {
                            throw new IllegalStateException("Расположение больше не помещается. Изменения отменены");
                        }
                        layout.saveProfiles();
                        layout.pending = layout.settings.editMode = false;
                        layout.callback = null;
                        layout.layout = null;
                        layout.bounds = null;
                        layout.panel.reload();
                        layout.onChanged.run();
                    } catch (RuntimeException error) {
                        layout.apply();
                        String message = error.getMessage();
                        DialogHelper.showAcknowledge(layout.activity, "Расположение не изменено", message);
                    }
                }
                handled = true;
            } else {
                // A key other than the one that started the layout action is consumed only while a
                // placement is pending.
                handled = layout.pending;
            }
            if (handled) {
                return true;
            }
        }
        WidgetHost host = parent.recentAppsList;
        if (host != null) {
            boolean handled;
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER || !host.keyDown) {
                handled = false;
            } else {
                host.handler.removeCallbacks(host.longPressTask);
                host.keyDown = false;
                boolean longPress = host.longPressFired || event.getEventTime() - event.getDownTime() >= 500L;
                if (!event.isCanceled()) {
                    WidgetEditor move = host.moveState;
                    ConfigState editor = host.configState;
                    if (move != null) {
                        Runnable onChanged = host.onChange;
                        if (!longPress) {
                            String profile = host.savedKey;
                            com.google.zxing.qrcode.encoder.ProfileStore profiles = host.widgetStore;
                            profiles.load();
                            // A move is saved only if the active profile and the stored widgets
                            // string have not changed since it began. Otherwise editing is reset
                            // with an error.
                            if (profile.equals(((HomeConfig) profiles.data).activeProfile)
                                    && host.savedData.equals(host.prefs.getString("widgets", ""))) {
                                OwnWidget placement = host.moveState.currentState;
                                // canPlace returns 1 when the spot is free. Any other value
                                // becomes a readable reason in the label, and the move stays open.
                                int result = host.buildSpace(placement.ownWidget).canPlace(placement);
                                if (result != 1) {
                                    editor.label = WidgetHost.blockReason(result);
                                    onChanged.run();
                                } else if (host.applyWidgets(host.widgetList.replaceWidget(
                                        host.lastWidget.withWidget(placement)))) {
                                    host.moveState = null;
                                    host.lastWidget = null;
                                    editor.offset = 0;
                                    editor.schedule = null;
                                    editor.label = "";
                                    host.focusedWidgetId = placement.ownWidget;
                                    onChanged.run();
                                }
                            } else {
                                host.resetState();
                                host.reload();
                                host.showError("Профиль или настройки изменились. Повторите настройку виджета.");
                            }
                        } else {
                            editor.offset = editor.offset == 1 ? 2 : 1;
                            onChanged.run();
                        }
                    } else if (longPress) {
                        if (!host.longPressFired) {
                            int focused = host.focusedWidgetId;
                            if (focused >= 0) {
                                host.openWidgetMenu(focused);
                            }
                        }
                    } else if (editor.enabled) {
                        host.addWidget(editor.count);
                    } else {
                        int focused = host.focusedWidgetId;
                        if (focused >= 0) {
                            host.onMenuAction(focused);
                        }
                    }
                }
                handled = true;
            }
            if (handled) {
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_ALL_APPS) {
            return true;
        }
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            return super.onKeyUp(keyCode, event);
        }
        if (!pendingLongPress) {
            return true;
        }
        // A release after 500 ms runs the long press if the timer has not fired yet. Activation
        // happens only when no long press was handled and the key was not cancelled.
        if (!longPressHandled && event.getEventTime() - event.getDownTime() >= 500L) {
            longPressRunnable.run();
        }
        cancelPendingLongPress();
        if (!longPressHandled && !event.isCanceled()) {
            activateSelection();
        }
        longPressHandled = false;
        return true;
    }

    // Сенсор

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Acts only on ACTION_UP and maps the touch into virtual coordinates. Example: with scale
        // 0.5 and no offsets, a tap at (480, 270) hits (960, 540).
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        float x = (event.getX() - offsetX) / scale;
        float y = (event.getY() - offsetY) / scale;
        MainActivity parent = activity;
        LayoutController layout = parent.backHandler;
        // While clock placement is pending, touches are consumed and ignored.
        if (layout != null && layout.pending) {
            return true;
        }
        if (HomeSupport.touch(this, state, x, y)) {
            activateSelection();
        } else {
            WidgetHost host = parent.recentAppsList;
            if (host != null && host.isInteractive()) {
                if (host.moveState != null) {
                    return true;
                }
                ConfigState editor = host.configState;
                if (editor.enabled) {
                    boolean premium = host.settings.premium;
                    int[] order = BenchmarkHost.readBoolean(host.prefs, premium, "extraMusic")
                            ? HomeUtils.fullOrder : HomeUtils.shortOrder;
                    int selectedTile = -1;
                    for (int index = 0; index < order.length; index++) {
                        // Hit-tests the same three-column picker grid that onDraw draws, so the
                        // tapped tile becomes the selection and is added at once.
                        if (HomeUtils.isInside(x, y, index % 3 * 530 + 174, index / 3 * 185 + 255, 510, 166)) {
                            selectedTile = order[index];
                            break;
                        }
                    }
                    if (selectedTile >= 0) {
                        editor.count = selectedTile;
                        host.addWidget(selectedTile);
                    }
                    return true;
                }
                int homeTile = -1;
                // The widget being moved is tested first and then skipped in the loop, matching
                // the draw order in which it lies on top.
                if (editor.offset != 0 && editor.schedule != null) {
                    WidgetRect target = editor.schedule.widget.toInfo();
                    if (HomeUtils.isInside(x, y, target.left, target.top, target.width, target.height)) {
                        homeTile = editor.schedule.kind;
                    }
                }
                if (homeTile < 0) {
                    for (WidgetSpec item : (List<WidgetSpec>) editor.pendingItems) {
                        if (editor.offset != 0 && editor.schedule != null && item.kind == editor.schedule.kind) {
                            continue;
                        }
                        WidgetRect target = item.widget.toInfo();
                        if (HomeUtils.isInside(x, y, target.left, target.top, target.width, target.height)) {
                            homeTile = item.kind;
                            break;
                        }
                    }
                }
                if (homeTile >= 0) {
                    host.focusedWidgetId = homeTile;
                    host.onMenuAction(homeTile);
                    return true;
                }
            }
            SettingsState menu = state;
            int screen = menu.screen;
            if (screen == 24) {
                SelectionState selection = menu.selection;
                int hit = -1;
                for (int item = 0; item <= 12; item++) {
                    // Recommendation slots past the loaded items, and slot 12 when there are none,
                    // are skipped, so a tap cannot pick an option that was not drawn.
                    if (item >= 5 && item < 10 && item >= selection.items.length + 5) {
                        continue;
                    }
                    if (item == 12 && selection.items.length == 0) {
                        continue;
                    }
                    float[] bounds = HomeUtils.getTileBounds(item);
                    if (x >= bounds[0] && x < bounds[0] + bounds[2] && y >= bounds[1] && y < bounds[1] + bounds[3]) {
                        hit = item;
                        break;
                    }
                }
                if (hit >= 0) {
                    applyCinemaOption(hit);
                }
            } else if (screen == 3) {
                int hit = -1;
                int first = ButtonNames.firstVisibleIndex(menu);
                // Tests the 18 visible tiles starting at firstVisibleIndex. A tap outside the
                // panel, 320–1600 by 176–944, acts as Back.
                for (int item = first; item < Math.min(menu.appList.length, first + 18); item++) {
                    float[] bounds = ButtonNames.itemRect(menu, item);
                    if (x >= bounds[0] && x <= bounds[0] + bounds[2] && y >= bounds[1]
                            && y <= bounds[1] + bounds[3]) {
                        hit = item;
                        break;
                    }
                }
                if (hit >= 0) {
                    menu.cursor = hit;
                    activateSelection();
                } else if (x < 320f || x > 1600f || y < 176f || y > 944f) {
                    onBack();
                }
            } else if (menu.inCatalog) {
                float offset;
                // Section rows are 76 pixels tall, and only their top 62 pixels count as hits.
                // Example: y = 400 gives an offset of 180, and 180 % 76 = 28 is within 62, so
                // section 2 is chosen. A tap in a gap does nothing.
                if (x >= 120f && x <= 460f && y >= 220f
                        && y < ButtonNames.menuTitles(menu).length * 76 + 220
                        && (offset = y - 220f) % 76f <= 62f) {
                    menu.catalogIndex = Math.min(ButtonNames.menuTitles(menu).length - 1, (int) (offset / 76f));
                    menu.screen = ButtonNames.menuSections(menu)[menu.catalogIndex];
                    menu.cursor = 0;
                    menu.focusList = true;
                } else if (x >= 534f && x <= 1744f && y >= 226f) {
                    int rows = Math.min(ButtonNames.menuItems(menu).length, 7);
                    if (y < ButtonNames.rowHeight(menu) * rows + 226) {
                        int item = ButtonNames.scrollStart(menu) + (int) ((y - 226f) / ButtonNames.rowHeight(menu));
                        if (item < ButtonNames.menuItems(menu).length) {
                            menu.focusList = false;
                            menu.cursor = item;
                            activateSelection();
                        }
                    }
                }
            } else if (screen == 13) {
                // Rows 98 pixels apart, 90 of them active. y = 690 gives an offset of 108, and 108
                // % 98 = 10, so row 1 is chosen. A gap or a tap outside goes back.
                if (x >= 926f && x <= 1644f && y >= 582f && y < 778f) {
                    float offset = y - 582f;
                    if (offset % 98f <= 90f) {
                        menu.cursor = (int) (offset / 98f);
                        activateSelection();
                    } else {
                        onBack();
                    }
                } else {
                    onBack();
                }
            } else if (screen == 1) {
                int hit = -1;
                for (int item = 0; item < (menu.premium ? 15 : 10); item++) {
                    if (ButtonNames.contains(ColorUtils.controlSlotBounds(menu.premium, item), x, y)) {
                        hit = item;
                        break;
                    }
                }
                if (hit >= 0) {
                    menu.cursor = hit;
                    activateSelection();
                } else if (menu.premium
                        ? x < 1248f || x > 1816f || y < 236f || y > 742f
                        : x < 1230f || x > 1826f || y < 80f || y > 976f) {
                    onBack();
                }
            } else if (screen != 0) {
                // Any tap left of the side panel goes back. List rows are 92 pixels apart with 76
                // active, offset by the scroll start.
                if (x < 1280f) {
                    onBack();
                } else if (x >= 1310f && x <= 1800f && y >= 238f && y < 882f) {
                    float offset = y - 238f;
                    if (offset % 92f <= 76f) {
                        int item = (int) (offset / 92f) + ButtonNames.scrollStart(menu);
                        if (item < ButtonNames.menuItems(menu).length) {
                            menu.cursor = item;
                            activateSelection();
                        }
                    }
                }
            } else if (y >= 828f && y <= 996f && x >= 346f && x < 1580f) {
                menu.menuActive = false;
                int start = ButtonNames.scrollOffset(menu);
                int visible = Math.min(8, ButtonNames.itemCount(menu));
                int item;
                if (!(x < 356f) && !(x >= 1564f)) {
                    item = Math.min(ButtonNames.itemCount(menu) - 1, start + (int) ((x - 356f) / (1208f / visible)));
                } else {
                    item = -1;
                }
                if (item >= 0) {
                    menu.selectedIndex = item;
                    activateSelection();
                }
            } else if (!menu.premium && HomeUtils.findTopBarButton(menu, x, y) != Integer.MIN_VALUE) {
                menu.menuActive = true;
                menu.focusTarget = HomeUtils.findTopBarButton(menu, x, y);
                activateSelection();
            } else if (ButtonNames.isPremiumPanelVisible(menu)
                    && x >= 1180f && x < 1456f && y >= 76f && y < 152f) {
                menu.menuActive = true;
                menu.focusTarget = 3;
                activateSelection();
            } else if (ButtonNames.isWallpaperActive(menu)
                    && x >= 1624f && x <= 1712f && y >= 72f && y <= 160f) {
                menu.menuActive = true;
                menu.focusTarget = 2;
                activateSelection();
            } else if (menu.premium
                    && x >= 1728f && x <= 1816f && y >= 72f && y <= 160f) {
                menu.menuActive = true;
                menu.focusTarget = 1;
                activateSelection();
            }
        }
        invalidate();
        return true;
    }

    @Override
    public final void drawCircle(float x, float y, float size, int color) {
        // Fills a right-pointing triangle inside a size-by-size box at (x, y), not a circle.
        Path path = this.path;
        path.reset();
        path.moveTo(x, y);
        path.lineTo(x + size, size / 2f + y);
        path.lineTo(x, y + size);
        path.close();
        Paint paint = this.paint;
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    // Доля площади текста, попадающая в многоугольник маски.
    @Override
    public final float drawTextOnPath(String text, float left, float baseline,
            float textSize, int font, float[] mask) {
        // Returns the share of the glyph area that falls inside the mask polygon, from 0 to 1.
        // Text that is empty or longer than 8 characters, or a size outside (0, 1800], returns 1
        // without measuring. Glyphs with zero area return 0. The regions are bounded by the clip
        // rectangle from -4096 to 8192.
        if (text != null && !text.isEmpty() && text.length() <= 8
                && !(textSize <= 0f) && !(textSize > 1800f)) {
            Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            glyphPaint.setTypeface(fontForMode(font));
            glyphPaint.setTextSize(textSize);
            Path glyphs = new Path();
            glyphPaint.getTextPath(text, 0, text.length(), left, baseline, glyphs);
            Region clip = new Region(-4096, -4096, 8192, 8192);
            Region visible = new Region();
            visible.setPath(glyphs, clip);
            long total = regionArea(visible);
            if (total == 0L) {
                return 0f;
            }
            Region allowed = new Region();
            allowed.setPath(pathFromPoints(mask), clip);
            visible.op(allowed, Region.Op.INTERSECT);
            return Math.min(1f, (float) regionArea(visible) / total);
        }
        return 1f;
    }

    /**
     * Draws a frosted panel. Inside the rounded clip it paints the full-frame backdrop (the menu
     * snapshot on screen 1, otherwise the default wallpaper), two tints and a diagonal gradient
     * sheen. The border is drawn after the restore so it is not clipped.
     */
    @Override
    public final void drawRoundRect(float x, float y, float width, float height, float radius) {
        SettingsState settings = state;
        Bitmap source;
        if (settings.screen != 1 || (source = menuSnapshot) == null) {
            source = defaultWallpaper;
        }
        canvas.save();
        Path path = this.path;
        path.reset();
        RectF rect = this.rect;
        float right = x + width;
        float bottom = y + height;
        rect.set(x, y, right, bottom);
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
        Paint paint = this.paint;
        paint.setShader(null);
        if (source != null) {
            paint.setColor(-1);
            canvas.drawBitmap(source, null, new RectF(0f, 0f, 1920f, 1080f), paint);
        }
        drawBitmap(x, y, width, height, radius, settings.screen == 1 ? 642014066 : 622865988, 0, 0f);
        drawBitmap(x, y, width, height, radius, 686224383, 0, 0f);
        paint.setShader(new LinearGradient(x, y, right, bottom, new int[]{889192447, 184549375, 150994943},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(null);
        canvas.restore();
        drawBitmap(x, y, width, height, radius, 0, 1709699583, 1.4f);
    }

    @Override
    public final void drawArc(float startX, float startY, float endX, float endY, int color, float width) {
        Paint paint = this.paint;
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    /**
     * Returns the tight glyph bounds as left, top, right, bottom, relative to the origin on the
     * baseline, so top is usually negative.
     */
    @Override
    public final float[] measureGlyphs(String text, float size, int font) {
        Paint paint = this.paint;
        paint.setTypeface(fontForMode(font));
        paint.setTextSize(size);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return new float[]{bounds.left, bounds.top, bounds.right, bounds.bottom};
    }

    @Override
    public final void drawBitmap(float x, float y, float width, float height, float radius,
            int fillColor, int strokeColor, float strokeWidth) {
        RectF rect = this.rect;
        rect.set(x, y, width + x, height + y);
        Paint paint = this.paint;
        Paint.Style style = Paint.Style.FILL;
        paint.setStyle(style);
        paint.setColor(fillColor);
        if (fillColor >>> 24 != 0) {
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        if (strokeWidth > 0f) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setStyle(style);
        }
    }

    @Override
    public final int getTextColor(float x, float y, float width, float height, boolean highlight) {
        // Without a default wallpaper there is nothing to sample, so a fixed light colour is
        // returned.
        if (defaultWallpaper == null) {
            return -460037;
        }
        // The accent under the rectangle is mixed with a dark colour, using a stronger mix for
        // highlight, then a tint of accentColor that reads on it with 4.5:1 contrast is picked.
        int mixed = ColorUtils.blendColor(getAccentColor(x, y, width, height),
                highlight ? -16182234 : -16181728, highlight ? 112 : 21);
        return ColorUtils.contrastingColor(accentColor, mixed);
    }

    /**
     * Draws the grid banner for app `slot` if it is cached, clipped to a 96-pixel rounded square,
     * and returns true. Otherwise it queues one background load per package and returns false, so
     * the caller draws a fallback until the banner arrives.
     */
    @Override
    public final boolean isHit(int slot, float x, float y) {
        Activity context = activity;
        if (!context.isFinishing() && !context.isDestroyed() && slot >= 0) {
            ArrayList packages = appPackages;
            if (slot < packages.size()) {
                String packageName = (String) packages.get(slot);
                Bitmap banner = bannerCache.get(packageName);
                if (banner != null) {
                    canvas.save();
                    Path path = this.path;
                    path.reset();
                    RectF rect = this.rect;
                    rect.set(x, y, x + 96f, 96f + y);
                    path.addRoundRect(rect, 24f, 24f, Path.Direction.CW);
                    canvas.clipPath(path);
                    Paint paint = this.paint;
                    paint.setColor(-1);
                    canvas.drawBitmap(banner, null, rect, paint);
                    canvas.restore();
                    return true;
                }
                if (loadingBanners.add(packageName)) {
                    MultiActionRunnable task = new MultiActionRunnable(this, packageName, 7);
                    bannerExecutor.execute(task);
                }
            }
        }
        return false;
    }

    // Средний цвет обоев по сетке 3×3 внутри прямоугольника.
    @Override
    public final int getAccentColor(float left, float top, float width, float height) {
        // Integer division by 9 truncates, so channel sums of 100 give 11. A missing or recycled
        // wallpaper returns a fixed dark colour.
        Bitmap source = defaultWallpaper;
        if (source != null && !source.isRecycled()) {
            int red = 0;
            int green = 0;
            int blue = 0;
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    int pixel = source.getPixel(Math.max(0,
                            Math.min(source.getWidth() - 1,
                            (int) (((column + 0.5F) * width / 3.0F + left) * source.getWidth() / 1920.0F))),
                            Math.max(0,
                            Math.min(source.getHeight() - 1,
                            (int) (((row + 0.5F) * height / 3.0F + top) * source.getHeight() / 1080.0F))));
                    red += Color.red(pixel);
                    green += Color.green(pixel);
                    blue += Color.blue(pixel);
                }
            }
            return Color.rgb(red / 9, green / 9, blue / 9);
        }
        return -14335139;
    }
}
