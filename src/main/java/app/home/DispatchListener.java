/*
 * Routes three callback interfaces through one object whose behaviour depends on kind, and casts
 * target to whatever type that kind expects. readStatus ignores kind: it treats target as a
 * BooleanSupplier and sends a key event through the shell only while that supplier still holds.
 * onResult either toggles a status-layout flag in the active profile (kind 5) or inserts or
 * replaces a schedule entry (any other kind). onIndexSelected turns a menu choice into an action
 * for a debug host, a list of runnables, home-screen handover, help, component install or cleanup.
 * A kind paired with the wrong target type fails with ClassCastException only when the callback
 * runs.
 */
package app.home;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class DispatchListener implements IndexCallback, StatusReader, ResultCallback {
    /**
     * Its runtime type must match kind, because every branch casts it without checking.
     */
    public final Object target;
    /**
     * Selects the branch in onResult and onIndexSelected; readStatus does not read it.
     */
    public final int kind;

    public DispatchListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public int readStatus(AdbShellClient client) throws IOException, InterruptedException {
        // Checked before the device is touched; once the supplier reports false the request fails
        // with IOException and no key event is sent.
        if (!((BooleanSupplier) target).getAsBoolean()) {
            throw new IOException("Sleep request superseded");
        }
        client.runShell("input keyevent 223");
        return 1;
    }

    @Override
    public void onResult(HomeConfig config) {
        switch (kind) {
            // Although written first, this branch runs for every kind except 5 and inserts or
            // replaces a schedule entry, matching entries by name.
            default -> {
                ScheduleEntry entry = (ScheduleEntry) target;
                config.findProfile(entry.title);
                ArrayList<ScheduleEntry> schedules = config.schedules;
                ScheduleEntry replaced = null;
                // There is no break, so if several stored entries share the name, the last one is
                // the one replaced.
                for (ScheduleEntry item : schedules) {
                    if (item.name.equals(entry.name)) {
                        replaced = item;
                    }
                }
                // The cap of 16 applies only to new names: with 16 stored, an entry whose name is
                // already present still replaces its match, while a new name throws.
                if (replaced == null && schedules.size() >= 16) {
                    throw new IllegalArgumentException("Можно создать до 16 расписаний");
                }
                // Two enabled schedules clash when they have the same minuteOfDay and share at
                // least one day bit, e.g. masks 0b0011 and 0b0110 overlap on bit 1. The entry
                // being replaced is skipped by name, and a disabled entry never clashes.
                for (ScheduleEntry other : schedules) {
                    if (!other.name.equals(entry.name) && other.enabled && entry.enabled
                            && other.minuteOfDay == entry.minuteOfDay
                            && (other.daysMask & entry.daysMask) != 0) {
                        throw new IllegalArgumentException("На это время уже есть расписание. Измените время или дни.");
                    }
                }
                // Both checks throw before the list changes, so a rejected entry leaves the
                // schedules untouched; a replacement keeps the old entry's position.
                if (replaced != null) {
                    schedules.set(schedules.indexOf(replaced), entry);
                } else {
                    schedules.add(entry);
                }
            }
            case 5 -> {
                LayoutManager lm = (LayoutManager) target;
                ParamSet profile = config.findProfile(config.activeProfile);
                // Writes the inverse of the layout manager's current statusLayout into the active
                // profile as "true" or "false", which toggles the setting.
                profile.params.put("extraStatusLayout", Boolean.toString(!lm.profile.statusLayout));
            }
        }
    }

    @Override
    public void onIndexSelected(int index) {
        switch (kind) {
            case 0 -> {
                SettingsHost debug = (SettingsHost) target;
                // Choices arriving after the host has stopped being active are dropped.
                if (!debug.isActive()) {
                    return;
                }
                // Index 0 starts a debug request; every other index opens the system developer
                // settings.
                if (index == 0) {
                    debug.startDebugRequest(false);
                } else {
                    new SettingsLauncher(debug.activity).openSettingsPage(
                        Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS
                    );
                }
            }
            // The index selects the runnable directly; an index outside the list throws
            // IndexOutOfBoundsException.
            case 3 -> ((List<Runnable>) target).get(index).run();
            case 4 -> {
                HomeHandover handover = (HomeHandover) target;
                Activity activity = handover.activity;
                if (index == 0) {
                    // Nothing is opened unless tryApply returns true.
                    if (handover.tryApply()) {
                        // On API 29 and later the home role is tried first: if it is already held
                        // the status is shown, otherwise the role is requested. The method returns
                        // only on those paths; a missing role manager, an unavailable role or a
                        // RuntimeException falls through to the home settings screen.
                        if (Build.VERSION.SDK_INT >= 29) {
                            try {
                                RoleManager roleManager = activity.getSystemService(RoleManager.class);
                                if (roleManager != null && HomeRoleHelper.isHomeRoleAvailable(roleManager)) {
                                    if (HomeRoleHelper.isHomeRoleHeld(roleManager)) {
                                        handover.showMessage(handover.buildStatus());
                                    } else {
                                        activity.startActivityForResult(HomeRoleHelper.createHomeRoleIntent(roleManager), 1640);
                                    }
                                    return;
                                }
                            } catch (RuntimeException exception) {
                                // переходим к системным настройкам главного экрана
                            }
                        }
                        try {
                            // If no activity handles the home settings intent, the
                            // RuntimeException it throws is caught and an explanation is shown in
                            // place of the settings screen.
                            activity.startActivityForResult(new Intent(Settings.ACTION_HOME_SETTINGS), 1640);
                        } catch (RuntimeException exception) {
                            handover.showMessage("Эта прошивка не открывает системный выбор главного экрана. "
                                + "В разделе Home можно включить нашу службу через спецвозможности "
                                + "или использовать встроенную отладку.");
                        }
                    }
                } else if (index == 1) {
                    // Index 1 explains the accessibility-service route; confirming runs HomeTask
                    // with kind 3.
                    DialogHelper.showMessage(activity, "Home через спецвозможности",
                        "Включите службу «tvOS HOME: кнопка Home». Она будет возвращать tvOS HOME при открытии штатного главного экрана, который Android сообщает на вашем ТВ. Служба получает только название приложения и экрана, не читает содержимое и не перехватывает ввод. На некоторых прошивках возврат может ограничиваться системой. После включения проверьте Home из другого приложения.",
                        "Открыть настройки", new HomeTask(handover, 3));
                } else if (index == 2) {
                    handover.showMessage(handover.buildStatus());
                } else if (index == 3) {
                    // Index 3 asks for confirmation before the debug-based setup, which runs as
                    // HomeTask kind 4.
                    DialogHelper.showMessage(activity, "Настройка Home через отладку",
                        "Потребуется разрешённая отладка на самом ТВ. Прежний экран сохранится: "
                            + "при необходимости будет обратимо отключён только известный главный экран Google. "
                            + "Неизвестные штатные приложения не отключаются.",
                        "Настроить", new HomeTask(handover, 4));
                } else if (index == 4) {
                    // Index 4 shows troubleshooting instructions whose button runs HomeTask kind
                    // 0.
                    DialogHelper.showInstructions(activity, "Не включается служба Home",
                        "Если Android пишет, что настройка ограничена, откройте сведения о tvOS HOME. "
                            + "Если есть пункт «Разрешить доступ к настройкам» или «Разрешить ограниченные настройки» "
                            + "в меню «Ещё», подтвердите его только для tvOS HOME. Затем вернитесь в специальные "
                            + "возможности и включите «tvOS HOME: кнопка Home».\n\n"
                            + "Названия пунктов зависят от прошивки. Если такого пункта нет, вернитесь сюда и "
                            + "откройте «Проверить настройку Home»; можно попробовать системный выбор главного "
                            + "экрана или настройку через отладку.\n\n"
                            + "Если служба включается, но Home не возвращает в tvOS HOME, это другой случай: "
                            + "для проверки нужны модель ТВ, версия Android и состояние из «Проверить настройку Home».",
                        "Сведения о tvOS HOME", new HomeTask(handover, 0), null);
                } else if (index == 5) {
                    // Index 5 runs the return flow with a new controller built for the same
                    // activity.
                    new HomeReturnController(activity).runReturnFlow();
                }
            }
            case 6 -> {
                // Only the holder's activity is used here, to build a new HomeHandover for the
                // help and status choices; other indices do nothing.
                com.google.zxing.qrcode.encoder.ProfileStore holder = (com.google.zxing.qrcode.encoder.ProfileStore) target;
                HomeHandover handover = new HomeHandover((Activity) holder.activity);
                if (index == 0) {
                    handover.showHelpDialog();
                } else if (index == 1) {
                    handover.showMessage(handover.buildStatus());
                }
            }
            case 8 -> {
                DepthComponentInstaller controller = (DepthComponentInstaller) target;
                if (index == 0) {
                    // Index 0 offers installation; any other index asks for confirmation before
                    // SetupRunnable kind 4 removes the downloaded files.
                    controller.offerInstall();
                } else {
                    SetupRunnable runnable = new SetupRunnable(controller, 4);
                    DialogHelper.showMessage(controller.activity, "Удалить файлы установки?",
                        "Это удалит только загрузку компонента. Установленная обработка фото, обои и настройки сохранятся.",
                        "Удалить", runnable);
                }
            }
            // Reached by every kind without a case of its own, such as 1, 2 and 7, so target must
            // be a CleanupController for those kinds.
            default -> {
                CleanupController controller = (CleanupController) target;
                // The static running flag is claimed with compareAndSet, so an audit or scan is
                // not started while another one holds it. It is not reset in this method.
                if (index == 1
                        && CleanupController.running.compareAndSet(false, true)) {
                    new Thread(new PackageStateTask(controller, 0),
                        "home-cleanup-audit").start();
                }
                // Index 2 starts a scan on its own thread; index 0 and other indices start
                // nothing.
                if (index == 2
                        && CleanupController.running.compareAndSet(false, true)) {
                    new Thread(new PackageStateTask(controller, 1),
                        "home-cleanup-scan").start();
                }
            }
        }
    }
}
