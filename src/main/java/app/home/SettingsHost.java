/*
 * Runs an optional feature that force-stops a user-chosen ordinary app over a local debugging
 * shell when Home is pressed, together with the settings dialogs around it. Settings are written
 * into the active profile through profileStore. Consent state (the approved selection and the
 * pending-close record) lives in a separate preferences file, and LOCK guards its reads and
 * removals. startDebugRequest runs a RootCheckTask on the single-thread executor, and
 * verifyApproval checks an approval against the profile and package list captured when the request
 * began, then may store consent and arm the shell in pendingClose. onHomeIntent and closePackage
 * check the target again before stopping it, and busy with activeRequest lets only one request run
 * at a time.
 */
package app.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class SettingsHost {
    /**
     * Serializes reads and removal of the pending-* keys so that one Home intent consumes a record
     * fully before another can read it.
     */
    public static final Object LOCK = new Object();
    /**
     * Holds at most one armed shell with its profile id and package list; every access uses
     * getAndSet, so each entry is taken or replaced by one caller only, and the field is shared by
     * all instances.
     */
    public static final AtomicReference<TimedEntry> pendingClose = new AtomicReference<>();
    /**
     * Static main-thread handler, needed because armNextHomeClose is static and has no host
     * handler to post the expiry on.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * activityPrefs backs the profile store and the feature settings; consentPrefs keeps consent
     * and pending-close records apart from them.
     */
    public final Activity activity; public final SettingsState config; public final SharedPreferences activityPrefs, consentPrefs; public final com.google.zxing.qrcode.encoder.ProfileStore profileStore;
    /**
     * The single-thread executor runs shell work one task after another, off the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()); public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * requestCounter hands out increasing ids, and activeRequest remembers the current one so that
     * a late finish from an older request cannot clear busy.
     */
    public final AtomicBoolean busy = new AtomicBoolean(); public final AtomicInteger requestCounter = new AtomicInteger(), activeRequest = new AtomicInteger();
    /**
     * destroyed is volatile so that a change is seen by other threads; statusMessage starts as a
     * "not checked yet" text and is shown at the end of the close dialog.
     */
    public volatile boolean destroyed; public boolean enabled = true; public String statusMessage = "Ещё не проверено";

    public SettingsHost(Activity activity, SettingsState config) {
        // getPreferences is private to this activity, while the consent file is opened by name
        // below.
        this.activity = activity; this.config = config; activityPrefs = activity.getPreferences(Context.MODE_PRIVATE);
        consentPrefs = activity.getSharedPreferences("app-session-consent-v1", Context.MODE_PRIVATE);
        profileStore = new com.google.zxing.qrcode.encoder.ProfileStore(activityPrefs);
    }

    /**
     * Every entry point gates on this: the host is alive, the activity is not finishing or
     * destroyed, the config is premium and the license check passes.
     */
    public final boolean isActive() { return !destroyed && !activity.isFinishing() && !activity.isDestroyed() && config.premium && HomeUtils.hasValidLicense(activity); }
    public final void showToast(String message) { if (!destroyed && !activity.isFinishing()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
    public final boolean isExtraEnabled(String key) { return BenchmarkHost.readBoolean(activityPrefs, isActive(), key); }
    public final void saveSetting(String key, String value) {
        if (!isActive()) return;
        // Switching the close feature off also takes and closes any armed shell, so a stored
        // connection does not outlive the switch.
        if (key.equals("extraAppClose") && value.equals("false")) { TimedEntry pending = SettingsHost.pendingClose.getAndSet(null); if (pending != null) closeAppAsync(pending.payload); }
        try {
            // The store is reloaded before editing so the write starts from the latest stored
            // data.
            profileStore.load();
            // A blocked store throws so nothing overwrites damaged data; the message asks the user
            // to restore a saved copy.
            if (profileStore.blocked) throw new IllegalStateException("Хранилище профилей повреждено. Восстановите сохранённую копию.");
            // The value goes into the active profile's params and is saved with the current
            // wall-clock time; any RuntimeException, including the one above, ends only in a
            // toast, so callers are not told of the failure.
            HomeConfig data = profileStore.editableCopy(); data.findProfile(data.activeProfile).params.put(key, value); profileStore.save(data, true, System.currentTimeMillis());
        }
        catch (RuntimeException ignored) { showToast("Не удалось сохранить настройку"); }
    }

    /**
     * Returns true if any declared activity has the picture-in-picture flag; a missing package or
     * a lookup error counts as no support.
     */
    public final boolean supportsPip(String packageName) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (info.activities != null) for (ActivityInfo item : info.activities) if ((item.flags & ActivityInfo.FLAG_SUPPORTS_PICTURE_IN_PICTURE) != 0) return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {}
        return false;
    }

    public final void showPipDialog() {
        // The current extraPip state picks the first item's wording, so with PiP on it offers to
        // turn it off.
        if (!isActive()) return; profileStore.load(); String profileId = ((HomeConfig) profileStore.data).activeProfile; boolean enabled = isExtraEnabled("extraPip");
        String[] items = {enabled ? "Выключить поддержку PiP" : "Включить поддержку PiP", "Разрешения приложений для видео в окне"};
        // The listener gets the profile id and state read now, so a click acts on what the dialog
        // showed.
        ClickHandler listener = new ClickHandler(this, profileId, enabled, 0);
        DialogHelper.showList(activity, "Видео в окне", "Окно создаёт само приложение с видео. Поддержка зависит от приложения и прошивки ТВ. tvOS HOME не копирует и не перехватывает видео. При включении приложения с заявленной поддержкой PiP исключаются из закрытия по Home.", items, -1, listener);
    }

    public final void showAppPicker() {
        // A case-insensitive TreeMap keyed by package sorts the list by package name and drops
        // duplicates.
        if (!isActive()) return; profileStore.load(); String profileId = ((HomeConfig) profileStore.data).activeProfile; TreeMap<String, String> applications = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Leanback launcher apps are queried first, then ordinary launcher apps; a package found
        // under both keeps the second label because put overwrites.
        for (String category : new String[]{"android.intent.category.LEANBACK_LAUNCHER", Intent.CATEGORY_LAUNCHER}) {
            for (ResolveInfo item : activity.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) if (item.activityInfo != null && isCandidatePackage(item.activityInfo.packageName)) applications.put(item.activityInfo.packageName, String.valueOf(item.loadLabel(activity.getPackageManager())));
        }
        if (applications.isEmpty()) { showToast("Нет доступных обычных приложений для выбора"); return; }
        // Labels, packages and check marks are parallel arrays in sorted package order, with
        // approved packages pre-checked.
        ArrayList<String> packages = new ArrayList<>(applications.keySet()); String[] labels = new String[packages.size()]; boolean[] checked = new boolean[packages.size()]; Set<String> approved = getApprovedPackages();
        for (int i = 0; i < labels.length; i++) { labels[i] = applications.get(packages.get(i)); checked[i] = approved.contains(packages.get(i)); }
        // The listener gets the same package list so chosen indexes map back to package names.
        ActivityCallback listener = new ActivityCallback(0, this, packages, profileId);
        DialogHelper.showMultiChoice(activity, "Приложения для закрытия", "До 8 приложений. Выбор сам по себе ничего не останавливает.", labels, checked, listener);
    }

    /**
     * Only the id still recorded as active clears busy; if request 5 finishes after activeRequest
     * moved to 6, busy stays set.
     */
    public final void releaseRequest(int requestId) { if (activeRequest.compareAndSet(requestId, 0)) busy.set(false); }

    public final void showCloseDialog() {
        if (!isActive()) return; profileStore.load(); String profileId = ((HomeConfig) profileStore.data).activeProfile; String strategy = "Только выбранные обычные приложения, запущенные через tvOS HOME. Системные службы, главный экран и VPN исключены. Нужна разрешённая локальная отладка. Остановка прекращает воспроизведение и уведомления до следующего запуска приложения. Выход кнопкой Назад ничего не останавливает.\n\nПоследний результат: " + statusMessage;
        // The first item has three states: enabled and approved offers to turn it off, enabled but
        // not approved asks to confirm on this TV, and otherwise offers to enable; the second item
        // shows how many packages are selected.
        String[] items = {isExtraEnabled("extraAppClose") && isApprovedSelection() ? "Выключить закрытие по Home" : isExtraEnabled("extraAppClose") ? "Подтвердить на этом ТВ" : "Включить закрытие по Home", "Выбрать приложения · " + getApprovedPackages().size(), "Подключение к отладке", "Остановить выбранное приложение сейчас"};
        IndicatorDialogListener listener = new IndicatorDialogListener(this, profileId, 0);
        DialogHelper.showList(activity, "Закрытие приложений", strategy, items, -1, listener);
    }

    // Closes the app recorded before Home was pressed, if the recorded request is still valid.
    public final void onHomeIntent(Intent intent) {
        // Acts only on a main-action intent with the Home category.
        if (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction()) || !intent.hasCategory(Intent.CATEGORY_HOME)) return;
        String packageName, profileId; long pendingElapsed; int pendingBoot;
        // All four keys are read and then cleared under LOCK, so each record triggers at most one
        // close; if the read throws or the clearing commit fails, nothing is closed.
        synchronized (LOCK) { try { packageName = consentPrefs.getString("pending-package", ""); profileId = consentPrefs.getString("pending-profile", ""); pendingElapsed = consentPrefs.getLong("pending-elapsed", -1L); pendingBoot = consentPrefs.getInt("pending-boot", -1); } catch (RuntimeException ignored) { clearPending(); return; } if (!clearPending()) return; }
        long elapsedSince = SystemClock.elapsedRealtime() - pendingElapsed;
        // The -1 defaults mean no record was stored, and the feature must be on with a
        // still-approved selection.
        if (!isExtraEnabled("extraAppClose") || !isApprovedSelection() || pendingElapsed < 0 || pendingBoot < 0) return;
        // A BOOT_COUNT that cannot be read stays -1 and never matches a stored non-negative boot
        // count.
        int currentBoot = -1; try { currentBoot = Settings.Global.getInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, -1); } catch (RuntimeException ignored) {}
        // The record must come from this boot, not lie in the future, and be at most 3,600,000 ms
        // old (60 × 60 × 1000), so a 30-minute-old record passes and a 61-minute-old one does not;
        // the package must also still be approved and a candidate.
        if (pendingBoot != currentBoot || elapsedSince < 0 || elapsedSince > 60L * 60L * 1000L || !getApprovedPackages().contains(packageName) || !isCandidatePackage(packageName)) return;
        profileStore.load();
        // A profile switch since recording cancels the close, and with extraPip on, apps that
        // declare PiP are left running.
        if (!profileId.equals(((HomeConfig) profileStore.data).activeProfile) || (isExtraEnabled("extraPip") && supportsPip(packageName))) return;
        // explicit is false, so the result updates statusMessage without a toast.
        closePackage(packageName, profileId, false);
    }

    /**
     * Approval is stored as "profile:packages", so switching profile or editing the package list
     * makes an earlier approval stop matching.
     */
    public final boolean isApprovedSelection() { profileStore.load(); return (((HomeConfig) profileStore.data).activeProfile + ":" + BenchmarkHost.readString(activityPrefs, "extraClosePackages")).equals(consentPrefs.getString("approved-selection", "")); }
    /**
     * A package list that fails to parse gives an empty set, so nothing counts as approved.
     */
    public final Set<String> getApprovedPackages() { try { return DrawUtils.parseAppList(BenchmarkHost.readString(activityPrefs, "extraClosePackages")); } catch (IllegalArgumentException ignored) { return Collections.emptySet(); } }
    /**
     * Returns true without writing when no key exists; otherwise it returns the result of a
     * synchronous commit.
     */
    public final boolean clearPending() { synchronized (LOCK) { if (!consentPrefs.contains("pending-package") && !consentPrefs.contains("pending-profile") && !consentPrefs.contains("pending-elapsed") && !consentPrefs.contains("pending-boot")) return true; return consentPrefs.edit().remove("pending-package").remove("pending-profile").remove("pending-elapsed").remove("pending-boot").commit(); } }

    // Only enabled, launchable, non-system apps of the primary user that are no launcher, VPN, IME, accessibility, notification listener or device admin.
    public final boolean isCandidatePackage(String packageName) {
        // Cheap checks come first: at most 200 characters, a dotted Java-style name, not this app
        // or its sub-packages, not an excluded prefix or known VPN, and the caller must run as
        // user 0, since uid / 100000 is the user id, so uid 1010123 gives user 10 and returns
        // false.
        if (packageName == null || packageName.length() > 200 || !packageName.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+") || packageName.equals(activity.getPackageName()) || packageName.startsWith(activity.getPackageName() + ".") || packageName.startsWith("ru.evrozo.home") || SystemPackages.knownVpnPackages.contains(packageName) || android.os.Process.myUid() / 100000 != 0) return false;
        try {
            android.content.pm.PackageManager manager = activity.getPackageManager(); PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
            // Uids below 10000 belong to the system; system and updated system apps and apps
            // without a launch intent are excluded too.
            ApplicationInfo application = info.applicationInfo; if (application == null || application.uid < 10000 || application.uid == android.os.Process.myUid() || !application.enabled || (application.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 || BenchmarkHost.launchIntentFor(activity, packageName) == null) return false;
            // Any package that provides a Home activity is a launcher and is never stopped.
            for (ResolveInfo home : manager.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)) if (home.activityInfo != null && packageName.equals(home.activityInfo.packageName)) return false;
            // Services bound with these permissions mark VPN, accessibility, input-method or
            // notification-listener apps.
            if (info.services != null) for (ServiceInfo service : info.services) if (Manifest.permission.BIND_VPN_SERVICE.equals(service.permission) || Manifest.permission.BIND_ACCESSIBILITY_SERVICE.equals(service.permission) || Manifest.permission.BIND_INPUT_METHOD.equals(service.permission) || Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE.equals(service.permission)) return false;
            if (info.receivers != null) for (ActivityInfo receiver : info.receivers) if (Manifest.permission.BIND_DEVICE_ADMIN.equals(receiver.permission)) return false;
            // The VPN package saved in the MainActivity preferences is excluded as well, and any
            // lookup failure counts as not a candidate.
            return !packageName.equals(activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("vpnPackage", ""));
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) { return false; }
    }

    public final void startDebugRequest(boolean approve) {
        // The busy compare-and-set lets only one request start, and the profile and package list
        // captured here let verification detect changes made while waiting; the atomics are shared
        // by the cancel task, the timeout and the worker.
        if (!isActive() || !busy.compareAndSet(false, true)) return; int requestId = requestCounter.incrementAndGet(); activeRequest.set(requestId); profileStore.load(); String profileId = ((HomeConfig) profileStore.data).activeProfile; String packages = BenchmarkHost.readString(activityPrefs, "extraClosePackages"); AtomicBoolean finished = new AtomicBoolean(), cancelled = new AtomicBoolean(); AtomicReference<AdbShellClient> shellReference = new AtomicReference<>(); AtomicReference<Future<?>> futureReference = new AtomicReference<>(); Runnable[] dialogClose = new Runnable[1]; FutureCancelTask cancelTask = new FutureCancelTask(this, cancelled, futureReference, finished, requestId, shellReference);
        // The 67 s timeout outlasts the one-minute wait named in the dialog text, and the future
        // is stored after submit so the cancel task can reach it.
        dialogClose[0] = DialogHelper.showCancelable(activity, "Разрешение отладки", "Подтвердите обычный запрос Android на экране ТВ. Ожидание — до минуты. Отмена не включает закрытие приложений.", cancelTask); ActionRunnable timeoutTask = new ActionRunnable(this, cancelTask, dialogClose, 0); handler.postDelayed(timeoutTask, 67_000L); Future<?> future = executor.submit(new RootCheckTask(this, finished, shellReference, cancelled, profileId, requestId, timeoutTask, dialogClose, packages, approve)); futureReference.set(future);
    }

    public final void closePackage(String packageName, String profileId, boolean explicit) {
        // Every approval and candidate check is repeated at call time, and a 9 s watchdog limits
        // how long the stop may take.
        if (!isActive() || !isApprovedSelection() || !getApprovedPackages().contains(packageName) || !isCandidatePackage(packageName) || !busy.compareAndSet(false, true)) return; String packages = BenchmarkHost.readString(activityPrefs, "extraClosePackages"); int id = requestCounter.incrementAndGet(); activeRequest.set(id); AtomicReference<AdbShellClient> shell = new AtomicReference<>(); AtomicBoolean finished = new AtomicBoolean(); StopConfirmTask watchdog = new StopConfirmTask(this, finished, shell, explicit); handler.postDelayed(watchdog, 9_000L); executor.execute(new ProfileCloseTask(this, profileId, packages, shell, finished, packageName, id, watchdog, explicit));
    }

    public static void verifyApproval(SettingsHost settingsHost, ActionRunnable watchdog, Runnable[] dialog, AtomicBoolean approval, String profileId, String packages, AdbShellClient shell, boolean approveSelection, boolean explicit) {
        // The timeout is removed and the dialog closer is nulled after running, so the dialog is
        // closed only once.
        settingsHost.handler.removeCallbacks(watchdog); if (dialog[0] != null) { dialog[0].run(); dialog[0] = null; }
        // If the passed flag is set or the host is inactive, the shell is closed and nothing is
        // stored.
        if (approval.get() || !settingsHost.isActive()) { closeAppAsync(shell); return; }
        settingsHost.profileStore.load();
        // A profile switch or package-list edit during the request discards the result.
        if (!profileId.equals(((HomeConfig) settingsHost.profileStore.data).activeProfile) || !packages.equals(BenchmarkHost.readString(settingsHost.activityPrefs, "extraClosePackages"))) { closeAppAsync(shell); return; }
        settingsHost.statusMessage = approveSelection ? "Локальное подключение подтверждено" : "Не удалось подтвердить подключение. Проверьте отладку и запрос на ТВ.";
        // Consent is stored only when approveSelection and explicit are both true, the list is not
        // empty and the commit succeeds; in every other case the shell is closed.
        if (!approveSelection || !explicit || settingsHost.getApprovedPackages().isEmpty() || !settingsHost.consentPrefs.edit().putString("approved-selection", profileId + ":" + packages).commit()) closeAppAsync(shell);
        else { settingsHost.saveSetting("extraAppClose", "true"); if (settingsHost.isExtraEnabled("extraAppClose") && settingsHost.isApprovedSelection()) armNextHomeClose(shell, profileId, packages); else closeAppAsync(shell); }
        // The close dialog is reopened so it shows the new status.
        settingsHost.showToast(settingsHost.statusMessage); settingsHost.showCloseDialog();
    }

    /**
     * Whichever of the worker or the watchdog calls first wins the finished flag; a later call
     * leaves the status alone.
     */
    public static void applyStopResult(SettingsHost host, StopConfirmTask watchdog, AtomicBoolean finished, boolean result, boolean explicit) { host.handler.removeCallbacks(watchdog); if (!finished.compareAndSet(false, true)) return; host.statusMessage = result ? "Приложение остановлено" : "Остановка не подтверждена. Проверьте отладку и разрешение на ТВ."; if (explicit) host.showToast(host.statusMessage); }
    // Keeps the approved shell for the next close request; a replaced shell is closed.
    public static void armNextHomeClose(AdbShellClient shell, String profileId, String packages) { TimedEntry pending = new TimedEntry(shell, profileId, packages); TimedEntry replaced = pendingClose.getAndSet(pending); if (replaced != null && replaced.payload != shell) closeAppAsync(replaced.payload); mainHandler.postDelayed(new TaskRunner(pending, 1), 60_000L); }
    /**
     * The entry is always removed; the shell is returned only when profile and package list match
     * and expiresAt has not been reached, otherwise it is closed and null is returned.
     */
    public static AdbShellClient takePending(String profileId, String packages) { TimedEntry pending = pendingClose.getAndSet(null); if (pending == null) return null; boolean valid = pending.key.equals(profileId); AdbShellClient shell = pending.payload; if (!valid || !pending.token.equals(packages) || SystemClock.elapsedRealtime() >= pending.expiresAt) { closeAppAsync(shell); return null; } return shell; }
    /**
     * Closing runs on a new daemon thread so the caller is not blocked and the thread does not
     * keep the process alive.
     */
    public static void closeAppAsync(AdbShellClient shell) { if (shell == null) return; Thread worker = new Thread(new TaskRunner(shell, 0), "evroZo-debug-close"); worker.setDaemon(true); worker.start(); }
}
