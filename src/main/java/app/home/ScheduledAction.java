/*
 * Runs repeating and one-shot jobs on a handler. The int kind picks both the branch and the type
 * that target is cast to. Kinds 0 and 2 recheck the license every 30 s and finish their host when
 * it fails. Kind 1 rotates the ambient wallpaper, and kind 3 refreshes the main activity's parts
 * once a minute. Kind 4 resolves a pending long press by screen, and any other kind polls until it
 * can offer a delayed auto-start.
 */
package app.home;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.Objects;

import ru.evrozo.home.AmbientActivity;
import ru.evrozo.home.HomeDreamService;
import ru.evrozo.home.MainActivity;

public final class ScheduledAction implements Runnable {
    /**
     * Must agree with target's runtime type; a mismatch throws ClassCastException inside the
     * switch.
     */
    public final int kind;
    public final Object target;

    public ScheduledAction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AmbientActivity activity = (AmbientActivity)target;
                if (!HomeUtils.hasValidLicense(activity)) {
                    activity.finish();
                    return;
                }

                // Reposting this same instance keeps the check looping; finishing without a repost
                // ends it.
                activity.handler.postDelayed(this, 30000L);
                return;
            case 1:
                AmbientBackground ambientBackground = (AmbientBackground)target;
                if (ambientBackground.stopped) {
                    return;
                }

                // The index advances on each tick and wraps modulo 5, e.g. currentIndex 7 shows
                // file 2 and becomes 8.
                ambientBackground.ambientView.setContent(null, AmbientBackground.wallpaperFiles[ambientBackground.currentIndex++ % 5], null);
                ambientBackground.handler.postDelayed(this, 30000L);
                return;
            case 2:
                HomeDreamService dream = (HomeDreamService)target;
                if (!HomeUtils.hasValidLicense(dream)) {
                    dream.finish();
                    return;
                }

                dream.handler.postDelayed(this, 30000L);
                return;
            case 3:
                MainActivity activity0 = (MainActivity)target;
                // With no main view nothing is refreshed, but the next minute is still scheduled
                // below.
                if (activity0.mainView != null) {
                    if (activity0.ambientController != null) {
                        activity0.ambientController.refreshLinks();
                    }

                    activity0.refreshPremiumState();
                    activity0.mainView.updateGreeting();
                    if (activity0.documentLoader != null) {
                        activity0.documentLoader.checkAutoRestore();
                    }

                    if (activity0.locationWatcher != null) {
                        activity0.locationWatcher.onResume();
                    }

                    if (activity0.idleTimer != null) {
                        activity0.idleTimer.refreshStatus();
                    }

                    if (activity0.externalStorage != null) {
                        activity0.externalStorage.checkForUpdate(false);
                    }

                    if (activity0.recentAppsList != null && activity0.recentAppsList.isInteractive()) {
                        activity0.recentAppsList.refreshIfChanged();
                        activity0.recentAppsList.refreshInfo();
                    }

                    if (activity0.overlayController != null) {
                        activity0.overlayController.updateTracking();
                    }

                    if (activity0.backgroundLoader != null) {
                        activity0.backgroundLoader.maybeStart();
                    }

                    activity0.mainView.invalidate();
                }

                // Next run lands on the start of the next minute.
                activity0.mainHandler.postDelayed(this, 60000L - System.currentTimeMillis() % 60000L);
                return;
            case 4:
                HomeView view0 = (HomeView)target;
                // Runs only while a long press is pending and not yet handled, so one press
                // triggers at most one action.
                if (!view0.pendingLongPress || view0.longPressHandled) {
                    return;
                }

                MainActivity homeActivity = view0.activity;
                // Marks the press handled before any dialog checks, so a failed check below does
                // not retry on this press.
                if (view0.state.screen == 1 && view0.state.premium) {
                    view0.longPressHandled = true;
                    LayoutManager layoutDialogController = new LayoutManager(homeActivity, view0.state, new TaskRunner(this, 8));
                    int selectedSlot = view0.state.cursor;
                    DelegateRunnable onChanged = new DelegateRunnable(Objects.requireNonNull(homeActivity.vpnController), 0);
                    if (layoutDialogController.canShowDialog() && view0.state.screen == 1) {
                        // Copies the active order so the list task keeps a snapshot even if the
                        // stored order changes later.
                        int[] ids = (view0.state.controlLayout ? view0.state.buttonOrder : HomeUtils.buttonIds).clone();
                        // A cursor outside the copied ids, e.g. slot 7 with 6 ids, silently drops
                        // the press.
                        if (selectedSlot < 0 || selectedSlot >= ids.length) {
                            return;
                        }

                        // These two values let LaunchCallbackTask detect whether settings changed
                        // before the user picks.
                        String profileId = layoutDialogController.loadCurrentOrderKey();
                        String expected = layoutDialogController.preferences.getString("personal-profiles-v1", "");
                        int selectedButtonId = ids[selectedSlot];
                        String title = "Кнопка «" + ButtonNames.itemTitle(selectedButtonId) + "»";
                        // Button id 3 gets an extra option to choose the VPN app, which runs the
                        // onChanged callback.
                        DialogHelper.showList(homeActivity, title, "Долгое нажатие OK открывает действия с кнопкой. Её обычная команда при этом не запускается.", selectedButtonId == 3 ? new String[]{"Переместить кнопку", "Выбрать VPN-приложение"} : new String[]{"Переместить кнопку"}, -1, new LaunchCallbackTask(layoutDialogController, expected, profileId, ids, selectedSlot, selectedButtonId, onChanged));
                    }

                    return;
                }

