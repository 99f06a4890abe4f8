/*
 * Tests widgets, weather and the film picker by calling the controllers a started MainActivity
 * holds. start() drains the activities launched at start-up; hostWith stores a widget layout in
 * the activity preferences and reloads the WidgetHost, and list, label and pick find the first
 * ListView of the latest dialog breadth-first to read and click rows by index. Cinema tests swap
 * in a catalogue built from the bundled assets and a fresh SelectionState through cinema(), then
 * drive reload, genre, mark and open steps. Several tests check that a licence or premium check
 * stops an action before it shows, starts or sends anything.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import app.home.stubs.LicenseServerStub;
import ru.evrozo.home.MainActivity;

/** Widgets, weather and the evening-film picker, driven through the controllers MainActivity built. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-tvdpi")
public class WidgetsCinemaTest {
    /**
     * One film reused as a key: marks are read back by title and year, and the catalogue's genre
     * key joins them as "title|year".
     */
    private static final Entry MATRIX = new Entry("Матрица", "1999", "");

    /** A stored layout with the calendar (kind 1) and the recent apps (kind 5). */
    private static String layout() {
        // Encoded on every call, so tests compare stored strings with a fresh encoding; the
        // malformed-layout test edits the calendar's opacity 80 in this string to 81.
        return new HomeModel(Arrays.asList(
                new WidgetSpec(new OwnWidget(1, 320, 568, 0), "", "", 80, 0),
                new WidgetSpec(new OwnWidget(5, 968, 568, 0), "", "", 60, 1))).encodeWidgetSettings();
    }

    /** The app as the TV starts it, with the start-up permission request already taken. */
    private static MainActivity start() {
        final MainActivity activity = AppRun.start();
        while (shadowOf(activity).getNextStartedActivity() != null) continue;
        return activity;
    }

    private static WidgetHost hostWith(final MainActivity activity, final String widgets) {
        // commit writes synchronously, so reload below reads the new layout.
        activity.getPreferences(0).edit().putString("widgets", widgets).commit();
        final WidgetHost host = activity.recentAppsList;
        // The host is the one the activity built; reload makes it read the layout just stored.
        host.reload();
        return host;
    }

    /** Clicks row `index` of the latest list dialog, as OK on that row does. */
    private static void pick(final int index) {
        final ListView list = list();
        // A row view built by the adapter is passed, as a real click would pass the clicked row.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        AppRun.settle();
    }

    private static String label(final int index) {
        return list().getAdapter().getItem(index).toString();
    }

    private static ListView list() {
        // Breadth-first from the dialog's decor view, so the shallowest ListView is returned; a
        // dialog without one fails the test.
        final ArrayDeque<View> views = new ArrayDeque<>();
        views.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        while (!views.isEmpty()) {
            final View view = views.poll();
            if (view instanceof ListView) return (ListView) view;
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
        }
        throw new AssertionError("no list in dialog");
    }

    /** Installs a TV app whose launcher entry the package manager resolves. */
    private static void install(final MainActivity activity, final String pkg, final String label) throws Exception {
        final ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        final ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = pkg + ".Main";
        main.exported = true;
        main.applicationInfo = new ApplicationInfo();
        main.applicationInfo.packageName = pkg;
        // The label sits on the ApplicationInfo that both the activity and the package share.
        main.applicationInfo.nonLocalizedLabel = label;
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = main.applicationInfo;
        packages.installPackage(info);
        packages.addOrUpdateActivity(main);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        // Only the LEANBACK_LAUNCHER category is added, unlike TryApp's install, which also adds
        // LAUNCHER.
        packages.addIntentFilterForActivity(new ComponentName(pkg, main.name), filter);
    }

    @Test
    public void widgetPickerAndMenuStopAtPremiumCheck() {
        final MainActivity activity = start();
        final WidgetHost host = hostWith(activity, layout());
        // Adding a widget is refused: none is found for 0 and no move is started.
        host.addWidget(0);
        assertNull(host.widgetList.findWidget(0));
        assertNull(host.moveState);
        host.openWidgetMenu(1);
        assertEquals("Размер и форма", label(1));
        // Row 4 of the widget menu would remove the widget; without premium it is still there.
        pick(4);
        assertNotNull("removed without premium", host.widgetList.findWidget(1));
        host.openWidgetMenu(1);
        // Rows 3 then 0 lead to the opacity list, whose row 9 reads 80%; picking row 6 leaves
        // opacity at 80 and the stored layout unchanged.
        pick(3);
        pick(0);
        assertEquals("80%", label(9));
        pick(6);
        assertEquals(80, host.widgetList.findWidget(1).opacity);
        assertEquals(layout(), activity.getPreferences(0).getString("widgets", ""));
        // false means the host does not consume MENU.
        assertFalse(host.onKey(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
    }

    @Test
    public void widgetLayoutReloadsAndMalformedIsRejected() {
        final MainActivity activity = start();
        final WidgetHost host = hostWith(activity, layout());
        // A layout that decodes leaves storageOk true and re-encodes to the same string.
        assertTrue(host.storageOk);
        assertEquals(layout(), host.widgetList.encodeWidgetSettings());
        // Changing opacity 80 to 81 makes the stored layout invalid; the same host reports
        // storageOk false and keeps no widgets.
        hostWith(activity, layout().replace(",80,", ",81,"));
        assertFalse(host.storageOk);
        assertTrue(host.widgetList.state.isEmpty());
    }

    @Test
    public void freeCardsShowCalendarInputsAndRecentApps() throws Exception {
        final MainActivity activity = start();
        final WidgetHost host = hostWith(activity, layout());
        install(activity, "com.example.tv", "Пример ТВ");
        // Launching through the activity records the app as recently used, which the recent-apps
        // card then shows.
        activity.launchPackage("com.example.tv");
        assertEquals("com.example.tv", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        host.refreshInfo();
        final CardData[] slots = host.configState.slots;
        // Slot 1, the calendar card, shows today's day of the month.
        assertEquals(Integer.toString(java.time.LocalDate.now().getDayOfMonth()), slots[1].host);
        assertEquals("Входы и ТВ-каналы", slots[3].title);
        // Slot 5, the recent-apps card, shows a count of 1 and the label of the app just launched.
        assertEquals("1", slots[5].host);
        assertEquals("приложение", slots[5].password);
        assertEquals("Пример ТВ", slots[5].title);
        assertEquals("Музыкальный виджет выключен", slots[9].title);
        host.onMenuAction(1);
        // Blank cells before day 1 in a week starting on Monday: getValue is 1 for Monday, so a
        // month starting on Thursday (4) gets 3 blanks.
        final int blanks = java.time.LocalDate.now().withDayOfMonth(1).getDayOfWeek().getValue() - 1;
        // Each blank is four spaces and day 1 is printed as " 1  ", right after the header line
        // ending in «Вс».
        assertTrue(StartTest.contains(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Вс\n" + "    ".repeat(blanks) + " 1  "));
        host.onMenuAction(5);
        assertEquals("Пример ТВ", label(0));
    }

    @Test
    public void weatherRefreshStopsAtLicenceCheck() throws Exception {
        try (LicenseServerStub server = new LicenseServerStub(0)) {
            // Points the API client at the local stub so any request it made would be counted.
            System.setProperty(HomeModel.API_PROPERTY, server.baseUrl());
            final MainActivity activity = start();
            final JSONObject city = new JSONObject().put("name", "Москва").put("region", "RU · Москва")
                    .put("latitude", 55.75).put("longitude", 37.62);
            activity.getPreferences(0).edit().putString("weather-city", city.toString())
                    .putBoolean("weather-enabled", true).commit();
            final WeatherController weather = activity.locationWatcher;
            weather.refreshWeather(true);
            // refreshWeather returns without staying in the refreshing state, and the clock stays
            // at level 1.
            assertFalse(weather.refreshing);
            assertEquals(1, activity.mainView.state.clock.level);
            final String[] answer = new String[1];
            // The callback stores its error in a one-slot array, since a lambda can only capture
            // effectively final locals.
            weather.apiClient.requestWeather("weather", city, (result, error) -> answer[0] = error);
            assertEquals("Погода сейчас недоступна.", answer[0]);
            // The stub counted no request, so the licence check stopped the call before it went
            // out.
            assertEquals(0, server.requests.get());
        } finally {
            // Cleared in finally so later tests in the same JVM do not use the stub's address.
            System.clearProperty(HomeModel.API_PROPERTY);
        }
    }

    @Test
    public void builtInCatalogueLoadsFromAssetsBehindPremium() throws Exception {
        final MainActivity activity = start();
        activity.mainView.openCinema();
        // Screen 24 would be the cinema screen; openCinema does not reach it here.
        assertTrue(activity.mainView.state.screen != 24);
        // Built straight from the assets, so the catalogue can be checked without going through
        // the gated screen.
        final FilmCatalog catalog = new FilmCatalog(new DispatchListener(activity.getAssets(), 1));
        assertEquals(5, catalog.filmsByCategory.size());
        for (int i = 0; i < 5; i++) assertFalse(catalog.filmsByCategory.get(i).isEmpty());
        // Genres are keyed by "title|year" and hold the catalogue's own genre keys.
        assertEquals(new HashSet<>(Arrays.asList("sciencefiction", "action")), catalog.genresByKey.get("Матрица|1999"));
        assertEquals("301", catalog.linkFor(MATRIX));
    }

    private static CinemaHub cinema(final MainActivity activity) throws Exception {
        final CinemaHub cinema = activity.mainView.cinemaController;
        // Replaces the controller's catalogue and selection so each test starts from the asset
        // catalogue with no earlier picks.
        cinema.index = new FilmCatalog(new DispatchListener(activity.getAssets(), 1));
        cinema.settings.selection = new SelectionState();
        return cinema;
    }

    @Test
    public void genreTabsAndShuffleShowTheirCategory() throws Exception {
        final MainActivity activity = start();
        final CinemaHub cinema = cinema(activity);
        final SelectionState selection = cinema.settings.selection;
        // Selects category 2 before the reload, which fills the selection from that category.
        selection.firstIndex = 2;
        cinema.reloadCatalogue(false);
        final HashSet<Entry> category = new HashSet<>(cinema.index.filmsByCategory.get(2));
        // At most five films are shown; a smaller category shows all of its films.
        assertEquals(Math.min(5, category.size()), selection.items.length);
        final HashSet<String> first = new HashSet<>();
        for (Entry e : selection.items) {
            assertTrue(e.title, category.contains(e));
            first.add(e.title);
        }
        cinema.reloadCatalogue(true);
        // After a shuffle the first film is one the previous reload did not show.
        assertFalse("shuffle shows the unseen films first", first.contains(selection.items[0].title));
        assertEquals(selection.items.length, selection.names.length);
        activity.recentAppsList.refreshInfo();
        // Slot 7 of the widget cards shows the selection's first film.
        assertEquals(selection.items[0].title, activity.recentAppsList.configState.slots[7].title);
    }

    @Test
    public void chosenGenresComeFirstInTheTab() throws Exception {
        final MainActivity activity = start();
        final CinemaHub cinema = cinema(activity);
        cinema.showGenreDialog();
        // Clicks six genre labels and then «Готово» in this order; afterwards only "horror" is
        // saved.
        for (String genre : new String[]{"Ужасы", "Комедия", "Триллер", "Фантастика", "Драма", "Приключения", "Готово"}) {
            final ArrayList<View> found = new ArrayList<>();
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, genre, View.FIND_VIEWS_WITH_TEXT);
            // The first view carrying the text is clicked; a missing label makes get(0) throw.
            found.get(0).performClick();
        }
        AppRun.settle();
        assertEquals("horror", cinema.getSavedGenres());
        cinema.settings.selection.firstIndex = 2;
        cinema.reloadCatalogue(false);
        // With horror saved, category 2 starts with «Чужой».
        assertEquals("Чужой", cinema.settings.selection.items[0].title);
    }

    @Test
    public void filmMarkIsKeyedByTitleAndYear() throws Exception {
        final MainActivity activity = start();
        final CinemaHub cinema = cinema(activity);
        cinema.markMenu(MATRIX);
        // Row 2 of the mark menu marks the film as watched.
        pick(2);
        assertTrue(cinema.marks.getFilmMark("Матрица", "1999").watched);
        // Another year of the same title has no mark, since marks are keyed by title and year.
        assertNull(cinema.marks.getFilmMark("Матрица", "2003"));
        cinema.profileKey = "";
        // Marks still read back under an empty profile key after a refresh.
        cinema.refreshMarks();
        assertEquals("Уже смотрел", cinema.marks.getMarkLabel("Матрица", "1999"));
        // filterUnmarked drops the marked film, leaving an empty array.
        assertEquals(0, cinema.filterUnmarked(new Entry[]{new Entry("Матрица", "1999", "")}).length);
    }

    @Test
    public void filmOpensInTheChosenCinemaApp() throws Exception {
        final MainActivity activity = start();
        final CinemaHub cinema = cinema(activity);
        install(activity, "com.seena.app", "Seena");
        // Offers the installed cinema apps in a list dialog; row 0 is the app installed just
        // before.
        cinema.queryInstalledApps(new SettingsConsumer(cinema, MATRIX, 0));
        assertEquals("Seena", label(0));
        pick(0);
        // The choice is stored under cinemaApp, that app is started, and the toast names the film.
        assertEquals("com.seena.app", cinema.preferences.getString("cinemaApp", ""));
        assertEquals("com.seena.app", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Матрица"));
    }

    @Test
    public void rutubeSearchStopsAtLicenceCheck() throws Exception {
        final MainActivity activity = start();
        final CinemaHub cinema = cinema(activity);
        // Remembers the latest dialog so the test can show that openMovie opened no new one.
        final Dialog before = ShadowDialog.getLatestDialog();
        cinema.openMovie(MATRIX, "ru.rutube.app");
        // No search task, no new dialog and no started activity: the licence check stopped the
        // search first.
        assertNull(cinema.rutubeSearch.searchTask);
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
