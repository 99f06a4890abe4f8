/*
 * Routes the callbacks of many unrelated dialogs through one listener class, using the integer
 * kind to decide how to cast and use target and arg. onIndexSelected handles list picks: kind 0 is
 * handled inline, kinds 2 to 8 go to static helpers, and any other value goes to the
 * weather-location handler. The two onResult overloads serve different flows: one copies clock
 * settings into the active profile's params, the other handles a weather fetch result. The
 * instance holds only its three final fields; every change is made to state owned by the target
 * object.
 */
package app.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * One instance serves exactly one dialog, so the caller must pair kind with a matching target and
 * arg type, or the casts inside fail with ClassCastException.
 */
public final class IndicatorDialogListener implements IndexCallback, ResultCallback, ResultCallback2 {
    // Selects which dialog or callback this instance handles.
    public final int kind;

    /**
     * Owner of the dialog; its runtime type depends on kind, for example SettingsHost for kind 0
     * and WeatherController for the default case.
     */
    public final Object target;
    /**
     * Per-kind payload, such as a profile name String, an int[] of values, a list of intents or
     * shortcuts, or a widgets string for onResult.
     */
    public final Object arg;

    public IndicatorDialogListener(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void onIndexSelected(int which) {
        switch (kind) {
            case 0: {
            final SettingsHost outer = (SettingsHost) target;
            // The host may no longer be active by the time the user picks an item, so nothing is
            // done in that case.
            if (!outer.isActive()) return;
            // Reloads the stored config and drops the pick if the active profile is no longer the
            // namespace captured when the dialog was built, so a stale dialog cannot change
            // another profile's settings.
            outer.profileStore.load();
            String active = ((HomeConfig) outer.profileStore.data).activeProfile;
            final String namespace = (String) arg;
            if (!namespace.equals(active)) return;
            final Activity activity = outer.activity;
            // Item 0 toggles close-on-Home: if it is already enabled with an approved selection it
            // is switched off and the dialog is reopened; with no approved packages the picker
            // opens first; otherwise a confirmation runs MultiActionRunnable action 1.
            if (which == 0) {
                if (outer.isExtraEnabled("extraAppClose") && outer.isApprovedSelection()) {
                    outer.saveSetting("extraAppClose", "false");
                    outer.showCloseDialog();
                } else if (outer.getApprovedPackages().isEmpty()) {
                    outer.showAppPicker();
                } else {
                    DialogHelper.showMessage(activity, "Включить закрытие по Home?", "Выбранные приложения будут принудительно останавливаться после возвращения кнопкой Home. Сначала подтвердите подключение в обычном запросе Android. tvOS HOME не включает отладку и не принимает разрешение за вас.", "Включить", new MultiActionRunnable(outer, namespace, 1));
                }
                return;
            }
            if (which == 1) {
                outer.showAppPicker();
                return;
            }
            // The activity state is checked again before opening a second dialog on top of this
            // one.
            if (which == 2) {
                if (!outer.isActive()) return;
                String[] items = new String[]{"Проверить подключение", "Открыть настройки разработчика"};
                DialogHelper.showList(activity, "Подключение на этом ТВ", "tvOS HOME подключается только к этому телевизору. Включите отладку в настройках разработчика, а запрос разрешения подтвердите пультом. Приложение не включает отладку само. После работы её можно выключить.", items, -1, new DispatchListener(outer, 0));
                return;
            }
            // Items from 3 on list the approved packages that still pass isCandidatePackage, so
            // the user can stop one of them.
            if (outer.isExtraEnabled("extraAppClose") && outer.isApprovedSelection()) {
                ArrayList<String> packages = new ArrayList<String>();
                for (String packageName : outer.getApprovedPackages()) {
                    if (outer.isCandidatePackage(packageName)) packages.add(packageName);
                }
                if (packages.isEmpty()) {
                    outer.showToast("Нет доступных выбранных приложений");
                    return;
                }
                // The active profile is read again here and handed to ItemActionListener, so the
                // later stop action can compare against it.
                outer.profileStore.load();
                final String current = ((HomeConfig) outer.profileStore.data).activeProfile;
                String[] labels = new String[packages.size()];
                for (int index = 0; index < labels.length; index++) {
                    // If a package cannot be resolved, for example because it was uninstalled, its
                    // raw package name is used as the label, so labels always line up index by
                    // index with packages.
                    try {
                        labels[index] = activity.getPackageManager().getApplicationLabel(activity.getPackageManager().getApplicationInfo(packages.get(index), 0)).toString();
                    } catch (Exception ignored) {
                        labels[index] = packages.get(index);
                    }
                }
                final ArrayList<String> selected = packages;
                DialogHelper.showList(activity, "Остановить приложение", null, labels, -1, new ItemActionListener(outer, selected, labels, current));
                return;
            }
            outer.showToast("Сначала выберите приложения и включите эту возможность");
                return;
            }
            case 2: {
                    selectClockLayout(arg, which, (LayoutManager) target);
                    return;
                }
            case 3: {
                    launchSystemChannel((List<Intent>) arg, which, (TvLauncher) target);
                    return;
                }
            case 4: {
                    returnToSpecifiedApp((HomeReturnController) target, (AppShortcut) arg, which);
                    return;
                }
            case 5: {
                    chooseLauncherForSwitching((HomeReturnController) target, which, (List<AppShortcut>) arg);
                    return;
                }
            case 6: {
                    // arg holds the values that match the list rows, so which indexes straight
                    // into it; the timer is rescheduled so the new idle delay takes effect at
                    // once.
                    int[] values = (int[]) arg;
                    AmbientController controller = (AmbientController) target;
                    controller.prefs.edit().putInt("ambient-idle", values[which]).apply();
                    controller.scheduleIdle();
                    return;
                }
            case 7: {
                    // Row index maps to hours, for example which = 2 stores "6" under
                    // extraWallHours; the value is saved only if the dialog's profile is still
                    // active.
                    int[] values = new int[]{1, 3, 6, 12, 24};
                    BenchmarkHost host = (BenchmarkHost) target;
                    if (!host.isUsable()) return;
                    host.profiles.load();
                    String scheduledNamespace = ((HomeConfig) host.profiles.data).activeProfile;
                    if (((String) arg).equals(scheduledNamespace)) {
                        host.saveSetting("extraWallHours", Integer.toString(values[which]));
                        host.showWallpaperMenu();
                    }
                    return;
                }
            case 8: {
                    selectVpnClient(arg, which, (SystemPackages) target);
                    return;
                }
            default: {
                    selectLocation((WeatherController) target, which, (List<JSONObject>) arg);
                    return;
                }
        }
    }

    /**
     * A package with no launch intent clears the stored choice instead of saving it; commit() is
     * synchronous and returns false on a failed write, which is reported to the user.
     */
    static void selectVpnClient(Object clientList, int index, SystemPackages chooser) {
        String selected = ((ArrayList<String>) clientList).get(index);
        if (chooser.buildLaunchIntent(selected) == null) {
            chooser.clearSelectedVpn();
        } else if (!chooser.prefs.edit().putString("vpnPackage", selected).commit()) {
            chooser.showToast("Не удалось сохранить VPN-приложение. Повторите выбор.");
        } else {
            chooser.showToast("VPN-приложение выбрано. Нажмите VPN для управления; удерживайте OK для смены.");
        }
    }

    /**
     * Rows 0 and 2 save the layout with different completion callbacks and then reopen the
     * indicator dialog; any other row goes on to the Wi-Fi placement list.
     */
    static void selectClockLayout(Object choices, int index, LayoutManager manager) {
        String profileName = (String) choices;
        if (!manager.canShowDialog()) return;
        if (index == 0) {
            manager.saveLayout(profileName, new DispatchListener(manager, 5));
            manager.showIndicatorDialog();
            return;
        }
        if (index == 2) {
            manager.saveLayout(profileName, new ShellProbe(2));
            manager.showIndicatorDialog();
            return;
        }
        placeIndicator(profileName, false, manager);
    }

    /**
     * The vpn flag picks both the title and which stored position is preselected, so the current
     * placement appears checked in the list.
     */
    private static void placeIndicator(String profileName, boolean vpn, LayoutManager manager) {
        if (!manager.canShowDialog()) return;
        String title = vpn ? "Расположение VPN" : "Расположение Wi-Fi";
        String[] options = new String[]{"Слева сверху", "По центру сверху", "Справа под кнопками", "Слева над панелью приложений", "По центру над панелью приложений", "Справа над панелью приложений"};
        int current = vpn ? manager.profile.vpnPosition : manager.profile.wifiPosition;
        ClickHandler listener = new ClickHandler(manager, profileName, vpn, 1);
        DialogHelper.showList(manager.activity, title, "Выберите положение общей кнопки сети на главном экране.", options, current, listener);
    }

    /**
     * started stays false when the intent has no handler or is refused, and in that case a long
     * toast points to other ways of reaching the TV input.
     */
    static void launchSystemChannel(Object targets, int index, TvLauncher launcher) {
        Activity activity = launcher.activity;
        List<Intent> intents = (List<Intent>)targets;
        Intent selected = intents.get(index);
        boolean started = false;

        try {
            activity.startActivity(selected);
            started = true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }

        if (!started) {
            Toast.makeText(activity, "Системный режим ТВ не найден. Откройте ТВ-приложение через «Все приложения» или используйте кнопку TV/Source на пульте.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Row 1 prompts to enable the shortcut directly, row 2 asks for confirmation first with
     * MultiActionRunnable action 9, and any other row does nothing.
     */
    static void returnToSpecifiedApp(HomeReturnController controller, AppShortcut shortcut, int index) {
        if (index == 1) controller.promptEnable(shortcut);
        if (index == 2) {
            MultiActionRunnable callback = new MultiActionRunnable(controller, shortcut, 9);
            DialogHelper.showMessage(controller.activity, "Включить штатный экран", "На устройстве должна быть включена отладка по сети и разрешено подключение tvOS HOME. Будет включён только выбранный штатный главный экран. После возврата отладку можно выключить.", "Вернуть экран", callback);
        }
    }

    static void chooseLauncherForSwitching(HomeReturnController controller, int index, List<AppShortcut> targets) {
        controller.promptEnable(targets.get(index));
    }

    /**
     * Stores the chosen city as its JSON text, enables weather and removes cached data so the
     * previous city's forecast is not shown; then it clears the note, reloads state and forces a
     * refresh.
     */
    static void selectLocation(WeatherController controller, int index, List<JSONObject> targets) {
        if (!controller.canShowDialog()) return;
        controller.prefs.edit().putString("weather-city", targets.get(index).toString()).putBoolean("weather-enabled", true).remove("weather-data").apply();
        controller.statusNote = "";
        controller.loadState(false);
        controller.refreshWeather(true);
    }

    @Override
    public void onResult(HomeConfig config) {
        LayoutController controller = (LayoutController) target;
        Map settings = config.findProfile(config.activeProfile).params;
        SettingsState profile = controller.settings;
        settings.put("clockFont", Integer.toString(profile.clockFont));
        settings.put("clockWeight", Integer.toString(profile.clockWeight));
        settings.put("clockSize", Integer.toString(profile.clockSize));
        settings.put("clockColor", Integer.toString(profile.clockColor));
        settings.put("clockPosition", Integer.toString(profile.clockPosition));
        settings.put("clockLayout", Integer.toString(profile.clockLayout));
        settings.put("clockDepth", Integer.toString(profile.clockDepth));
        settings.put("clockVisible", Boolean.toString(profile.clockVisible));
        settings.put("clockOffsetX", Integer.toString(profile.clockOffsetX));
        settings.put("clockOffsetY", Integer.toString(profile.clockOffsetY));
        settings.put("weatherPlacement", Integer.toString(profile.weatherPlacement));
        settings.put("widgets", (String) arg);
    }

    @Override
    public void onResult(JSONObject response, String error) {
        WeatherController outer = (WeatherController) target;
        outer.refreshing = false;
        if (outer.paused) return;
        JSONObject savedCity = outer.loadCity();
        // Ignore responses for a city that is no longer the saved one.
        if (outer.isWeatherNeeded() && savedCity != null && savedCity.toString().equals((String) arg)) {
            // parseWeather acts as validation here: if it throws, the response is not cached and a
            // partial-data note is shown instead.
            if (error == null) {
                try {
                    WeatherController.parseWeather(response, savedCity, false);
                    outer.prefs.edit().putString("weather-data", response.toString()).apply();
                    outer.statusNote = "";
                } catch (Exception ignored) {
                    outer.statusNote = "Сервис вернул неполные данные";
                }
            } else {
                outer.statusNote = error;
            }
            // A non-empty note, whether from a parse error or a service error, makes loadState
            // show it.
            outer.loadState(!outer.statusNote.isEmpty());
        }
        // A refresh requested while this one was in flight runs now, after paused has been
        // checked, and the flag is reset first so it runs only once.
        if (outer.refreshQueued) {
            outer.refreshQueued = false;
            outer.refreshWeather(true);
        }
    }

}
