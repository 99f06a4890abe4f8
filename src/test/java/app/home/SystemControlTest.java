/*
 * Robolectric tests for system control. Most of these features send shell commands over ADB to a
 * local adbd server that is opened before each test and closed after it. The evrozo.adb.port
 * system property points the app at that server. Each test scripts replies per command through
 * adbd.answer and then checks adbd.commands, the commands received in order. Licence-gated
 * features are checked for doing nothing: no new dialog, no saved claim and no commands. The
 * helpers at the end install packages into the package manager, click list rows and buttons, and
 * poll while background ADB threads finish and the main looper runs.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.TextView;

import app.home.stubs.AdbdStub;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import ru.evrozo.home.HomeFallbackService;
import ru.evrozo.home.MainActivity;

/** System control: ADB to the TV's own adbd (a stand-in on loopback), Home handover, timers, VPN, network. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-tvdpi")
public class SystemControlTest {
    /**
     * Flattened component name of this app's Home activity, printed by resolve-activity once the
     * switch has happened.
     */
    static final String OURS = "ru.evrozo.home/ru.evrozo.home.MainActivity";
    /**
     * Package of the stock TV launcher; tests build its activity as STOCK + ".MainActivity".
     */
    static final String STOCK = "com.google.android.tvlauncher";
    /**
     * A new server for each test; it collects received commands in adbd.commands and replies
     * through adbd.answer.
     */
    AdbdStub adbd;

    @Before
    public void startAdbd() throws Exception {
        // Passing 0 and reading the port back from the server gives each test its own port, which
        // the app picks up from the system property.
        adbd = new AdbdStub(0);
        System.setProperty("evrozo.adb.port", String.valueOf(adbd.server.getLocalPort()));
    }

    @After
    public void stopAdbd() throws Exception {
        // Closing the server and clearing the property keeps one test's port from reaching the
        // next test.
        adbd.close();
        System.clearProperty("evrozo.adb.port");
    }

    @Test
    public void closingAppsOnHomeStopsAtLicenceAndDropsPendingEntry() {
        MainActivity activity = AppRun.start();
        Dialog picker = ShadowDialog.getLatestDialog();
        activity.homeLauncher.showCloseDialog();
        activity.homeLauncher.showAppPicker();
        // Both calls must leave the first-run picker as the latest dialog, so neither one opens a
        // new dialog without a licence.
        assertSame("no close-apps dialog without licence", picker, ShadowDialog.getLatestDialog());
        // Seeds a pending-launch record; the Home intent must then remove it without sending any
        // ADB command.
        activity.homeLauncher.consentPrefs.edit().putString("pending-package", "com.example.player")
                .putString("pending-profile", "p").putLong("pending-elapsed", 1).putInt("pending-boot", 0).commit();
        activity.homeLauncher.onHomeIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.homeLauncher.consentPrefs.contains("pending-package"));
        assertTrue(adbd.commands.isEmpty());
    }

    @Test
    public void cleanupDisablesPreinstalledAppOverAdbAndRecordsItsState() throws Exception {
        MainActivity activity = AppRun.start();
        // The package list includes the preinstalled package. dumpsys reports enabled=0 until the
        // disable-user command has been received and enabled=3 after it, so the app sees its
        // change take effect.
        adbd.answer = command -> command.equals("pm list packages --user 0") ? "package:com.netflix.ninja\npackage:com.example"
                : command.equals("dumpsys package com.netflix.ninja")
                        ? "User 0: installed=true enabled=" + (adbd.commands.contains("pm disable-user --user 0 com.netflix.ninja") ? 3 : 0) : "";
        CleanupController cleanup = new CleanupController(activity);
        // Selecting index 2 through the dispatcher opens the cleanup choice dialog that the next
        // line waits for.
        new DispatchListener(cleanup, 10).onIndexSelected(2);
        Dialog choice = awaitDialog("Что изменить на ТВ?");
        click(choice.getWindow().getDecorView(), "Отключить: Netflix");
        click(choice.getWindow().getDecorView(), "Готово");
        awaitDialog("Изменения применены");
        assertTrue(adbd.commands.contains("pm disable-user --user 0 com.netflix.ninja"));
        // The stored value is 0, the enabled state read before the change, not the 3 read after
        // it.
        assertEquals(0, cleanup.prefs.getInt("com.netflix.ninja", -1));
    }

    @Test
    public void setsThisAppAsDefaultHomeOverAdb() throws Exception {
        MainActivity activity = AppRun.start();
        // resolve-activity names the stock launcher until a set-home-activity command has arrived,
        // and names this app after it. dumpsys reports the stock launcher as installed with
        // enabled=0.
        adbd.answer = command -> command.startsWith("cmd package resolve-activity")
                ? (adbd.commands.stream().anyMatch(c -> c.startsWith("cmd package set-home-activity")) ? OURS : STOCK + "/.MainActivity")
                : command.equals("dumpsys package " + STOCK) ? "User 0: installed=true enabled=0" : "";
        HomeHandover handover = new HomeHandover(activity);
        handover.showHelpDialog();
        // Row 3 of the help list opens the dialog whose setup button is clicked next.
        pick(ShadowDialog.getLatestDialog(), 3);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Настроить");
        // inProgress is a static flag shared across HomeHandover instances. Waiting until it
        // clears and confirmed is saved means the ADB thread has finished.
        await(() -> !HomeHandover.inProgress.get() && handover.prefs.getBoolean("confirmed", false));
        assertTrue(adbd.commands.contains("cmd package set-home-activity --user 0 " + OURS));
        // The short STOCK/.MainActivity reply is saved expanded to the full class name.
        assertEquals(STOCK + "/" + STOCK + ".MainActivity", handover.prefs.getString("previous", ""));
        assertEquals(0, handover.prefs.getInt("googleState", -1));
        // The handover only changes the default Home and sends no pm disable command.
        assertFalse("the stock launcher stays enabled", adbd.commands.stream().anyMatch(c -> c.startsWith("pm disable")));
    }

    @Test
    public void homeSwitchRollsBackToStockHomeWhenTvIsNotSetUp() throws Exception {
        MainActivity activity = AppRun.start();
        // Here resolve-activity keeps naming the stock launcher, and every settings query answers
        // 0.
        adbd.answer = command -> command.startsWith("cmd package resolve-activity") ? STOCK + "/.MainActivity"
                : command.equals("dumpsys package " + STOCK) ? "User 0: installed=true enabled=0" : command.startsWith("settings") ? "0" : "";
        HomeHandover handover = new HomeHandover(activity);
        // Task 4 is run directly on the handover, without any dialog.
        new HomeTask(handover, 4).run();
        await(() -> !HomeHandover.inProgress.get());
        // The second-to-last command resets Home to the stock launcher's full component, and one
        // more command follows it.
        assertEquals("cmd package set-home-activity --user 0 " + STOCK + "/" + STOCK + ".MainActivity", adbd.commands.get(adbd.commands.size() - 2));
        assertFalse(adbd.commands.stream().anyMatch(c -> c.startsWith("pm disable")));
        assertFalse("record cleared after a confirmed rollback", handover.prefs.contains("previous"));
    }

    @Test
    public void enablesDisabledStockHomeOverAdb() throws Exception {
        MainActivity activity = AppRun.start();
        // Registers the stock launcher as a system Home app and then disables it, so
        // findCandidates returns it first.
        installHome(STOCK, STOCK + ".MainActivity");
        activity.getPackageManager().setComponentEnabledSetting(new ComponentName(STOCK, STOCK + ".MainActivity"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        activity.launcherAlias.showManualEnableDialog(activity.launcherAlias.findCandidates().get(0));
        pick(ShadowDialog.getLatestDialog(), 2);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Вернуть экран");
        // busy is a static flag of HomeReturnController. Both commands must arrive and the flag
        // must clear before the list is compared.
        await(() -> adbd.commands.size() == 2 && !HomeReturnController.busy.get());
        // The package is enabled first, then the component, and the component name is quoted for
        // the shell.
        assertEquals(java.util.Arrays.asList("pm enable --user 0 " + STOCK, "pm enable --user 0 '" + STOCK + "/" + STOCK + ".MainActivity'"), adbd.commands);
    }

    @Test
    public void returnsTheStockHomeWhenItIsEnabled() {
        MainActivity activity = AppRun.start();
        installHome(STOCK, STOCK + ".MainActivity");
        // With an enabled stock Home installed, the return flow uses no ADB. It disables this
        // app's own activity, finishes it and saves returned=true.
        activity.launcherAlias.runReturnFlow();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                activity.getPackageManager().getComponentEnabledSetting(new ComponentName(activity, MainActivity.class)));
        assertTrue(activity.isFinishing());
        assertTrue(activity.launcherAlias.returnPrefs.getBoolean("returned", false));
    }

    @Test
    public void fallbackServiceBringsThisHomeBackWhenStockHomeOpens() throws Exception {
        installHome(STOCK, STOCK + ".MainActivity");
        // onServiceConnected reads and writes the service info through a connection, which connect
        // registers beforehand.
        HomeFallbackService service = Robolectric.setupService(HomeFallbackService.class);
        connect(service);
        assertTrue(service.ready);
        // A window-state change naming the stock launcher's activity simulates the stock Home
        // coming to the front.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(STOCK);
        event.setClassName(STOCK + ".MainActivity");
        service.onAccessibilityEvent(event);
        // The service reacts by starting this app's MainActivity with the Home category.
        Intent started = shadowOf(service).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void sleepTimerAlarmReachesReceiverWhichStopsAtLicence() {
        MainActivity activity = AppRun.start();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Schedules the timer with 30; the looper is later advanced 31 minutes, past that time.
        DrawUtils.scheduleSleepTimer(activity, 30);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Unwraps the Intent saved in the scheduled PendingIntent, so it can be matched against
        // registered receivers and then delivered by hand.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertFalse(activity.getPackageManager().queryBroadcastReceivers(fired, 0).isEmpty());
        ShadowLooper.idleMainLooper(31, TimeUnit.MINUTES);
        new ru.evrozo.home.SleepTimerReceiver().onReceive(activity, fired);
        SharedPreferences control = activity.getSharedPreferences("premium-control", 0);
        // sleep-elapsed stays stored while no sleep-attempt is written and no command is sent, so
        // the timer is not acted on without a licence.
        assertTrue("timer not claimed without licence", control.contains("sleep-elapsed"));
        assertFalse(control.contains("sleep-attempt"));
        assertTrue(adbd.commands.isEmpty());
    }

    @Test
    public void backlightAndStandbyStopAtLicence() {
        MainActivity activity = AppRun.start();
        int[] result = {0};
        // The probe function throws if it is called, so any probe start fails the test. The
        // callback maps on/off to 1/-1, and -1 after settling means it reported off.
        BacklightProbe.startProbe(activity, client -> { throw new AssertionError("probe ran"); }, (on, value) -> result[0] = on ? 1 : -1, true);
        AppRun.settle();
        assertEquals(-1, result[0]);
        // Without a licence, running StandbyAction must leave the idle timer's request code
        // unchanged.
        int request = activity.idleTimer.requestCode;
        new StandbyAction(activity.idleTimer, 1).run();
        assertEquals(request, activity.idleTimer.requestCode);
        assertTrue(adbd.commands.isEmpty());
    }

    @Test
    public void vpnClientChoiceIsSavedAndTunnelControlStopsAtLicence() {
        MainActivity activity = AppRun.start();
        // Installs the VPN client as a leanback launcher app, so the picker lists it at row 0.
        installApp("com.wireguard.android", "com.wireguard.android.activity.MainActivity", "android.intent.category.LEANBACK_LAUNCHER", 0);
        activity.vpnController.showVpnPicker();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(StartTest.contains(picker.getWindow().getDecorView(), "Выберите VPN-приложение"));
        pick(picker, 0);
        assertEquals("com.wireguard.android", activity.vpnController.prefs.getString("vpnPackage", ""));
        activity.vpnController.openSelectedVpn();
        // Opening the saved client shows no new dialog without a licence.
        assertSame(picker, ShadowDialog.getLatestDialog());
    }

    @Test
    public void autostartOfLastAppWaitsForPremium() {
        MainActivity activity = AppRun.start();
        installApp("com.example.player", "com.example.player.Main", "android.intent.category.LEANBACK_LAUNCHER", 0);
        activity.launchTracker.rememberLastApp("com.example.player");
        // Without premium, remembering the app writes nothing to the extra-last-app-v1
        // preferences.
        assertTrue(activity.getSharedPreferences("extra-last-app-v1", 0).getAll().isEmpty());
        Dialog before = ShadowDialog.getLatestDialog();
        // Drains the activities started during startup, so only later starts are seen.
        while (shadowOf(activity).getNextStartedActivity() != null) { /* the start's own requests */ }
        // Five seconds of looper time gives any delayed autostart a chance to fire.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wifiAndVpnStatusComeFromConnectivity() {
        MainActivity activity = AppRun.start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network reports both Wi-Fi and VPN transports, and refresh must copy both
        // into the view state.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        activity.wifiWatcher.refresh();
        assertTrue(activity.mainView.state.wifiConnected);
        assertTrue(activity.mainView.state.vpnConnected);
        assertTrue(activity.mainView.state.networksChecked);
    }

    @Test
    public void tvInputsOpenTheSystemInputPanelAndChannelsTheTvApp() {
        MainActivity activity = AppRun.start();
        ComponentName panel = InputPanelComponent.INPUT_PANEL_COMPONENT;
        // The panel is installed as a system app with no intent filter. openTvInputs must start it
        // by explicit component with the VIEW_INPUTS action.
        installApp(panel.getPackageName(), panel.getClassName(), null, ApplicationInfo.FLAG_SYSTEM);
        activity.mainView.openTvInputs();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.tv.action.VIEW_INPUTS", started.getAction());
        assertEquals(panel, started.getComponent());
        installApp("com.android.tv", "com.android.tv.MainActivity", "android.intent.category.LEANBACK_LAUNCHER", ApplicationInfo.FLAG_SYSTEM);
        // With the TV app installed as a system leanback app, launchTvInput(null) starts an
        // activity in its package.
        new TvLauncher(activity, activity.mainView.state.premium).launchTvInput(null);
        assertEquals("com.android.tv", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    /** Binds the service as the system does, so getServiceInfo/setServiceInfo reach a connection. */
    static void connect(HomeFallbackService service) throws Exception {
        // Proxies the connection interface: setServiceInfo stores the info, getServiceInfo returns
        // it, and every other call answers null.
        Class<?> type = Class.forName("android.accessibilityservice.IAccessibilityServiceConnection");
        AccessibilityServiceInfo[] info = {new AccessibilityServiceInfo()};
        Object connection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("setServiceInfo")) info[0] = (AccessibilityServiceInfo) args[0];
            return method.getName().equals("getServiceInfo") ? info[0] : null;
        });
        // Sets the service's private connection id and registers the proxy under the same id, so
        // the service's lookups reach it. The value only has to match between the two calls.
        Field id = AccessibilityService.class.getDeclaredField("mConnectionId");
        id.setAccessible(true);
        id.setInt(service, 4242);
        Class.forName("android.view.accessibility.AccessibilityInteractionClient")
                .getMethod("addConnection", int.class, type, boolean.class).invoke(null, id.getInt(service), connection, false);
        // Called only after the connection is registered, since it reads and writes the service
        // info through it.
        service.onServiceConnected();
    }

    static void installHome(String pkg, String cls) {
        installApp(pkg, cls, Intent.CATEGORY_HOME, ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * Adds or reuses an exported, enabled activity, ORs the flags into its application and gives
     * it a fixed uid. A non-null category adds a MAIN filter with that category and DEFAULT, plus
     * LAUNCHER unless the category is HOME. A null category adds no filter.
     */
    static void installApp(String pkg, String cls, String category, int flags) {
        ComponentName component = new ComponentName(pkg, cls);
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityInfo info = packages.addActivityIfNotPresent(component);
        info.exported = true;
        info.enabled = true;
        info.applicationInfo.flags |= flags;
        info.applicationInfo.enabled = true;
        info.applicationInfo.uid = 10_123;
        if (category != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(category);
            if (!Intent.CATEGORY_HOME.equals(category)) filter.addCategory(Intent.CATEGORY_LAUNCHER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(component, filter);
        }
    }

    /** Picks a row of a list dialog as OK on it does. */
    static void pick(Dialog dialog, int row) {
        // performItemClick fires the list's item click listener, and settle then runs whatever the
        // click posted.
        ListView list = (ListView) find(dialog.getWindow().getDecorView(), v -> v instanceof ListView);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppRun.settle();
    }

    static void click(View root, String text) {
        // Matches the whole text of any TextView, and fails with the missing text when nothing
        // matches.
        View view = find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
        assertNotNull("no " + text, view);
        view.performClick();
        AppRun.settle();
    }

    /**
     * Tests the view itself before its children, so a matching ViewGroup is returned before
     * anything inside it.
     */
    static View find(View view, java.util.function.Predicate<View> match) {
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for the background threads (ADB work), letting the main looper run. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 50 ms, about 15 seconds. Each round settles the looper so
        // callbacks posted by the ADB threads can run.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppRun.settle();
        }
        // A last settle and check after the loop lets a condition met in the final round pass, and
        // a timeout fail with a message.
        AppRun.settle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Waits until the latest dialog contains the text, then returns that dialog.
     */
    static Dialog awaitDialog(String text) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && StartTest.contains(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        return ShadowDialog.getLatestDialog();
    }
}
