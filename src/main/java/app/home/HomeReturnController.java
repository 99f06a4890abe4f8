/*
 * Hands the Home button back from this app to a system launcher, and can also take it over again.
 * runReturnFlow gets the eligible home activities from findCandidates. If one is already enabled,
 * disableFallbackHome runs. Otherwise a single candidate is chosen (the one recorded as
 * "previous", the only one, or the user's pick from a list), and promptEnable opens that
 * launcher's app-details screen. enableInterception is the reverse path: it resets the return
 * flags, allows interception and enables MainActivity. The "native-home-return" preferences carry
 * the target and the awaiting-enable flag between these steps.
 */
package app.home;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.evrozo.home.HomeFallbackService;
import ru.evrozo.home.MainActivity;

public final class HomeReturnController {
    public static final AtomicBoolean busy = new AtomicBoolean();
    public final Activity activity;
    public final PackageManager packageManager;
    /**
     * Backs the "native-home-return" file, which holds "target" and the "awaiting-enable",
     * "checkpoint" and "returned" flags; enableInterception resets the same file by name.
     */
    public final SharedPreferences returnPrefs;
    public final SharedPreferences controlPrefs;

    public HomeReturnController(Activity owner) {
        activity = owner;
        packageManager = owner.getPackageManager();
        returnPrefs = owner.getSharedPreferences("native-home-return", Activity.MODE_PRIVATE);
        controlPrefs = owner.getSharedPreferences("home-control", Activity.MODE_PRIVATE);
    }

    /**
     * Both preference writes use commit, so a failed write throws IllegalStateException before the
     * component call; MainActivity is enabled only after both flag sets are on disk.
     */
    public static void enableInterception(Activity owner) {
        boolean saved = owner.getSharedPreferences("native-home-return", Activity.MODE_PRIVATE)
                .edit().putBoolean("checkpoint", false).putBoolean("awaiting-enable", false)
                .putBoolean("returned", false).commit();
        if (!saved) {
            throw new IllegalStateException("Не удалось сохранить настройку главного экрана");
        }
        saved = owner.getSharedPreferences("home-control", Activity.MODE_PRIVATE)
                .edit().putBoolean("allow-intercept", true).commit();
        if (!saved) {
            throw new IllegalStateException("Не удалось сохранить настройку кнопки Home");
        }
        owner.getPackageManager().setComponentEnabledSetting(
                new ComponentName(owner, MainActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Used as the query intent in findCandidates; FLAG_ACTIVITY_NEW_TASK also lets the intent be
     * started from a non-activity context.
     */
    public static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public void promptEnable(AppShortcut app) {
        Activity owner = activity;
        // Saved with commit before leaving for Settings, so the target and awaiting-enable flag
        // are stored by the time the user comes back. On a failed save, a message is shown and
        // Settings is not opened.
        boolean saved = returnPrefs.edit()
                .putString("target", app.component.flattenToString())
                .putBoolean("awaiting-enable", true).commit();
        if (!saved) {
            showMessage("Не удалось сохранить шаг возврата");
            return;
        }
        try {
            Toast.makeText(owner, "Нажмите «Включить», затем вернитесь кнопкой «Назад»", Toast.LENGTH_LONG).show();
            owner.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.component.getPackageName(), null)));
        } catch (ActivityNotFoundException e) {
            returnPrefs.edit().putBoolean("awaiting-enable", false).apply();
            showManualEnableDialog(app);
        } catch (SecurityException e) {
            returnPrefs.edit().putBoolean("awaiting-enable", false).apply();
            showManualEnableDialog(app);
        }
    }

    public void showManualEnableDialog(AppShortcut app) {
        String[] labels = {"Закрыть", "Открыть карточку", "Через отладку"};
        // The user's choice among the three labels is handled by IndicatorDialogListener in mode
        // 4, which receives this controller and the app.
        DialogHelper.showList(activity, "Штатный экран отключён",
                "Android не разрешил автоматически включить «" + app.label + "». " +
                        "tvOS HOME остаётся включён. Можно повторить системное подтверждение или " +
                        "использовать встроенное подключение к отладке, если оно уже разрешено на вашем устройстве.",
                labels, -1, new IndicatorDialogListener(this, app, 4));
    }

    /**
     * Runs findCandidates again, so each call makes two fresh package-manager queries.
     */
    public boolean hasEnabledCandidate() {
        for (AppShortcut item : findCandidates()) {
            if (item.enabled) return true;
        }
        return false;
    }

    public void showMessage(String message) {
        Activity owner = activity;
        // No dialog is shown on an activity that is finishing or destroyed, because its window is
        // going away.
        if (owner.isFinishing() || owner.isDestroyed()) return;
        DialogHelper.showAcknowledge(owner, "Штатный экран", message);
    }

