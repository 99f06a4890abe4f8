/*
 * Runs one deferred action chosen by mode, with target as the object acted on and argument as its
 * input. Each case casts both to the types it expects, so a mismatched pair fails with
 * ClassCastException when the task runs. Several cases end by posting a follow-up task to a
 * handler, and the result is applied there. Others first check that the host activity or profile
 * is still current, so a task that runs late does nothing. Case 11 and the default case clear a
 * shared running flag in a finally block, so the flag is released on every outcome.
 */
package app.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.storage.StorageVolume;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import ru.evrozo.home.MainActivity;

public final class MultiActionRunnable implements Runnable {
    /**
     * Values 0 to 22 each have their own case; any other value runs the package disable and
     * restore loop at the end.
     */
    public final int mode;
    public final Object target;
    public final Object argument;

    public MultiActionRunnable(Object target, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ((SettingsHost) target).onHomeIntent((Intent) argument);
                break;
            case 1: {
                // The store is loaded before activeProfile is read, so the comparison uses the
                // saved active profile; a profile switch after this task was queued makes it a
                // no-op.
                SettingsHost owner2 = (SettingsHost) target;
                if (owner2.isActive()) {
                    com.google.zxing.qrcode.encoder.ProfileStore store12 = owner2.profileStore;
                    store12.load();
                    String active12 = ((HomeConfig) store12.data).activeProfile;
                    if (((String) argument).equals(active12)) owner2.startDebugRequest(true);
                }
                break;
            }
            case 2: {
                CinemaHub owner3 = (CinemaHub) target;
                if (owner3.isActive()) {
                    String g = owner3.currentProfileKey();
                    final String key = (String) argument;
                    // Acts only while the key is still the current profile, so a reset queued for
                    // one profile never clears another profile's marks.
                    if (key.equals(g)) {
                        try {
                            // A throw from any step skips the rest and shows the failure toast
                            // instead; if removeMarks throws, the in-memory marks and profile key
                            // stay as they were.
                            owner3.marksStore.removeMarks(key);
                            // The in-memory marks are replaced with an empty map and the key and
                            // readable flag are set before statuses are recomputed, so
                            // computeStatuses sees the cleared state.
                            owner3.marks = new HomeModel(new LinkedHashMap());
                            owner3.profileKey = key;
                            owner3.marksReadable = true;
                            owner3.resetSession();
                            owner3.computeStatuses();
                            owner3.onDone.run();
                            owner3.showToast("Отметки текущего профиля удалены");
                        } catch (IOException | RuntimeException ignored) {
                            owner3.showToast("Не удалось сбросить отметки");
                        }
                    }
                }
                break;
            }
            case 3:
                ((FileOpener) target).openDocumentTree((StorageVolume) argument);
                break;
            case 4: {
                HomeHandover owner5 = (HomeHandover) target;
                // The dialog is skipped when the activity is finishing or destroyed, so it is
                // never shown on an activity that is going away.
                if (!owner5.activity.isFinishing() && !owner5.activity.isDestroyed()) {
                    DialogHelper.showAcknowledge(owner5.activity, "Главный экран", (String) argument);
                }
                break;
            }
            case 5: {
                PremiumManager owner6 = (PremiumManager) target;
                // The catalog stays null when fetching throws, and the follow-up task is still
                // posted with that null.
                TariffCatalog prices = null;
                try {
                    prices = HomeModel.getPriceCatalog();
                } catch (Exception ignored) {}
                owner6.mainHandler.post(new ActionRunnable(owner6, prices, (TariffListRenderer) argument, 4));
                break;
            }
            case 6: {
                MainActivity mainActivity = (MainActivity) target;
                PremiumEventSource store16 = mainActivity.premiumState;
                Lifecycle lifecycle = (Lifecycle) argument;
                // A null lifecycle is stored as the UNSET marker, so status itself is never set to
                // null here.
                store16.status = lifecycle == null ? PremiumEventSource.UNSET : lifecycle;
                DispatchListener controller = (DispatchListener) store16.callback;
                // Task 17 is posted only when a listener is attached; refreshPremiumState runs in
                // either case.
                if (controller != null) {
                    MainActivity activity = (MainActivity) controller.target;
                    activity.mainHandler.post(new ActivityTask(activity, 17));
                }
                mainActivity.refreshPremiumState();
                break;
            }
            case 7: {
                final String pkg2 = (String) argument;
                HomeView owner9 = (HomeView) target;
                Set pending = owner9.loadingBanners;
                MainActivity activity = owner9.activity;
                try {
                    Drawable icon = activity.getPackageManager().getApplicationIcon(pkg2);
                    // The icon is bounded to the full 128 by 128 canvas, so every cached bitmap
                    // has this size whatever the icon's own size.
                    Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    icon.setBounds(0, 0, 128, 128);
                    icon.draw(canvas);
                    owner9.bannerCache.put(pkg2, bitmap);
                } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                } finally {
                    // The finally block removes the package from the loading set and posts task 5
                    // on every outcome, so an unknown package or a drawing error ends loading
                    // without a cached bitmap.
                    pending.remove(pkg2);
                    activity.mainHandler.post(new HomeActionTask(owner9, 5));
                }
                break;
            }
            case 8:
                ((MediaSessionTracker) target).activity.startActivity((Intent) argument);
                break;
            case 9: {
                HomeReturnController owner1 = (HomeReturnController) target;
                AppShortcut shortcut2 = (AppShortcut) argument;
                final String pkg = shortcut2.component.getPackageName();
                String component = shortcut2.component.flattenToString();
                // Any character outside letters, digits, underscore and dot (plus $ in the class
                // part) stops the action with a message; for example a package named com.my-app
                // fails on the hyphen.
                if (!pkg.matches("[A-Za-z0-9_.]+")
                        || !component.matches("[A-Za-z0-9_.]+/[A-Za-z0-9_.$]+")) {
                    owner1.showMessage("Не удалось проверить имя штатного экрана");
                    return;
                }
                // compareAndSet lets only one install thread start at a time; while busy is
                // already true the request is dropped with no toast.
                if (HomeReturnController.busy.compareAndSet(false, true)) {
                    Toast.makeText(
                            owner1.activity,
                            "Проверьте запрос разрешения на экране",
                            Toast.LENGTH_LONG)
                            .show();
                    new Thread(new InstallTask(owner1, shortcut2, pkg, component), "native-home-enable")
                            .start();
                }
                break;
            }
            case 10: {
                HomeReturnController cleanup = (HomeReturnController) target;
                Activity visitDay = cleanup.activity;
                if (!visitDay.isFinishing() && !visitDay.isDestroyed()) {
                    // The fallback home is disabled only once an enabled candidate exists;
                    // otherwise a null argument shows the default not-available message and a
                    // non-null one is shown as it is.
                    if (cleanup.hasEnabledCandidate()) {
                        cleanup.disableFallbackHome();
                    } else {
                        String text3 = (String) argument;
                        cleanup.showMessage(text3 == null
                                ? "Штатный экран ещё недоступен. tvOS HOME не отключён."
                                : text3);
                    }
                }
                break;
            }
            case 11: {
                byte[] imported = (byte[]) argument;
                NamePresenter controller8 = (NamePresenter) target;
                // ok8 becomes true only after writeCopy returns, so any IOException or
                // RuntimeException leads to the failure text being posted.
                boolean ok8 = false;
                try {
                    new BackupFile(controller8.activity.getNoBackupFilesDir())
                            .writeCopy(imported);
                    ok8 = true;
                } catch (IOException | RuntimeException ignored) {
                } finally {
                    // The running flag is cleared before the result is posted, so a new operation
                    // can start while the result task is still queued.
                    controller8.operationRunning.set(false);
                }
                // On success null is passed as the message and on failure the error text.
                controller8.mainHandler.post(new BackgroundTask(controller8, ok8 ? null : "Не удалось сохранить копию на этом ТВ", null, 80, null));
                break;
            }
            case 12: {
                BenchmarkHost owner12 = (BenchmarkHost) target;
                if (owner12.isUsable()) {
                    com.google.zxing.qrcode.encoder.ProfileStore pr = owner12.profiles;
                    pr.load();
                    String active = ((HomeConfig) pr.data).activeProfile;
                    // As in case 1, nothing happens unless the argument is still the active
                    // profile after a fresh load.
                    if (((String) argument).equals(active)) {
                        try {
                            pr.load();
                            // The second load refreshes the blocked flag just before editing; a
                            // blocked store throws, and the catch turns that into the save-failure
                            // toast.
                            if (pr.blocked) throw new IllegalStateException("Хранилище профилей повреждено. Восстановите сохранённую копию.");
                            // The edit goes into a copy that turns off extra wallpaper rotation
                            // and empties its URL list for the active profile, and the three
                            // callbacks run only after save returns.
                            HomeConfig newState = pr.editableCopy();
                            newState.findProfile(newState.activeProfile).params.put("extraWallRotation", "false");
                            newState.findProfile(newState.activeProfile).params.put("extraWallUrls", "");
                            pr.save(newState, true, System.currentTimeMillis());
                            owner12.onChanged.run();
                            owner12.wallRefresh.run();
                            owner12.showExtrasMenu();
                        } catch (RuntimeException ignored) {
                            owner12.showToast("Не удалось сохранить настройку");
                        }
                    }
                }
                break;
            }
            case 13: {
                ArrayList list = (ArrayList) argument;
                // The list is unboxed into an int array of the same size, so [3, 7] is handed on
                // as {3, 7}; a null element throws NullPointerException.
                int[] values = new int[list.size()];
                for (int i = 0; i < values.length; ++i) {
                    values[i] = (Integer) list.get(i);
                }
                ((Consumer) target).accept(values);
                break;
            }
            case 14: {
                DialogHelper owner14 = (DialogHelper) target;
                ThumbnailState state14 = (ThumbnailState) argument;
                // The backdrop is released only when count is 0 and the registry still maps this
                // activity to this same state object, so a stale task cannot remove a newer state.
                if (state14.count == 0 && DialogHelper.backdropStates.get(owner14.activity) == state14) {
                    DialogHelper.backdropStates.remove(owner14.activity);
                    state14.bitmap = null;
                    // Only a Marker activity is cast to MainActivity; then the home view's
                    // dialogShown flag is cleared and redrawn and the screen watcher schedules its
                    // hide, each skipped when null.
                    if (owner14.activity instanceof Marker) {
                        MainActivity provider = (MainActivity) (Marker) owner14.activity;
                        HomeView home = provider.mainView;
                        if (home != null) {
                            home.state.dialogShown = false;
                            home.invalidate();
                        }
                        ScreenOffWatcher owner7 = provider.screenReceiver;
                        if (owner7 != null) owner7.scheduleHide();
                    }
                }
                break;
            }
            case 15: {
                EditText editText = (EditText) argument;
                ((Consumer) target).accept(editText.getText().toString());
                break;
            }
            case 16: {
                boolean[] triggered = (boolean[]) target;
                // The shared one-element array is marked before the dialog is dismissed, so it
                // already reads true once dismiss is called.
                triggered[0] = true;
                DialogHelper owner15 = (DialogHelper) argument;
                owner15.dialog.dismiss();
                break;
            }
            case 17: {
                SeekBar seek = (SeekBar) argument;
                int progress = seek.getProgress();
                ((IndexCallback) target).onIndexSelected(progress);
                break;
            }
            case 18: {
                int[] pair = (int[]) argument;
                // The pair is merged into one number, for example {7, 30} gives 7 * 60 + 30 = 450.
                int raw = pair[0] * 60 + pair[1];
                ((IndexCallback) target).onIndexSelected(raw);
                break;
            }
            case 19: {
                DialogState state19 = (DialogState) target;
                String text = (String) argument;
                // Text and content description are updated together and only while the state is
                // not dismissed, so a late result leaves a closed dialog alone.
                if (!state19.dismissed) {
                    state19.view.setText(text);
                    state19.view.setContentDescription(text);
                }
                break;
            }
            case 20: {
                PremiumSupport support = (PremiumSupport) target;
                // The scheduled flag is cleared first, so the welcome can be scheduled again even
                // when it is not shown now.
                support.welcomeScheduled = false;
                if (!support.busy) {
                    Activity host = support.activity;
                    // The welcome flags are written only when showSupport returns true, and commit
                    // writes them synchronously before the task ends.
                    if (host.hasWindowFocus() && !DialogHelper.isBackdropActive(host)
                            && support.canShow.getAsBoolean() && support.showSupport(true)) {
                        ((SharedPreferences) argument).edit().putBoolean("welcome-shown", true)
                                .putBoolean("welcome-pending", false).commit();
                    }
                }
                break;
            }
            case 21: {
                SearchClient owner19 = (SearchClient) target;
                // The wrapped action runs only while the client is not released and its liveness
                // check still holds.
                if (!owner19.released && owner19.isAlive.getAsBoolean()) ((Runnable) argument).run();
                break;
            }
            case 22: {
                CleanupController owner23 = (CleanupController) target;
                if (!owner23.activity.isFinishing() && !owner23.activity.isDestroyed()) {
                    DialogHelper.showAcknowledge(owner23.activity, "Управление приложениями", (String) argument);
                }
                break;
            }
            default: {
                // Each element is an index into BLOATWARE_PACKAGES; an index out of range throws
                // inside the try and ends in the stop message.
                List<Integer> selected = (List<Integer>) argument;
                AtomicBoolean running = CleanupController.running;
                CleanupController owner = (CleanupController) target;
                SharedPreferences prefs = owner.prefs;
                // try-with-resources closes the shell session on every exit path, including the
                // first failure.
                try (AdbShellClient session = new AdbShellClient(owner.activity)) {
                    for (int index1 : selected) {
                        final String pkg = CleanupController.BLOATWARE_PACKAGES[index1];
                        // A saved state means the package was disabled earlier and is restored now
                        if (prefs.contains(pkg)) {
                            int savedState = prefs.getInt(pkg, -1);
                            // The saved state must be 0 to 4 because it indexes DISABLE_MODES;
                            // after the command the state is read back, and the saved entry is
                            // removed only when it matches.
                            if (savedState < 0 || savedState >= 5) throw new IOException("Invalid state");
                            session.runShell("pm " + CleanupController.DISABLE_MODES[savedState] + " --user 0 " + pkg);
                            if (session.getPackageEnabledState(pkg) != savedState) throw new IOException("Restore failed");
                            if (!prefs.edit().remove(pkg).commit()) throw new IOException("Save failed");
                            continue;
                        }
                        final int originalState = session.getPackageEnabledState(pkg);
                        // Packages whose current state is above 1 are skipped and nothing is saved
                        // for them.
                        if (originalState > 1) continue;
                        // The original state is committed before the disable command, so if a
                        // later step fails the value is still there for a restore.
                        if (!prefs.edit().putInt(pkg, originalState).commit()) throw new IOException("Save failed");
                        session.runShell("pm disable-user --user 0 " + pkg);
                        // Disabling counts as done only when the state reads back as 3; any other
                        // value aborts the remaining packages.
                        if (session.getPackageEnabledState(pkg) != 3) throw new IOException("Disable failed");
                    }
                    // The success message is posted only after every selected package has been
                    // handled.
                    owner.postMessage("Изменения применены. Чтобы вернуть приложения, откройте этот раздел снова.");
                } catch (Exception error) {
                    // Any exception stops the loop, and packages handled before it keep their
                    // changes.
                    owner.postMessage("Операция остановлена. Некоторые выбранные изменения могли примениться. Откройте раздел снова, чтобы проверить или вернуть их.");
                } finally {
                    // The running flag is cleared on every outcome, so the section can be used
                    // again.
                    running.set(false);
                }
                break;
            }
        }
    }
}
