/*
 * Opens the system screen-saver settings when mode is 0, launching only an enabled, exported
 * activity from a system or updated system app. Otherwise a dialog offers a mode-1 opener that
 * shows the general device settings.
 */
package app.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public final class DreamSettingsOpener implements Runnable {
    /**
     * 0 selects the dream-settings attempt; any other value opens the general settings page.
     */
    public final int mode;
    public final SettingsLauncher host;

    public DreamSettingsOpener(SettingsLauncher host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    /**
     * Setting the resolved package and class on the intent pins the launch to the checked
     * activity. A failed check and a launch that throws ActivityNotFoundException or
     * SecurityException both reach the dialog.
     */
    @Override
    public final void run() { if (mode == 0) { SettingsLauncher self = host; Intent intent = new Intent("android.settings.DREAM_SETTINGS"); Activity activity = self.activity; ResolveInfo resolved = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY); ActivityInfo info = resolved != null ? resolved.activityInfo : null; if (info != null && info.enabled && info.exported && (info.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) try { activity.startActivity(intent.setComponent(new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name))); return; } catch (ActivityNotFoundException | SecurityException ignored) { }
            // The dialog button runs a new mode-1 opener on the same launcher, which opens
            // android.settings.SETTINGS.
            DialogHelper.showMessage(activity, "Настройки заставки недоступны", "Прошивка не предоставила отдельный системный экран заставок. Можно попробовать найти его в общих настройках ТВ. tvOS HOME не сообщает, что выбор применён, пока его не подтвердил сам Android.", "Общие настройки ТВ", new DreamSettingsOpener(self, 1));
        } else { new SettingsLauncher(host.activity).openSettingsPage("android.settings.SETTINGS"); } }
}