    public void runReturnFlow() {
        try {
            ArrayList<AppShortcut> candidates = findCandidates();
            // The enabled check comes first: if any system launcher is already active, it goes
            // straight to disabling the fallback. Note that hasEnabledCandidate rescans instead of
            // reusing candidates.
            if (hasEnabledCandidate()) {
                disableFallbackHome();
                return;
            }
            if (candidates.isEmpty()) {
                showMessage("Android не сообщил о доступном штатном главном экране. tvOS HOME остаётся включён. Откройте настройки приложений устройства и проверьте, не удалён ли штатный лаунчер.");
                return;
            }
            // The stored previous launcher is matched against both the short and the full
            // flattened form of each component, so either format finds it.
            String previous = activity.getSharedPreferences("home-handover", Activity.MODE_PRIVATE).getString("previous", "");
            for (AppShortcut candidate : candidates) {
                if (candidate.component.flattenToShortString().equals(previous) || candidate.component.flattenToString().equals(previous)) {
                    promptEnable(candidate);
                    return;
                }
            }
            // With exactly one candidate there is nothing to ask. With several, the labels stay
            // index-aligned with candidates, and the mode-5 listener gets the whole list.
            if (candidates.size() == 1) {
                promptEnable(candidates.get(0));
                return;
            }
            String[] labels = new String[candidates.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = candidates.get(i).label;
            DialogHelper.showList(activity, "Какой штатный экран включить?", null, labels, -1, new IndicatorDialogListener(this, candidates, 5));
        } catch (RuntimeException e) {
            showMessage("Не удалось проверить штатный экран. tvOS HOME остаётся доступен.");
        }
    }

    public void disableFallbackHome() {
        try {
            ColorUtils.returnToSystemHome(this);
            // If the accessibility service has a live instance, it is asked to turn itself off. A
            // failure there is ignored so the confirmation toast still shows.
            AccessibilityService service = HomeFallbackService.instance;
            if (service != null) {
                try {
                    service.disableSelf();
                } catch (RuntimeException ignored) { }
            }
            Toast.makeText(activity, "tvOS HOME отключён от кнопки Home. Он остаётся в списке приложений.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            String reason = e.getMessage();
            showMessage("Возврат не подтверждён. tvOS HOME сохранён доступным. " +
                    (reason == null ? "Откройте системные настройки главного экрана." : reason));
        }
    }

    public ArrayList<AppShortcut> findCandidates() {
        // The flagless query returns only enabled home activities. The second query adds disabled
        // ones, so membership in this set decides each candidate's enabled value.
        HashSet<ComponentName> enabled = new HashSet<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(homeIntent(), 0)) {
            if (info.activityInfo != null) {
                enabled.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            }
        }
        ArrayList<AppShortcut> result = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(homeIntent(), PackageManager.MATCH_DISABLED_COMPONENTS)) {
            ActivityInfo activity = info.activityInfo;
            if (activity == null || activity.applicationInfo == null) continue;
            Activity owner = this.activity;
            // This app's own activities are excluded, as are non-exported activities, which other
            // apps cannot launch.
            if (owner.getPackageName().equals(activity.packageName) || !activity.exported) continue;
            // Only preinstalled apps, or updated preinstalled apps, count as system launchers.
            int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
            if ((activity.applicationInfo.flags & mask) == 0) continue;
            // Lowercased with Locale.ROOT so the filter does not depend on the device locale. For
            // example, "com.example.tv/com.example.tv.SetupActivity" becomes a key containing
            // "setup" and is skipped.
            String key = (activity.packageName + "/" + activity.name).toLowerCase(Locale.ROOT);
            if (activity.packageName.equals("android") || key.contains("fallbackhome") || key.contains("resolver") || key.contains("setup") || key.contains("wizard") || key.contains("factory") || key.contains("provision")) continue;
            // Skips activities guarded by a permission this app does not hold, since it could not
            // start them.
            if (activity.permission != null && owner.checkSelfPermission(activity.permission) != PackageManager.PERMISSION_GRANTED) continue;

            AppShortcut candidate = new AppShortcut();
            candidate.component = new ComponentName(activity.packageName, activity.name);
            candidate.enabled = enabled.contains(candidate.component);
            CharSequence label = info.loadLabel(packageManager);
            // Falls back to the package name when there is no label.
            candidate.label = label == null ? activity.packageName : label.toString();
            // A linear scan drops repeated components, keeping the first occurrence.
            boolean duplicate = false;
            for (AppShortcut existing : result) {
                if (existing.component.equals(candidate.component)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) result.add(candidate);
        }
        return result;
    }
}
