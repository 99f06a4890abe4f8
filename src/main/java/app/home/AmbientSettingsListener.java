/*
 * Routes list-dialog selections from two settings menus to the AmbientController: mode 0 handles
 * the ambient-screen menu, and any other mode handles a dimming and display menu. Choices are
 * written to SharedPreferences with commit(). Controller state and UI are updated only after that
 * write succeeds; otherwise a message is shown and nothing else changes. onToggle reacts only to a
 * false value, explaining that a local connection must be allowed on the TV. The listener keeps no
 * state beyond the controller and the mode.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.TreeSet;

public final class AmbientSettingsListener implements IndexCallback, StateListener {
    public final int mode;
    public final AmbientController host;

    public AmbientSettingsListener(AmbientController host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void onIndexSelected(int index) {
        AmbientController ambientController = host;
        switch (mode) {
            case 0: {
                // Index 0 launches the ambient screen at once without changing any saved setting.
                if (index == 0) {
                    ambientController.launchAmbient();
                    return;
                }
                Activity activity = ambientController.activity;
                SharedPreferences prefs = ambientController.prefs;
                // Indexes 1 and 2 choose a built-in source: 1 stores "wallpaper" and 2 stores
                // "landscapes" under "ambient-mode".
                if (index == 1 || index == 2) {
                    if (prefs.edit().putString("ambient-mode", index == 1 ? "wallpaper" : "landscapes").commit()) {
                        // A built-in source replaces any user-picked document URI. The key is
                        // removed first, and the persisted read grant is released only when that
                        // removal committed. A SecurityException or IllegalArgumentException from
                        // the release is ignored.
                        String savedUri = prefs.getString("ambient-uri", "");
                        if (!savedUri.isEmpty() && prefs.edit().remove("ambient-uri").commit()) {
                            try {
                                activity.getContentResolver().releasePersistableUriPermission(Uri.parse(savedUri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } catch (SecurityException | IllegalArgumentException ignored) {
                            }
                        }
                        // Clears the saved "ambient" media item, then refreshes the picker if one
                        // is attached and the status, before launching the ambient screen with the
                        // new source.
                        new MediaLibrary(activity.getApplicationContext()).saveItem("ambient", null);
                        if (ambientController.picker != null) {
                            ambientController.picker.refresh("ambient");
                        }
                        ambientController.refreshStatus();
                        ambientController.launchAmbient();
                        return;
                    }
                    // Reached only when the "ambient-mode" write failed, so the saved URI and
                    // media item are left as they were.
                    ambientController.showMessage("Заставка", "Не удалось сохранить выбор");
                    return;
                }
                // Index 3: without premium, the picker's onReady callback runs instead of applying
                // a wallpaper; with no picker attached, nothing happens.
                if (index == 3) {
                    if (ambientController.picker != null) {
                        if (!ambientController.picker.state.premium) {
                            ambientController.picker.onReady.run();
                            return;
                        } else {
                            ambientController.picker.applyWallpaper("ambient");
                            return;
                        }
                    }
                    return;
                }
                if (index == 4) {
                    // values and labels are parallel arrays of idle minutes, where 0 means never.
                    // "ambient-idle" defaults to 5, so with nothing saved currentIndex becomes 2.
                    // A stored value that is not in the list leaves currentIndex at -1, and -1 is
                    // passed on as the current selection.
                    int[] values = {0, 1, 5, 10, 15, 30};
                    String[] labels = {"Не включать автоматически", "Через 1 минуту", "Через 5 минут", "Через 10 минут", "Через 15 минут", "Через 30 минут"};
                    int currentIndex = -1;
                    int currentIdle = prefs.getInt("ambient-idle", 5);
                    for (int i = 0; i < values.length; i++) {
                        if (values[i] == currentIdle) {
                            currentIndex = i;
                            break;
                        }
                    }
                    IndicatorDialogListener handler = new IndicatorDialogListener(ambientController, values, 6);
                    DialogHelper.showList(
                            activity,
                            "Когда включать заставку",
                            "Таймер действует на главном экране tvOS HOME. Для остальных приложений выберите системную заставку Android.",
                            labels,
                            currentIndex,
                            handler
                    );
                    return;
                }
                // Any other index, including negatives, lists system screensavers: services that
                // answer the DreamService action, are enabled themselves and in an enabled app,
                // and require BIND_DREAM_SERVICE.
                SettingsLauncher launcher = new SettingsLauncher(activity);
                PackageManager packageManager = activity.getPackageManager();
                // The case-insensitive TreeSet sorts the labels and keeps one entry for labels
                // that differ only in case.
                TreeSet<String> labels = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                // A RuntimeException during the query keeps the labels collected so far, and the
                // dialog is still shown.
                try {
                    for (ResolveInfo resolveInfo : packageManager.queryIntentServices(new Intent("android.service.dreams.DreamService"), 0)) {
                        ServiceInfo service = resolveInfo.serviceInfo;
                        if (service != null && service.enabled && service.applicationInfo.enabled && "android.permission.BIND_DREAM_SERVICE".equals(service.permission)) {
                            labels.add(ColorUtils.sanitizeTitle(String.valueOf(resolveInfo.loadLabel(packageManager))));
                        }
                    }
                } catch (RuntimeException ignored) {
                }
                // An empty set yields the "none reported" text; otherwise the sorted names are
                // joined with ", " and followed by a period.
                String dreamsText = labels.isEmpty() ? "Android не сообщил об установленных системных заставках." : "Установлены: " + String.join(", ", labels) + ".";
                String message = dreamsText +
                        "\n\nНа следующем экране выберите нужную заставку (например, установленный Aerial Dream) и время запуска. Возврат из настроек сам по себе не подтверждает выбор. tvOS HOME не меняет системную заставку без вашего действия." +
                        "\n\nТаймер собственной заставки tvOS HOME настраивается отдельно. Если хотите использовать только системную заставку, выключите таймер tvOS HOME в предыдущем меню.";
                DreamSettingsOpener opener = new DreamSettingsOpener(launcher, 0);
                DialogHelper.showInstructions(
                        launcher.activity,
                        "Системная заставка Android",
                        message,
                        "Открыть настройки Android",
                        opener,
                        null
                );
                return;
            }
            // The default mode is the second menu: index 0 toggles "night", index 1 opens Android
            // display settings, and other indexes do nothing.
            default: {
                Activity activity = ambientController.activity;
                if (index == 0) {
                    SettingsState settings = ambientController.settings;
                    boolean value = !settings.night;
                    // The flag goes to the activity's private preferences first; the in-memory
                    // field flips and onDone runs only after the commit succeeds, so memory and
                    // storage stay in step.
                    if (activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("night", value).commit()) {
                        settings.night = value;
                        ambientController.onDone.run();
                        ambientController.showToast(value ? "Затемнение главного экрана включено" : "Затемнение главного экрана выключено");
                        return;
                    }
                    ambientController.showMessage("Затемнение", "Не удалось сохранить настройку");
                    return;
                }
                if (index == 1) {
                    new SettingsLauncher(activity).openSettingsPage(Settings.ACTION_DISPLAY_SETTINGS);
                    return;
                }
                return;
            }
        }
    }

    @Override
    public void onToggle(boolean value, int option) {
        AmbientController ambientController = host;
        // The option argument is unused, and a true value does nothing.
        if (!value) {
            ambientController.showMessage("Режим ожидания", "Для этой команды разрешите локальное подключение tvOS HOME на самом ТВ. Используется уже встроенная отладка; доступ к другим устройствам не нужен.");
        }
    }
}
