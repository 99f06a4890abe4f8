/*
 * Drives the launcher's MainActivity under Robolectric in a TV-sized landscape configuration,
 * pressing remote keys or tapping through AppRun. After each step it checks the shared
 * SettingsState, the "MainActivity" preferences, the activities started, dialogs and toasts. Every
 * test first calls start, which installs the fake apps, optionally seeds the dock preference,
 * launches the activity and drains the intents started during launch. Helpers then find the latest
 * dialog by its text and click a button or list row, read started packages, or map 1920×1080
 * points to window pixels for taps. The update test points UpdateChecker at a local server through
 * a system property and waits while the activity's check runs.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import app.home.stubs.UpdateServerStub;
import ru.evrozo.home.MainActivity;

/** The home screen's jobs, each reached from its menu with remote keys (or a tap), as the user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-tvdpi")
public class HomeScreenTest {
    /**
     * The activity under test, set by start; every helper reads it, so start must run first in
     * each test.
     */
    private MainActivity a;
    /**
     * The view state the assertions read; screen, cursor, selectedIndex and the flags change with
     * each key, so values are read after each step rather than cached.
     */
    private SettingsState s;

    /** TV apps Alpha and Beta and a system settings app installed; the dock holds both apps unless firstRun. */
    private void start(final boolean firstRun) throws Exception {
        // Packages are added before AppRun.start so that they are already installed when the
        // activity starts.
        final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (final String name : new String[]{"Alpha", "Beta"}) {
            // Gives packages com.alpha.tv and com.beta.tv, the values used by the dock preference
            // and the assertions; both use the activity class com.x.Main.
            final ComponentName app = new ComponentName("com." + name.toLowerCase() + ".tv", "com.x.Main");
            pm.addActivityIfNotPresent(app).nonLocalizedLabel = name;
            // A MAIN action with the leanback launcher category registers each app as a TV
            // launcher entry.
            final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            pm.addIntentFilterForActivity(app, filter);
        }
        final ComponentName settings = new ComponentName("com.android.tv.settings", "com.android.tv.settings.Main");
        final android.content.pm.ActivityInfo system = pm.addActivityIfNotPresent(settings);
        // The system flag matters: SettingsProfilesTest shows that a non-system handler of a
        // settings action is refused, so without it the settings tiles here would start nothing.
        system.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        system.exported = true;
        // One activity answers both the Wi-Fi and the TV settings actions, which is why the
        // control panel test sees com.android.tv.settings started twice.
        final IntentFilter filter = new IntentFilter("android.settings.WIFI_SETTINGS");
        filter.addAction("android.settings.TV_SETTINGS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(settings, filter);
        // The dock is a comma-separated package list; leaving it unset is what brings up the
        // first-run picker dialog.
        if (!firstRun) prefs().edit().putString("dock", "com.alpha.tv,com.beta.tv").commit();
        a = AppRun.start();
        s = a.mainView.state;
        // Drains the activities started during launch, so a test's first started() sees only what
        // its own keys started.
        started();
    }

    /**
     * The same preferences file the app writes, opened in private mode 0.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
    }

    /**
     * Each name goes to AppRun.press in the given order, including long-press names such as
     * DPAD_CENTER_LONG.
     */
    private void keys(final String... names) {
        for (final String name : names) AppRun.press(a, name);
    }

    /** Settings catalog through control panel tile 6 ("Главный экран"). */
    private void catalog() {
        // BACK from the catalog returns to this tile, which
        // catalogListsOnlyFreePagesAndBackStepsOut checks as cursor 6.
        keys("MENU", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
    }

    /** Package of the last activity started since the previous call. */
    private String started() {
        // The loop empties the shadow queue, so each call consumes every start and keeps only the
        // last one's package.
        String last = null;
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            // An intent with no explicit component falls back to getPackage, which may be null.
            last = i.getComponent() != null ? i.getComponent().getPackageName() : i.getPackage();
        }
        // Null when nothing was started since the previous call.
        return last;
    }

    /** The latest dialog; it must be showing and contain text. */
    private static Dialog dialog(final String text) {
        // Only the most recent dialog is checked; an older dialog still open behind it cannot
        // pass.
        final Dialog d = ShadowDialog.getLatestDialog();
        // The expected text doubles as the assertion message, so a failure names the missing
        // dialog.
        assertTrue(text, d != null && d.isShowing() && StartTest.contains(d.getWindow().getDecorView(), text));
        return d;
    }

    /**
     * Depth-first and pre-order: the view is tested before its children, the first match in child
     * order wins, and null means no match.
     */
    private static View find(final View view, final Predicate<View> test) {
        if (test.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Matches the button by its exact text; settle then runs the queued main-thread work so the
     * click's effects are visible to the next assertion.
     */
    private void click(final String title, final String button) {
        find(dialog(title).getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().equals(button)).performClick();
        AppRun.settle();
    }

    /**
     * Clicks row number row of the first ListView in the dialog, passing the same value as both
     * position and id.
     */
    private void pick(final String title, final int row) {
        ((ListView) find(dialog(title).getWindow().getDecorView(), v -> v instanceof ListView)).performItemClick(null, row, row);
        AppRun.settle();
    }

    /**
     * Dismissing rather than pressing a button only proves the dialog opened, then lets the app
     * handle the dismiss.
     */
    private void close(final String title) {
        dialog(title).dismiss();
        AppRun.settle();
    }

    /** A tap at a point of the 1920×1080 virtual screen, after a frame has set the letterbox as on the TV. */
    private void tap(final float x, final float y) {
        // Rendering a frame first sets scale, offsetX and offsetY, the letterbox mapping read
        // below.
        AppRun.screen(a);
        final HomeView v = a.mainView;
        final long t = SystemClock.uptimeMillis();
        for (final int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Maps a virtual point to window pixels as x·scale+offsetX; with scale 0.5 and offset
            // 0, x 1748 becomes 874. DOWN and UP share one timestamp and position, giving a tap
            // without movement.
            a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x * v.scale + v.offsetX, y * v.scale + v.offsetY, 0));
        }
        AppRun.settle();
    }

    /**
     * With no dock stored, the picker is showing as soon as the activity starts.
     */
    @Test
    public void firstRunPickerSetsDockPref() throws Exception {
        start(true);
        dialog("Приложения на главном экране");
        // Down to Beta, tick it, down to «Готово» and press it, with the remote.
        keys("DPAD_DOWN", "DPAD_CENTER", "DPAD_DOWN", "DPAD_CENTER");
        // Only Beta was ticked, so the saved dock holds just its package.
        assertEquals("com.beta.tv", prefs().getString("dock", null));
    }

    @Test
    public void dockLaunchesAppsWrapsAndItsButtonsOpenGridAndSettings() throws Exception {
        start(false);
        // From the first dock item, one RIGHT reaches Beta.
        keys("DPAD_RIGHT", "DPAD_CENTER");
        assertEquals("com.beta.tv", started());
        // Two LEFTs from Beta pass Alpha and wrap to the last item, index itemCount−1.
        keys("DPAD_LEFT", "DPAD_LEFT");
        assertEquals(ButtonNames.itemCount(s) - 1, s.selectedIndex);
        keys("DPAD_CENTER");
        // That last item opens screen 3, the app grid that the ALL_APPS key also opens.
        assertEquals(3, s.screen);
        // BACK returns to the dock, where one LEFT reaches the button before the last; it opens
        // the catalog, whose first page is screen 8.
        keys("BACK", "DPAD_LEFT", "DPAD_CENTER");
        assertTrue(s.inCatalog);
        assertEquals(8, s.screen);
    }

    @Test
    public void longOkReordersDockAndItemMenuRemovesAppAndHidesButton() throws Exception {
        start(false);
        // Long OK starts reorder mode on Alpha, RIGHT moves it past Beta, and OK ends the mode and
        // saves the new order.
        keys("DPAD_CENTER_LONG", "DPAD_RIGHT", "DPAD_CENTER");
        assertFalse(s.reorderMode);
        assertEquals("com.beta.tv,com.alpha.tv", prefs().getString("dock", null));
        // Long OK followed by DOWN brings up screen 9, the item menu.
        keys("DPAD_CENTER_LONG", "DPAD_DOWN");
        assertEquals(9, s.screen);
        // Its second row removes the selected app, Alpha, which the reorder left selected, and
        // returns to home screen 0.
        keys("DPAD_DOWN", "DPAD_CENTER");
        assertEquals(0, s.screen);
        assertEquals("com.beta.tv", prefs().getString("dock", null));
        // BACK and another long OK open the menu again; OK on its first row stores
        // showDockSettings false.
        keys("BACK", "DPAD_CENTER_LONG");
        assertEquals(9, s.screen);
        keys("DPAD_CENTER");
        assertFalse(prefs().getBoolean("showDockSettings", true));
    }

    @Test
    public void topBarOpensSupportHomeHelpControlAppsAndFiles() throws Exception {
        start(false);
        // The exact UP and LEFT counts from where focus returns decide which top-bar entry each
        // sequence reaches.
        keys("DPAD_UP", "DPAD_CENTER");
        close("Поддержать автора");
        keys("DPAD_UP", "DPAD_CENTER");
        click("tvOS HOME на кнопке Home", "Скрыть подсказку навсегда");
        // The default is false, so true proves the button stored the flag.
        assertTrue(prefs().getBoolean("hideHomeHelp", false));
        keys("DPAD_UP", "DPAD_UP", "DPAD_CENTER");
        // Screen 1 is the control panel, the same one MENU opens.
        assertEquals(1, s.screen);
        keys("BACK", "DPAD_LEFT", "DPAD_CENTER");
        assertEquals(3, s.screen);
        keys("BACK", "DPAD_UP", "DPAD_UP", "DPAD_LEFT", "DPAD_LEFT", "DPAD_CENTER");
        dialog("Файлы и USB");
    }

    @Test
    public void menuKeyTogglesControlPanelWhoseTilesAct() throws Exception {
        start(false);
        ((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Keeps the home frame to compare with the frame after MENU.
        final Bitmap home = AppRun.screen(a);
        keys("MENU");
        assertEquals(1, s.screen);
        // sameAs compares pixels, so a different frame proves the panel was drawn.
        assertFalse("control panel not drawn", home.sameAs(AppRun.screen(a)));
        // Music volume 7 of 15 on the sound tile.
        final java.util.List<String> texts = new java.util.ArrayList<>();
        // A dynamic proxy stands for the drawing surface: it records every drawText string and
        // answers other calls by return type.
        ButtonNames.drawSettingsPanel((PaintSurface) Proxy.newProxyInstance(PaintSurface.class.getClassLoader(),
                new Class<?>[]{PaintSurface.class}, (surface, method, args) -> {
                    if (method.getName().equals("drawText")) texts.add((String) args[0]);
                    final Class<?> type = method.getReturnType();
                    // A float array of four zeros, zero or false for primitives, and null only for
                    // object types, since a null for a primitive return would fail on unboxing.
                    return type == float[].class ? new float[4] : type == float.class ? 0f : type == int.class ? 0 : type == boolean.class ? false : null;
                }), s);
        // 7 of 15 is 46.7%, printed rounded as 47%.
        assertTrue(texts.toString(), texts.contains("47% · громкость"));
        // OK on the tile under the cursor starts com.android.tv.settings.
        keys("DPAD_CENTER");
        assertEquals("com.android.tv.settings", started());
        // The flag is read before the toggle so the check holds whatever value the test starts
        // with; the default equals the old value, so a missing key also fails.
        final boolean night = s.night;
        keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER");
        assertEquals(!night, prefs().getBoolean("night", night));
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals("com.android.tv.settings", started());
        keys("MENU");
        // A second MENU closes the panel and returns to screen 0.
        assertEquals(0, s.screen);
    }

    @Test
    public void memoryAndTvInputsOpenFromControlPanelAndBackReturnsToTheirTile() throws Exception {
        start(false);
        // One DOWN from the first tile reaches the memory tile, which opens screen 14.
        keys("MENU", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals(14, s.screen);
        keys("DPAD_CENTER");
        close("Очистить кэш приложения");
        keys("DPAD_DOWN", "DPAD_CENTER");
        close("Управление приложениями");
        // BACK leaves screen 14 for the panel and restores the cursor to that tile, index 2.
        keys("BACK");
        assertEquals(1, s.screen);
        assertEquals(2, s.cursor);
        // Three more DOWNs reach tile 8; this run ends in the toast rather than a new screen.
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals(8, s.cursor);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ТВ не сообщил"));
    }

    @Test
    public void catalogListsOnlyFreePagesAndBackStepsOut() throws Exception {
        start(false);
        catalog();
        final StringBuilder pages = new StringBuilder();
        // The screen is read before each DOWN, so six rows are recorded and the sixth DOWN goes
        // unread.
        for (int i = 0; i < 6; i++, keys("DPAD_DOWN")) pages.append(s.screen).append(' ');
        // Screen numbers of the six catalog rows, in list order.
        assertEquals("8 2 4 20 19 12 ", pages.toString());
        // RIGHT moves focus into the page; the first BACK only returns focus to the list, and the
        // second leaves the catalog.
        keys("DPAD_RIGHT");
        assertFalse(s.focusList);
        keys("BACK");
        assertTrue(s.focusList);
        keys("BACK");
        assertEquals(1, s.screen);
        // Back on the panel, the cursor sits on tile 6, the one catalog() opened.
        assertEquals(6, s.cursor);
    }

    @Test
    public void clockSettingsSaveAndPremiumRowsStayClosed() throws Exception {
        start(false);
        catalog();
        // The second catalog row is screen 2, the clock page.
        keys("DPAD_DOWN", "DPAD_RIGHT");
        assertEquals(2, s.screen);
        final int font = s.clockFont;
        // OK on the page's first row changes the clock font.
        keys("DPAD_CENTER");
        assertNotEquals(font, s.clockFont);
        final Dialog before = ShadowDialog.getLatestDialog();
        // Seven DOWNs reach the premium row, and OK on it must change nothing: same screen, no
        // layout edit pending and no new dialog.
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals(2, s.screen);
        assertFalse(a.backHandler.pending);
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void wallpaperAndAppsPagesAct() throws Exception {
        start(false);
        catalog();
        // The third row is screen 4; one DOWN inside the page and OK choose the first offered
        // wallpaper, stored by its wallpaperIndexes value.
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals(4, s.screen);
        assertEquals(ButtonNames.wallpaperIndexes[0], prefs().getInt("wallpaper", -1));
        // LEFT returns to the list, two UPs reach the apps row, and RIGHT with OK opens the dock
        // apps dialog.
        keys("DPAD_LEFT", "DPAD_UP", "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER");
        close("Приложения на главном экране");
        // Three DOWNs inside that page reach the row that opens the grid, screen 3.
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertEquals(3, s.screen);
    }

    @Test
    public void homeScreenAndSupportPagesOpenTheirDialogs() throws Exception {
        start(false);
        catalog();
        // The fourth row is screen 20, whose first OK opens the default-home dialog.
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER");
        assertEquals(20, s.screen);
        close("Назначить tvOS HOME главным");
        // The next row, screen 19, opens the same support dialog that the top bar opens.
        keys("DPAD_LEFT", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER");
        assertEquals(19, s.screen);
        close("Поддержать автора");
    }

    @Test
    public void allAppsKeyOpensGridWhereOkLaunchesAndLongOkHides() throws Exception {
        start(false);
        keys("ALL_APPS");
        assertEquals(3, s.screen);
        // The grid's first cell is Alpha, so RIGHT and OK start Beta.
        keys("DPAD_RIGHT", "DPAD_CENTER");
        assertEquals("com.beta.tv", started());
        // Long OK opens the hide dialog; its row 0 stores Beta in hiddenApps and leaves one app in
        // appList.
        keys("DPAD_CENTER_LONG");
        pick("Скрытие убирает значок", 0);
        assertTrue(prefs().getString("hiddenApps", "").contains("com.beta.tv"));
        assertEquals(1, s.appList.length);
        keys("BACK");
        assertEquals(0, s.screen);
        // An ALL_APPS intent delivered to the running activity opens the grid just as the key did.
        a.onNewIntent(new Intent("android.intent.action.ALL_APPS"));
        assertEquals(3, s.screen);
    }

    @Test
    public void tapsOnTopBarOpenControlPanelAndGridAndTapOutsideGoesBack() throws Exception {
        start(false);
        // A virtual point in the top bar's right part opens the control panel.
        tap(1748, 114);
        assertEquals(1, s.screen);
        // A tap at the left middle, outside the panel, returns to screen 0.
        tap(200, 540);
        assertEquals(0, s.screen);
        // A point 100 virtual pixels left of the first opens the grid.
        tap(1648, 114);
        assertEquals(3, s.screen);
    }

    @Test
    public void aboutPageChecksForUpdatesAtTheUpdateServer() throws Exception {
        // try-with-resources closes the update server even when an assertion fails.
        try (UpdateServerStub server = new UpdateServerStub(Files.createTempDirectory("updates").toFile(), 0)) {
            // Set before start, because the check that runs at start already needs the server.
            System.setProperty(UpdateChecker.UPDATE_BASE_PROPERTY, server.baseUrl());
            start(false);
            // The start's own check comes first; a request while it runs is dropped.
            awaitCheck();
            catalog();
            // The sixth row is screen 12, the about page; opening it starts a new check.
            keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER");
            assertEquals(12, s.screen);
            awaitCheck();
            // Nothing was published in the temporary folder, so the check ends with the failure
            // toast.
            assertEquals("Не удалось проверить обновления", ShadowToast.getTextOfLatestToast());
        } finally {
            // Cleared in finally so the URL cannot reach later tests in the same JVM.
            System.clearProperty(UpdateChecker.UPDATE_BASE_PROPERTY);
        }
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, settling the looper each round so posted results
     * reach the main thread; it returns quietly even if the check is still running.
     */
    private void awaitCheck() throws InterruptedException {
        for (int i = 0; i < 100 && a.externalStorage.checkRunning; i++) {
            Thread.sleep(50);
            AppRun.settle();
        }
    }
}