                // On the app list, the press applies only when the cursor indexes an existing
                // package.
                if (view0.state.screen == 3 && !view0.state.editingDock && view0.state.cursor >= 0 && view0.state.cursor < view0.appPackages.size()) {
                    view0.longPressHandled = true;
                    if (view0.state.cursor >= 0 && view0.state.cursor < view0.appPackages.size()) {
                        String packageName = (String)view0.appPackages.get(view0.state.cursor);
                        String label = view0.state.appList[view0.state.cursor];
                        // Reads the active profile so the hide choice is recorded against it by
                        // ChoiceListener.
                        com.google.zxing.qrcode.encoder.ProfileStore profileStore = new com.google.zxing.qrcode.encoder.ProfileStore(homeActivity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE));
                        profileStore.load();
                        String profileId = ((HomeConfig)profileStore.data).activeProfile;
                        String[] actions = new String[]{"Скрыть из списка", "Настройки приложения"};
                        ChoiceListener listener1 = new ChoiceListener(view0, profileId, packageName, 5);
                        DialogHelper.showList(view0.activity, label, "Скрытие убирает значок только из «Все приложения». Само приложение и его данные остаются на устройстве.", actions, -1, listener1);
                    }

                    return;
                }

                // On the dock screen, the press is used only outside the menu and outside reorder
                // mode.
                if (view0.state.screen == 0 && !view0.state.menuActive && !view0.state.reorderMode) {
                    view0.longPressHandled = true;
                    view0.state.cursor = 0;
                    // A selection at or past the dock end, e.g. index 4 with 4 items, opens screen
                    // 9; otherwise the dock enters reorder mode with the cursor reset to 0.
                    if (view0.state.selectedIndex >= view0.dock.size()) {
                        view0.state.screen = 9;
                    } else {
                        view0.state.reorderMode = true;
                    }

                    view0.invalidate();
                }

                return;
            default:
                AutoStartController controller0 = (AutoStartController)target;
                if (controller0.started) {
                    return;
                }

                // Auto-start fires once the uptime deadline has passed, premium is active and
                // readyCheck agrees. Setting skipAutoStart first makes this the only attempt, even
                // when launching later fails.
                if (!controller0.skipAutoStart && SystemClock.uptimeMillis() >= controller0.startTime && controller0.state.premium && controller0.readyCheck.getAsBoolean()) {
                    controller0.skipAutoStart = true;
                    // With the extraAutoStart setting off (it defaults to on), nothing launches,
                    // and the poll below still stops.
                    if (BenchmarkHost.readBoolean(controller0.prefs, true, "extraAutoStart")) {
                        com.google.zxing.qrcode.encoder.ProfileStore profileStore = new com.google.zxing.qrcode.encoder.ProfileStore(controller0.prefs);
                        profileStore.load();
                        controller0.lastPackage = ((HomeConfig)profileStore.data).activeProfile;
                        // With extraAutoLast on, the package comes from the extra-last-app-v1
                        // preferences read with the active profile id; otherwise it comes from the
                        // stored extraAutoPackage value.
                        String launchPackage = BenchmarkHost.readBoolean(controller0.prefs, true, "extraAutoLast") ? BenchmarkHost.readString(controller0.activity.getSharedPreferences("extra-last-app-v1", Context.MODE_PRIVATE), controller0.lastPackage) : BenchmarkHost.readString(controller0.prefs, "extraAutoPackage");
                        controller0.lastLabel = launchPackage;
                        // No launch intent means the chosen app is unavailable; polling has
                        // already been disabled, so only the toast remains.
                        if (BenchmarkHost.launchIntentFor(controller0.activity, launchPackage) == null) {
                            Toast.makeText(controller0.activity, "Автозапуск пропущен: выберите доступное приложение в дополнительных возможностях.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The cancelable dialog is kept in pendingAction, and cancelAction is
                        // posted 5000 ms later to match the five seconds the text announces.
                        controller0.pendingAction = DialogHelper.showCancelable(controller0.activity, "Автозапуск приложения", "Откроется через 5 секунд. Нажмите «Отменить» или Back, чтобы остаться в tvOS HOME.", new AutoStartTask(controller0, 1));
                        controller0.handler.postDelayed(controller0.cancelAction, 5000L);
                    }
                }

                // Polls again after 1 s until auto-start has either started or been attempted.
                if (!controller0.started && !controller0.skipAutoStart) {
                    controller0.handler.postDelayed(this, 1000L);
                }
        }
    }
}
