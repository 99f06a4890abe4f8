/*
 * Opens system settings screens on TV devices through a chain of fallbacks, where each step runs
 * only if the previous one failed to start anything. openTvSettings tries the standard settings
 * actions, then known settings packages, then a scan of launcher entries from system apps, and
 * finally shows a toast. openSettingsPage has its own chains for Bluetooth and Wi-Fi and otherwise
 * falls back to openTvSettings. startIntent and tryLaunch do the actual launching: implicit
 * "android.settings." actions go only to system-app handlers, and explicit components start only
 * if exported, enabled and permitted.
 */
package app.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class SettingsLauncher {
    public final Activity activity;

    public SettingsLauncher(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each startIntent call returns false rather than throwing, which lets the next fallback run.
     */
    public void openTvSettings() {
        if (startIntent(new Intent("android.settings.TV_SETTINGS"))) {
            return;
        }
        if (startIntent(new Intent(Settings.ACTION_SETTINGS))) {
            return;
        }
        String[] names = new String[]{"com.android.tv.settings", "com.google.android.tv.settings",
                "com.android.settings", "com.xiaomi.mitv.settings",
                "com.xiaomi.mitv.tvmanager"};
        for (String name : names) {
            // The leanback launch intent is preferred, and the regular launcher intent is used
            // only when the package has none.
            Intent intent = activity.getPackageManager().getLeanbackLaunchIntentForPackage(name);
            if (intent == null) {
                intent = activity.getPackageManager().getLaunchIntentForPackage(name);
            }
            if (intent == null || intent.getComponent() == null) {
                continue;
            }
            try {
                ActivityInfo info = activity.getPackageManager()
                        .getActivityInfo(intent.getComponent(), 0);
                // Only system or updated-system apps qualify, so a user-installed app using one of
                // these package names is skipped.
                if ((info.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM
                        | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                        && tryLaunch(name, info.name, intent)) {
                    return;
                }
            } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
            }
        }
        // Fall back to any system launcher entry that looks like a settings app
        Set<String> visited = new HashSet<>();
        String[] categories = new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER};
        for (String category : categories) {
            try {
                Intent query = new Intent(Intent.ACTION_MAIN).addCategory(category);
                int processed = 0;
                for (ResolveInfo resolveInfo : activity.getPackageManager()
                        .queryIntentActivities(query, 0)) {
                    // Caps the scan at 512 entries per category, bounding the work on devices with
                    // very many launchable apps.
                    if (++processed > 512) {
                        break;
                    }
                    if (resolveInfo.activityInfo == null || resolveInfo.activityInfo.applicationInfo == null
                            || !visited.add(resolveInfo.activityInfo.packageName)
                            || (resolveInfo.activityInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM
                            | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
                        continue;
                    }
                    String name = resolveInfo.activityInfo.packageName.toLowerCase(Locale.ROOT);
                    // Package names are matched in lower case; for example
                    // "com.vendor.factorysettings" contains "settings" but is rejected for
                    // "factory".
                    if (name.contains("settings") && !name.contains("factory")
                            && !name.contains("engineering") && !name.contains("debug")) {
                        Intent intent = activity.getPackageManager().getLeanbackLaunchIntentForPackage(
                                resolveInfo.activityInfo.packageName);
                        if (intent == null) {
                            intent = activity.getPackageManager()
                                    .getLaunchIntentForPackage(resolveInfo.activityInfo.packageName);
                        }
                        if (intent == null || intent.getComponent() == null) {
                            continue;
                        }
                        if (tryLaunch(resolveInfo.activityInfo.packageName,
                                intent.getComponent().getClassName(), intent)) {
                            return;
                        }
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        // Reached only when every step above failed to start an activity.
        Toast.makeText(activity, "Откройте настройки кнопкой на пульте", Toast.LENGTH_LONG).show();
    }

    public void openSettingsPage(String action) {
        // Bluetooth has its own chain and always returns from this block, so it never reaches the
        // generic handling below.
        if (Settings.ACTION_BLUETOOTH_SETTINGS.equals(action)) {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            ResolveInfo info = activity.getPackageManager()
                    .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null && info.activityInfo != null) {
                // Skip handlers that only open a pairing or device picker screen
                String componentName = info.activityInfo.name.toLowerCase(Locale.ROOT);
                if (!componentName.contains("addaccessory") && !componentName.contains("pairing")
                        && !componentName.contains("devicepicker") && startIntent(intent)) {
                    return;
                }
            }
            String[] providers = new String[]{
                    "com.android.tv.settings.accessories.sliceprovider",
                    "com.google.android.tv.btservices.settings.sliceprovider"
            };
            // Each provider must be exported, enabled, in an enabled app and system-installed
            // before any slice screen is tried for it.
            for (String provider : providers) {
                ProviderInfo providerInfo = activity.getPackageManager()
                        .resolveContentProvider(provider, 0);
                if (providerInfo == null || !providerInfo.exported || !providerInfo.enabled
                        || providerInfo.applicationInfo == null
                        || !providerInfo.applicationInfo.enabled
                        || (providerInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM
                        | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
                    continue;
                }
                String[] packages = new String[]{
                        "com.android.tv.settings", "com.google.android.tv.settings"
                };
                for (String packageName : packages) {
                    // A new intent is built for each package because tryLaunch overwrites the
                    // intent's component.
                    Intent sliceIntent = new Intent("android.settings.SLICE_SETTINGS")
                            .putExtra("slice_uri", "content://" + provider + "/general");
                    if (tryLaunch(packageName, "com.android.tv.settings.slice.SliceActivity",
                            sliceIntent)) {
                        return;
                    }
                }
            }
            // The last Bluetooth fallback targets the classic settings activity; if that also
            // fails, the user gets a hint and the general settings.
            if (!tryLaunch("com.android.settings",
                    "com.android.settings.Settings$BluetoothSettingsActivity", new Intent())) {
                Toast.makeText(activity,
                        "Откройте Bluetooth в общих настройках устройства",
                        Toast.LENGTH_LONG).show();
                openTvSettings();
            }
            return;
        }
        if (startIntent(new Intent(action))) {
            return;
        }
        boolean wifi = Settings.ACTION_WIFI_SETTINGS.equals(action);
        // Wi-Fi falls back to the wireless settings action before trying named activities.
        if (wifi && startIntent(new Intent(Settings.ACTION_WIRELESS_SETTINGS))) {
            return;
        }
        if (wifi) {
            String[] packages = new String[]{"com.android.tv.settings", "com.google.android.tv.settings"};
            for (String packageName : packages) {
                if (tryLaunch(packageName,
                        "com.android.tv.settings.connectivity.NetworkActivity", new Intent())) {
                    return;
                }
            }
            // The dialog's button runs TaskRunner with this launcher and code 3.
            DialogHelper.showMessage(activity, "Настройки сети",
                    "На этой модели отдельное окно Wi-Fi не открылось. В настройках устройства выберите «Сеть и Интернет».",
                    "Настройки устройства", new TaskRunner(this, 3));
        } else {
            openTvSettings();
        }
    }

    // Starts the given component only if it is exported, enabled and allowed for this app
    public boolean tryLaunch(String packageName, String className, Intent intent) {
        // Note that the passed intent is changed in place: its component is replaced before the
        // checks run.
        Context appContext = activity;
        intent.setComponent(new ComponentName(packageName, className));
        try {
            ActivityInfo info = appContext.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            // An activity guarded by a permission is started only if this app already holds that
            // permission.
            if (!info.exported || !info.enabled || !info.applicationInfo.enabled
                    || (info.permission != null && appContext.checkSelfPermission(
                    info.permission) != PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
            return false;
        }
        return startIntent(intent);
    }

    // Implicit settings actions are routed only to system handlers
    public boolean startIntent(Intent intent) {
        ComponentName targetComponent = intent.getComponent();
        // Explicit intents and actions outside "android.settings." skip the filtering and are
        // started directly below.
        if (targetComponent == null && intent.getAction() != null
                && intent.getAction().startsWith("android.settings.")) {
            try {
                for (ResolveInfo target : activity.getPackageManager().queryIntentActivities(
                        intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    // Each system handler is tried in query order on a copy of the intent, so the
                    // caller's intent stays implicit; the first launch that succeeds ends the
                    // loop.
                    if (target.activityInfo != null && target.activityInfo.applicationInfo != null
                            && (target.activityInfo.applicationInfo.flags
                            & (ApplicationInfo.FLAG_SYSTEM
                            | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                            && tryLaunch(target.activityInfo.packageName,
                            target.activityInfo.name, new Intent(intent))) {
                        return true;
                    }
                }
            } catch (RuntimeException ignored) {
            }
            // If no system handler could be started, the result is false and startActivity is
            // never called on the implicit intent.
            return false;
        }
        try {
            // Reached either from explicit intents, including those set by tryLaunch, or from
            // actions outside the settings namespace.
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }
}
