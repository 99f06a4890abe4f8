/*
 * Offers the premium extra settings for the home screen. Each entry point first checks that the
 * activity is still alive and that the repository's premium flag is set. It then builds list
 * dialogs from two index-aligned lists, one of labels and one of actions. Choices are written into
 * the active profile of a profile store backed by this activity's private preferences.
 * showExtrasMenu and showWallpaperMenu read current values when they open; saveSetting persists a
 * choice, then runs onChanged and, for wallpaper keys, wallRefresh. cancelPending tears down
 * in-flight work and posted callbacks, and the menus use the optional helper fields only when they
 * are non-null.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.evrozo.home.PremiumUi;

public final class BenchmarkHost {
    public final Activity activity;
    /**
     * Handler on the main looper; cancelPending removes every callback and message posted through
     * it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SharedPreferences prefs;
    public final com.google.zxing.qrcode.encoder.ProfileStore profiles;
    public final Runnable onChanged;
    /**
     * Single-thread executor, so submitted tasks run one at a time in submission order.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final SettingsState homeDataRepository;
    public SettingsHost appClose;
    public SystemPackages vpnHelper;
    public WallpaperDownloader wallSource;
    /**
     * cancelPending sets this to true, and nothing in this class clears it again.
     */
    public AtomicBoolean cancelled = new AtomicBoolean();
    public boolean closed;
    /**
     * Runs in place of the extras menu when the host is active but not usable; the field is public
     * and can be reassigned.
     */
    public Runnable disabledAction = new StaticCacheTask(0);
    public Future task;
    public MultiActionRunnable onCancel;
    /**
     * Incremented by every cancelPending call.
     */
    public int version;
    /**
     * Runs after each successful save of a key starting with "extraWall"; the field is public and
     * can be reassigned.
     */
    public Runnable wallRefresh = new StaticCacheTask(0);

    public BenchmarkHost(Activity host, SettingsState repository, Runnable submit) {
        activity = host;
        homeDataRepository = repository;
        onChanged = submit;
        // Activity.getPreferences returns a file private to this activity, which readBoolean,
        // readString and the profile store all share.
        prefs = host.getPreferences(Context.MODE_PRIVATE);
        profiles = new com.google.zxing.qrcode.encoder.ProfileStore(prefs);
    }

    /**
     * Usable requires both a live host and the repository's premium flag; both menus and
     * saveSetting check this first.
     */
    public final boolean isUsable() { return isActive() && homeDataRepository.premium; }

    /**
     * Bumps version, flags cancellation, interrupts the running task and drops every main-thread
     * post, then runs the cancel hook.
     */
    public final void cancelPending() {
        version++;
        cancelled.set(true);
        if (task != null) { task.cancel(true); task = null; }
        mainHandler.removeCallbacksAndMessages(null);
        // The hook is cleared before it runs, so if it calls cancelPending again it is not run a
        // second time.
        MultiActionRunnable pending = onCancel;
        onCancel = null;
        if (pending != null) pending.run();
    }

    /**
     * Returns the stored flag only when fallback is true and the key is not "extraMusic";
     * otherwise it returns false. A missing key reads as false, and a value stored under another
     * type makes getBoolean throw ClassCastException, which also yields false.
     */
    public static boolean readBoolean(SharedPreferences preferences, boolean fallback, String key) {
        if (fallback && !"extraMusic".equals(key)) {
            try { return preferences.getBoolean(key, false); }
            catch (ClassCastException ignored) { return false; }
        }
        return false;
    }

    /** Explicit launch intent for an enabled, exported launcher activity of another installed app, or null. */
    public static Intent launchIntentFor(Activity activity, String packageName) {
        // The name must be at most 200 characters, start with a letter and contain at least one
        // dot-separated segment. For example, "com.example.tv" passes, while "example" and
        // "1app.tv" fail. This app's own package is refused.
        if (packageName != null && packageName.length() <= 200
                && packageName.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+")
                && !packageName.equals(activity.getPackageName())) {
            try {
                PackageManager pm = activity.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                // 0x40000000: the app is suspended
                if (appInfo.enabled && (appInfo.flags & 0x40000000) == 0) {
                    // The TV (leanback) launcher entry is preferred, and the ordinary launcher
                    // intent is the fallback.
                    Intent launch = pm.getLeanbackLaunchIntentForPackage(packageName);
                    if (launch == null) launch = pm.getLaunchIntentForPackage(packageName);
                    // The intent must name an explicit component inside the requested package;
                    // otherwise it is discarded.
                    if (launch != null && launch.getComponent() != null
                            && packageName.equals(launch.getComponent().getPackageName())) {
                        // Resolving the intent again checks the activity the system would actually
                        // start: it must be the same class in the same package.
                        ResolveInfo resolved = pm.resolveActivity(launch, 0);
                        ActivityInfo target = resolved == null ? null : resolved.activityInfo;
                        if (target != null && target.enabled && target.exported
                                && packageName.equals(target.packageName)
                                && target.name.equals(launch.getComponent().getClassName())) {
                            String permission = target.permission;
                            // A target guarded by a
                            // permission is launched only if this app holds that permission.
                            if (permission == null || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                                // setPackage pins the intent to that package in addition to its
                                // component.
                                return launch.setPackage(packageName);
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
                // not installed or not visible: no launch intent
            }
        }
        // Every rejected name, failed check or failed lookup ends here.
        return null;
    }

    /**
     * A missing key gives the empty string, and a non-string value stored under the key also gives
     * "" instead of throwing.
     */
    public static String readString(SharedPreferences preferences, String key) {
        try { return preferences.getString(key, ""); }
        catch (ClassCastException ignored) { return ""; }
    }

    /**
     * Besides the caller's closed flag, a finishing or destroyed activity also counts as inactive,
     * so dialogs and toasts are skipped for it.
     */
    public final boolean isActive() { return !closed && !activity.isFinishing() && !activity.isDestroyed(); }

    public final void showToast(String message) {
        if (isActive()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public final void showExtrasMenu() {
        // A live host without premium runs disabledAction in place of the menu; a dead host does
        // nothing.
        if (!isUsable()) { if (isActive()) disabledAction.run(); return; }
        profiles.load();
        // The active profile name is passed to the click listener along with the actions.
        String options = ((HomeConfig) profiles.data).activeProfile;
        boolean runAutoLaunch = readBoolean(prefs, true, "extraWidgetHome");
        boolean systemId = readBoolean(prefs, true, "extraTvEnabled");
        boolean exportMeta = readBoolean(prefs, true, "extraBenchmark");
        // Labels and actions stay index-aligned: row i of assets runs statePath.get(i), so every
        // add to one list needs a matching add to the other.
        ArrayList<String> assets = new ArrayList<>();
        ArrayList<Runnable> statePath = new ArrayList<>();
        assets.add("Стеклянные виджеты: " + (runAutoLaunch ? "включены" : "выключены"));
        statePath.add(new PrefActionRunnable(this, runAutoLaunch, 0));
        assets.add("Своё приложение для ТВ-каналов: " + (systemId ? "включено" : "выключено"));
        statePath.add(new PrefActionRunnable(this, systemId, 1));
        assets.add("Проверка производительности: " + (exportMeta ? "включена" : "выключена"));
        statePath.add(new PrefActionRunnable(this, exportMeta, 2));
        // The launch row appears only while the benchmark switch is on, and it shifts every later
        // row down by one.
        if (exportMeta) {
            assets.add("Запустить проверку производительности");
            statePath.add(new BenchmarkTask(this, 2));
        }
        boolean readSocketSettings = readBoolean(prefs, true, "extraAutoStart");
        readBoolean(prefs, true, "extraMusic");
        assets.add("Автозапуск приложения: " + (readSocketSettings ? "включён" : "выключен"));
        statePath.add(new PrefActionRunnable(this, readSocketSettings, 3));
        assets.add("Интернет-обои по расписанию: " + (readBoolean(prefs, true, "extraWallRotation") ? "включены" : "выключены"));
        statePath.add(new BenchmarkTask(this, 3));
        // This label has three states: off when the extra is disabled, on only if the selection is
        // approved, otherwise awaiting confirmation on this TV.
        if (appClose != null) {
            assets.add("Закрытие приложений по Home: " + (!appClose.isExtraEnabled("extraAppClose") ? "выключено"
                : appClose.isApprovedSelection() ? "включено" : "нужно подтверждение на этом ТВ"));
            statePath.add(new DeferredTask(appClose, 0));
            assets.add("Видео в окне: " + (readBoolean(prefs, true, "extraPip") ? "включено" : "выключено"));
            statePath.add(new DeferredTask(appClose, 1));
        }
        if (vpnHelper != null) {
            assets.add("VPN без открытия приложения: " + (readBoolean(prefs, true, "extraVpnDirect") ? "включён" : "выключен"));
            statePath.add(new DelegateRunnable(vpnHelper, 1));
        }
        assets.add("Как передать свои обои с iPhone");
        statePath.add(new BenchmarkTask(this, 0));
        String[] key = new String[0];
        String[] button = assets.toArray(key);
        ProfileAppSelectTask m = new ProfileAppSelectTask(this, options, statePath, 2);
        DialogHelper.showList(activity, "Дополнительные возможности",
            !PremiumUi.enabled()
                ? "Настройки сохраняются отдельно для каждого профиля."
                : "Premium · все новые возможности выключены по умолчанию. Выбор сохраняется отдельно для каждого профиля.",
            button, -1, m);
    }

    public final void showWallpaperMenu() {
        // Unlike the extras menu, an unusable host gets no fallback action here.
        if (!isUsable()) return;
        profiles.load();
        String options = ((HomeConfig) profiles.data).activeProfile;
        boolean optionValues = readBoolean(prefs, true, "extraWallRotation");
        List<String> subjectAssetValues;
        // A malformed URL list makes parseImageUrls throw IllegalArgumentException; it is then
        // shown as zero links.
        try { subjectAssetValues = ImageUrlValidator.parseImageUrls(readString(prefs, "extraWallUrls")); }
        catch (IllegalArgumentException ignored) { subjectAssetValues = Collections.emptyList(); }
        StringBuilder profileId = new StringBuilder(
            "Ваши прямые HTTPS-ссылки на изображения: Wikimedia, Unsplash или Pexels. "
                + "До 10 картинок, по одной ссылке. Используйте изображения, на которые у вас есть право. "
                + "Загрузка идёт только при открытом главном экране. "
                + "В выключенном состоянии загрузок нет. На устройстве сохраняется последняя удачная картинка.\n\n");
        WallpaperDownloader wall = wallSource;
        String status;
        // No downloader gives an empty status, enabled rotation reads a per-profile status, and
        // disabled rotation shows a fixed message.
        if (wall == null) {
            status = "";
        } else if (wall.isRotationEnabled()) {
            // status is stored per profile of the downloader's own preferences
            com.google.zxing.qrcode.encoder.ProfileStore wallProfiles = new com.google.zxing.qrcode.encoder.ProfileStore(wall.prefs);
            wallProfiles.load();
            // The key is the active profile name plus ".status", e.g. "main.status" for a profile
            // named main; a waiting message is the default.
            String statusKey = ((HomeConfig) wallProfiles.data).activeProfile + ".status";
            status = wall.wallpaperPrefs.getString(statusKey, "Ожидает загрузки при открытом главном экране");
        } else {
            status = "Смена интернет-обоев выключена";
        }
        String currentOptions = profileId.append(status).toString();

        // There are five fixed rows: the first flips the current rotation state, and the interval
        // row shows extraWallHours, defaulting to 6.
        String[] options2 = {optionValues ? "Выключить смену обоев" : "Включить смену обоев",
            "Добавить ссылку · сейчас " + subjectAssetValues.size(),
            "Очистить список ссылок", "Интервал · " + prefs.getInt("extraWallHours", 6) + " ч",
            "Обновить сейчас"};
        // The listener receives the values read when the menu opened: the profile, the rotation
        // state and the parsed link list.
        WallOptionsListener listener = new WallOptionsListener(this, options, optionValues, subjectAssetValues);

        DialogHelper.showList(activity, "Интернет-обои по расписанию", currentOptions, options2, -1, listener);
    }

    /**
     * Writes into the active profile only; an unusable host silently ignores the call.
     */
    public final void saveSetting(String key, String value) {
        if (!isUsable()) return;
        // Any RuntimeException from load, save, onChanged or wallRefresh lands in the catch below
        // and only shows a toast.
        try {
            profiles.load();
            // A blocked store throws here, so save is never reached.
            if (profiles.blocked) throw new IllegalStateException(
                "Хранилище профилей повреждено. Восстановите сохранённую копию.");
            // The edit is made on a copy, which is then saved with the current time; onChanged
            // runs only after save returns.
            HomeConfig p = profiles.editableCopy();
            p.findProfile(p.activeProfile).params.put(key, value);
            profiles.save(p, true, System.currentTimeMillis());
            onChanged.run();
            // Keys such as "extraWallHours" or "extraWallUrls" also trigger the wallpaper refresh.
            if (key.startsWith("extraWall")) wallRefresh.run();
        } catch (RuntimeException ignored) {
            showToast("Не удалось сохранить настройку. Предыдущий выбор сохранён.");
        }
    }

}
