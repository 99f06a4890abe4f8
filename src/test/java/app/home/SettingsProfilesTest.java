/*
 * Exercises settings pages, profiles, schedules, backups and the clock editor of MainActivity
 * under Robolectric. Tests start with a stored empty dock, then either press keys through AppRun
 * or build the app's task objects with an operation code and run them directly on the
 * NamePresenter held as documentLoader. Profile state is read back by reloading the presenter's
 * store, and results are checked in the flat activity preferences, the latest dialog and the
 * started intents. The nested Folder provider plays the folder chosen in the file picker for
 * backup writes and reads.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.evrozo.home.MainActivity;

/**
 * Settings pages, extras, profiles, schedules, .ghb backups and the clock editor. Premium paths
 * stop at their check; the profile store and the file work behind them are driven directly.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-tvdpi")
public class SettingsProfilesTest {
    /**
     * Storing a dock key before start avoids the first-run picker that an unset dock opens, and
     * clearing launch intents leaves started() only the test's own.
     */
    private static MainActivity startWithDock() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putString("dock", "").commit();
        final MainActivity activity = AppRun.start();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * Installs pkg with one exported activity, pkg.Settings, answering each given action in the
     * DEFAULT category; system decides FLAG_SYSTEM.
     */
    private static void settingsApp(final String pkg, final boolean system, final String... actions) {
        final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        final ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Settings";
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        shadowOf(pm).installPackage(info);
        shadowOf(pm).addOrUpdateActivity(activity);
        for (final String action : actions) {
            final IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(pm).addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
        }
    }

    /**
     * Reads one started intent as action@package and expects an explicit component; null when none
     * was started.
     */
    private static String started(final Activity activity) {
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + "@" + intent.getComponent().getPackageName();
    }

    /**
     * Settles first so dialogs posted to the main looper are showing before the check.
     */
    private static boolean dialogSays(final String text) {
        AppRun.settle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && StartTest.contains(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Reloads the store before reading, so the result reflects what was saved.
     */
    private static HomeConfig profiles(final NamePresenter presenter) {
        presenter.store.load();
        return (HomeConfig) presenter.store.data;
    }

    /**
     * Passes only on IllegalArgumentException with exactly this message; any other exception
     * propagates and fails the test.
     */
    private static void refused(final Runnable task, final String message) {
        try {
            task.run();
            fail("accepted: " + message);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    /**
     * The key names come as one comma-separated string.
     */
    private static void keys(final MainActivity activity, final String names) {
        for (final String name : names.split(",")) AppRun.press(activity, name);
    }

    @Test
    public void systemSettingsPagesStartOnlySystemHandlers() {
        // One system app answers all five settings actions used below.
        settingsApp("com.android.tv.settings", true, "android.settings.WIFI_SETTINGS", "android.settings.BLUETOOTH_SETTINGS",
            "android.settings.SOUND_SETTINGS", "android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS", "android.settings.TV_SETTINGS");
        final MainActivity activity = startWithDock();
        // Settings on the dock → Приложения → "Все приложения в настройках ТВ".
        keys(activity, "DPAD_CENTER,DPAD_RIGHT,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER");
        assertEquals("android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS@com.android.tv.settings", started(activity));
        // Back to "Пункт управления": Wi-Fi, Bluetooth, Звук, Настройки ТВ.
        keys(activity, "BACK,BACK,DPAD_UP,DPAD_UP,DPAD_UP,DPAD_CENTER");
        assertEquals(1, activity.mainView.state.screen);
        assertEquals("android.settings.WIFI_SETTINGS@com.android.tv.settings", started(activity));
        keys(activity, "DPAD_RIGHT,DPAD_CENTER");
        assertEquals("android.settings.BLUETOOTH_SETTINGS@com.android.tv.settings", started(activity));
        keys(activity, "DPAD_DOWN,DPAD_LEFT,DPAD_DOWN,DPAD_CENTER");
        assertEquals("android.settings.SOUND_SETTINGS@com.android.tv.settings", started(activity));
        keys(activity, "DPAD_RIGHT,DPAD_DOWN,DPAD_CENTER");
        assertEquals("android.settings.TV_SETTINGS@com.android.tv.settings", started(activity));
    }

    @Test
    public void wifiPageOfANonSystemAppIsRefusedAndExplained() {
        // Only a non-system app answers WIFI_SETTINGS, so nothing starts and the network dialog
        // explains the refusal.
        settingsApp("com.example.fake", false, "android.settings.WIFI_SETTINGS");
        final MainActivity activity = startWithDock();
        MainActivity.openSettings(activity, "android.settings.WIFI_SETTINGS");
        assertNull(started(activity));
        assertTrue(dialogSays("Сеть и Интернет"));
    }

    /** Extras, profile creation, backups, a .ghb from a file manager, the chooser and the clock move. */
    @Test
    public void premiumPathsStopAtTheirCheck() {
        final MainActivity activity = startWithDock();
        // Taken before any premium call; none of the paths below may replace it.
        final Dialog before = ShadowDialog.getLatestDialog();
        final NamePresenter presenter = activity.documentLoader;
        activity.profileSyncer.showExtrasMenu();
        presenter.handleProfileChoice(1);
        // Each operation code 0 to 4 stops at its premium check.
        for (int operation = 0; operation <= 4; operation++) presenter.run(operation);
        final Intent saved = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files/x.ghb"), "application/vnd.evrozo.backup")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A file manager opens a saved copy with the type it was saved with, and finds the app.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(saved, 0).activityInfo.name);
        activity.onNewIntent(saved);
        // Settings → Часы → "Переместить по сетке · Premium".
        keys(activity, "DPAD_CENTER,DPAD_DOWN,DPAD_RIGHT,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN");
        // Cursor 7 is the premium move row.
        assertEquals(7, activity.mainView.state.cursor);
        AppRun.press(activity, "DPAD_CENTER");
        // The check object with code 0 evaluates to false.
        assertFalse(new ConditionCheck(activity, 0).getAsBoolean());
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.backHandler.pending);
        // Still only the one starting profile.
        assertEquals(1, profiles(presenter).profiles.size());
    }

    @Test
    public void profilesSwitchWithTheirFlatValuesRenameDeleteAndStopAtEight() {
        final MainActivity activity = startWithDock();
        final NamePresenter presenter = activity.documentLoader;
        final SharedPreferences flat = activity.getPreferences(0);
        final String main = profiles(presenter).activeProfile;
        // Code 2 creates a profile with the trimmed name and makes it active.
        new ProfileTask(presenter, " Дети ", 2).run();
        final String kids = profiles(presenter).activeProfile;
        assertNotEquals(main, kids);
        flat.edit().putInt("clockSize", 4).commit();
        // Code 3 switches, saving the current flat values into the profile left: main restores its
        // clockSize 2, and kids restores the 4 written while it was active.
        new ProfileTask(presenter, main, 3).run();
        assertEquals(2, flat.getInt("clockSize", -1));
        new ProfileTask(presenter, kids, 3).run();
        assertEquals(4, flat.getInt("clockSize", -1));

        // Code 4 renames the active profile, kids, to the trimmed name.
        new ProfileTask(presenter, " Папа ", 4).run();
        assertEquals("Папа", profiles(presenter).findProfile(kids).value);
        // Code 1 deletes kids; main becomes active again with its own flat values.
        new ProfileTask(presenter, kids, 1).run();
        assertEquals(main, profiles(presenter).activeProfile);
        assertEquals(2, flat.getInt("clockSize", -1));
        refused(new ProfileTask(presenter, main, 1), "Последний профиль удалить нельзя");
        // Main plus seven more makes eight, the limit, so a ninth is refused.
        for (int i = 2; i <= 8; i++) new ProfileTask(presenter, "Профиль " + i, 2).run();
        refused(new ProfileTask(presenter, "Девятый", 2), "Можно создать до 8 профилей");

        // "Не спрашивать при запуске" of the "Кто смотрит?" chooser.
        new BackgroundTask2(presenter, 3).run();
        // Copies the stored settings into the view state the assertion reads.
        presenter.syncSettingsToUi();
        assertFalse(activity.mainView.state.askProfileStart);
    }

    @Test
    public void aDueScheduleSwitchesTheProfileAndSixteenIsTheLimit() {
        final MainActivity activity = startWithDock();
        final NamePresenter presenter = activity.documentLoader;
        final SharedPreferences prefs = activity.getPreferences(0);
        final String main = profiles(presenter).activeProfile;
        new ProfileTask(presenter, "Вечер", 2).run();
        final String evening = profiles(presenter).activeProfile;
        new ProfileTask(presenter, main, 3).run();
        final Calendar now = Calendar.getInstance();
        // Minutes since midnight five minutes ago, wrapped: at 00:02 this is (2+1440−5)%1440 =
        // 1437, that is 23:57.
        final int fiveAgo = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 1440 - 5) % 1440;
        // A new schedule as HomeView makes it, then "Профиль", "Дни" and "Время" of its dialog.
        final ScheduleEntry entry = new ScheduleEntry(HomeConfig.randomId(), main, 127, 0, true);
        // The entry starts with profile main, day mask 127 (all seven bits) and minute 0; the day
        // selection below is validated before it is stored.
        final Consumer days = new SettingsConsumer(NamePresenter.WEEKDAY_NAMES, new SelectionConsumer(presenter, entry, false, 1), 4);
        days.accept(new int[0]);
        assertTrue(dialogSays("Выберите хотя бы один день"));
        days.accept(new int[] {0, 2});
        // Days 0 and 2 give mask 1|4 = 5.
        assertEquals(5, entry.daysMask);
        days.accept(new int[] {0, 1, 2, 3, 4, 5, 6});
        // Row 1 of the profile list is Вечер, the second profile.
        new ProfileChooserAction(new SelectionConsumer(presenter, entry, false, 0), new ArrayList<>(profiles(presenter).profiles), 1).onIndexSelected(1);
        // Sets the hour and minute of five minutes ago.
        new MultiActionRunnable(new ScheduleChoiceListener(presenter, entry, false, 0), new int[] {fiveAgo / 60, fiveAgo % 60}, 18).run();
        assertTrue(dialogSays(String.format(Locale.ROOT, "Время · %02d:%02d", fiveAgo / 60, fiveAgo % 60)));
        assertTrue(dialogSays("Профиль · Вечер"));
        // What "Сохранить расписание" does after its premium check.
        new ProfileTask2(presenter, entry, 0).run();
        // Checked a minute ago, nothing due since: only the checkpoint moves.
        prefs.edit().putLong("personal-schedule-check", System.currentTimeMillis() - 60_000L).commit();
        new BackgroundTask2(presenter, 2).run();
        assertEquals(main, profiles(presenter).activeProfile);
        // The checkpoint now stands at the current time.
        assertTrue(prefs.getLong("personal-schedule-check", 0) > System.currentTimeMillis() - 5_000L);
        // Checked ten minutes ago: the slot five minutes ago fires.
        prefs.edit().putLong("personal-schedule-check", System.currentTimeMillis() - 600_000L).commit();
        new BackgroundTask2(presenter, 2).run();
        assertEquals(evening, profiles(presenter).activeProfile);

        // Fifteen more make sixteen schedules, so the next is refused.
        for (int i = 1; i < 16; i++) new ProfileTask2(presenter, new ScheduleEntry(HomeConfig.randomId(), main, 1, i, false), 0).run();
        refused(new ProfileTask2(presenter, new ScheduleEntry(HomeConfig.randomId(), main, 2, 1, true), 0), "Можно создать до 16 расписаний");
        // The constructor itself refuses an entry with an empty day mask.
        refused(() -> new ScheduleEntry(HomeConfig.randomId(), main, 0, 600, true), "Неверное время или дни расписания");
    }

    @Test
    public void copyInsideTheAppRestoresAndADamagedCopyIsRefused() throws Exception {
        final MainActivity activity = startWithDock();
        final NamePresenter presenter = activity.documentLoader;
        new ProfileTask(presenter, "Гости", 2).run();
        final byte[] saved = presenter.store.exportProfiles();
        // The flag is set first, the state code 11 expects when it writes the exported bytes as
        // the internal copy.
        presenter.operationRunning.set(true);
        new MultiActionRunnable(presenter, saved, 11).run();
        // Deleting the active Гости leaves one profile, so the restore is visible.
        new ProfileTask(presenter, profiles(presenter).activeProfile, 1).run();
        // Code 1 reads the internal copy and reports its profile count in a dialog.
        new BackgroundTask2(presenter, 1).run();
        AppRun.settle();
        assertTrue(dialogSays("Профилей: 2"));
        // What "Восстановить" does after its premium check.
        new SettingsTask(presenter, HomeConfig.load(new ByteArrayInputStream(saved)), 1).run();
        // Both profiles are back.
        assertEquals(2, profiles(presenter).profiles.size());

        final File copy = new BackupFile(activity.getNoBackupFilesDir()).lastCopyFile(false);
        final byte[] bytes = Files.readAllBytes(copy.toPath());
        // Flipping one bit 40 bytes from the end of the internal copy must make the next read
        // fail.
        bytes[bytes.length - 40] ^= 1;
        Files.write(copy.toPath(), bytes);
        new BackgroundTask2(presenter, 1).run();
        AppRun.settle();
        assertTrue(dialogSays("Внутренняя копия недоступна или повреждена"));
    }

    /** Stands in for the folder chosen in the system file picker. */
    public static final class Folder extends ContentProvider {
        /**
         * Static so the test sets it before setupContentProvider creates the provider.
         */
        static File dir;
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws java.io.FileNotFoundException {
            // Opens the Uri's last path segment inside dir in the requested mode, so the app's
            // writes land in that folder.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Hands the chosen file to the app and runs the main looper until the worker's outcome shows (at most 10 s). */
    private static void result(final MainActivity activity, final int request, final Uri file, final BooleanSupplier shown) throws InterruptedException {
        activity.onActivityResult(request, Activity.RESULT_OK, new Intent().setData(file));
        for (int i = 0; i < 400 && !shown.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue("timed out; toast: " + ShadowToast.getTextOfLatestToast(), shown.getAsBoolean());
    }

    @Test
    public void backupToAChosenFolderReadsBackAndADamagedFileIsRefused() throws Exception {
        Folder.dir = Files.createTempDirectory("ghb").toFile();
        // Registers Folder under the authority test.folder, the one the Uri below uses.
        Robolectric.setupContentProvider(Folder.class, "test.folder");
        final MainActivity activity = startWithDock();
        final NamePresenter presenter = activity.documentLoader;
        new ProfileTask(presenter, "Гости", 2).run();
        final Uri file = Uri.parse("content://test.folder/evroZo-Settings.ghb");
        // What run(2) keeps after its premium check, before the picker opens.
        presenter.pendingBackup = presenter.store.exportProfiles();
        // Request 80 writes the pending backup to the chosen file.
        result(activity, 80, file, () -> {
            AppRun.settle();
            return "Копия сохранена".equals(ShadowToast.getTextOfLatestToast());
        });
        // Request 81 reads it back and reports two profiles.
        result(activity, 81, file, () -> dialogSays("Профилей: 2"));

        final File written = new File(Folder.dir, "evroZo-Settings.ghb");
        final byte[] bytes = Files.readAllBytes(written.toPath());
        // One bit flipped near the start must be caught when the file is read.
        bytes[20] ^= 1;
        Files.write(written.toPath(), bytes);
        result(activity, 81, file, () -> dialogSays("Копия повреждена"));
    }

    @Test
    public void clockMovesOnTheGridWithTheWidgetsAndBackRestoresTheSnapshot() {
        final MainActivity activity = startWithDock();
        final LayoutController editor = activity.backHandler;
        final SettingsState state = activity.mainView.state;
        state.clockVisible = false;
        final int x0 = state.clockOffsetX;
        final int y0 = state.clockOffsetY;
        // What activateSelection does on the clock screen after its premium check.
        editor.callback = new SettingsSnapshot(state);
        editor.loadProfiles();
        state.clockVisible = true;
        assertTrue(editor.autoPlace(true));
        // Both flags are set by hand, as edit mode would set them.
        editor.pending = state.editMode = true;
        final int x = state.clockOffsetX;
        final int y = state.clockOffsetY;
        AppRun.press(activity, "DPAD_UP");
        AppRun.press(activity, "DPAD_LEFT");
        // A move step is 24 px; either axis may stay put, but at least one must move.
        assertTrue(state.clockOffsetX == x - 24 || state.clockOffsetX == x);
        assertTrue(state.clockOffsetY == y - 24 || state.clockOffsetY == y);
        assertTrue(state.clockOffsetX != x || state.clockOffsetY != y);
        // The editor works on the same widget list the recent-apps list holds.
        assertEquals(editor.layout, activity.recentAppsList.widgetList);
        AppRun.press(activity, "BACK");
        // BACK leaves edit mode and restores the offsets and the hidden clock from the snapshot.
        assertFalse(editor.pending);
        assertFalse(state.editMode);
        assertEquals(x0, state.clockOffsetX);
        assertEquals(y0, state.clockOffsetY);
        assertFalse(state.clockVisible);
    }
}
