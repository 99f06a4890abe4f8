/*
 * Routes a row index picked in a list dialog to one of eight handlers, chosen by kind, each tied
 * to its own host type held in target. Per kind, value carries the rows' backing data (a package
 * list, marks, a Uri, saved slots, a caption, actions), and data carries the matching context,
 * most often the profile key that was active when the dialog was built. Most handlers first check
 * that their host is still active and that any captured key still equals the current active
 * profile, so a late tap on a stale dialog does nothing. Several lists end in an extra row whose
 * index equals the list size.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.net.Uri;

import com.google.zxing.qrcode.encoder.ProfileStore;

import java.util.List;
import java.util.Set;

public final class ChoiceListener implements IndexCallback {
    public final int kind;
    public final Object target;
    public final Object value;
    public final Object data;

    /**
     * Takes kind first and value before data, and data must be a String here.
     */
    public ChoiceListener(int kind, Object target, Object value, String data) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.data = data;
    }

    /**
     * Sets the same fields in another order: target, data, value, then kind. The cinema options
     * menu builds its kind 1 listener this way, with the profile key as data and the marks as
     * value.
     */
    public ChoiceListener(Object target, Object data, Object value, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
        this.value = value;
    }

    @Override
    public void onIndexSelected(int which) {
        // Every case casts target, value and data to the types its builder supplied, so a
        // mismatched kind fails with ClassCastException.
        switch (kind) {
            case 0: {
                final SettingsHost self = (SettingsHost) target;

                List<String> packages = (List<String>) value;

                String text = (String) data;

                if (self.isActive()) {
                    ProfileStore store = self.profileStore;
                    // Reloads the store so the comparison sees the current active profile, not the
                    // one cached when the dialog opened.
                    store.load();
                    if (text.equals(((HomeConfig) store.data).activeProfile)) {
                        // An index past the list and a device without this settings screen both
                        // throw a RuntimeException, which ends in a toast instead of a crash.
                        try {

                            String title = packages.get(which);

                            self.activity.startActivity(new Intent(
                                    "android.settings.PICTURE_IN_PICTURE_SETTINGS",
                                    Uri.parse("package:" + title)));
                        } catch (RuntimeException ignored) {
                            self.showToast("В прошивке нет этого экрана разрешений");
                        }
                    }
                }
                return;
            }
            case 1: {
                CinemaHub self = (CinemaHub) target;

                String opt = (String) data;

                List<FilmMark> marks = (List<FilmMark>) value;

                if (!self.isActive() || !opt.equals(self.currentProfileKey())) {
                    return;
                }

                // The reset row is appended after the marks, so with 3 marks, indices 0 to 2 open
                // a mark's menu and index 3 asks to reset.
                if (which == marks.size()) {
                    self.confirmReset("Оценки и история просмотра этого профиля будут "
                            + "удалены. Отметки других профилей останутся.");
                } else {
                    FilmMark mark = marks.get(which);
                    // Builds an Entry from the mark's title and source with an empty third field,
                    // to reuse the per-film menu.
                    self.markMenu(new Entry(mark.title, mark.source, ""));
                }
                return;
            }
            case 2: {
                FileOpener self = (FileOpener) target;

                Uri itemUri = (Uri) value;

                String mime = (String) data;

                // Row 0 hands the Uri back through resultCallback, and any other row opens it in
                // an outside app with the given MIME type.
                if (which == 0) {
                    self.resultCallback.accept(itemUri);
                } else {
                    self.openWithExternalApp(itemUri, mime);
                }
                return;
            }
            case 3: {
                LayoutManager self = (LayoutManager) target;

                if (!self.canShowDialog()) {
                    return;
                }

                int[] saved = (int[]) value;

                String profileKey = (String) data;

                // The row after the saved slots saves the layout and reopens the reorder dialog.
                // Any other row opens the move dialog for slot which, with a TaskRunner of kind 4
                // as its follow-up.
                if (which == saved.length) {
                    self.saveLayout(profileKey, new ShellProbe(3));
                    self.showReorderDialog();
                } else {
                    self.showMoveDialog(profileKey, saved, which, new TaskRunner(self, 4));
                }
                return;
            }
            case 4: {
                PremiumManager self = (PremiumManager) target;

                String sku = (String) data;

                String baseCaption = (String) value;

                // Row 0 confirms with an empty code. Any other row asks for a code first and
                // passes the caption and sku on to an ActivityCallback of kind 2.
                if (which == 0) {
                    self.confirmPurchase(sku, "", baseCaption);
                } else {
                    DialogHelper.showTextInput(self.activity, "Промокод",
                            "Введите персональный код. Итоговая цена появится до оплаты.",
                            "", 40, new ActivityCallback(2, self, baseCaption, sku));
                }
                return;
            }
            case 5: {
                HomeView self = (HomeView) target;
                // Builds a fresh store over the MainActivity preferences rather than using a
                // cached one, so the active profile is read as currently saved.
                ProfileStore store = new ProfileStore(self.activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE));
                store.load();

                String key = ((HomeConfig) store.data).activeProfile;

                String itemPackage = (String) value;

                if (!((String) data).equals(key)) {
                    return;
                }

                // Row 1 opens the app's settings page, and every other row hides the app.
                if (which == 1) {
                    self.openSettingsPage(itemPackage);
                    return;
                }

                // Any RuntimeException from the steps below, including the blocked-store case, is
                // shown in a dialog rather than thrown.
                try {
                    Set<String> updated = self.loadHiddenApps();
                    updated.add(itemPackage);
                    String serialized = String.join(",", updated);
                    // The joined list is run through parseHiddenApplications before anything is
                    // written.
                    ColorUtils.parseHiddenApplications(serialized);
                    // A second store is loaded for writing, so the copy edited below starts from
                    // the latest saved state.
                    ProfileStore writer = new ProfileStore(self.activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE));
                    writer.load();
                    if (writer.blocked) {
                        throw new IllegalStateException(
                                "Хранилище профилей повреждено. Восстановите сохранённую копию.");
                    }

                    // Edits a copy, writes the comma-joined set into the active profile's
                    // hiddenApps parameter, and saves it with the current time.
                    HomeConfig config = writer.editableCopy();
                    config.findProfile(config.activeProfile).params.put("hiddenApps", serialized);

                    writer.save(config, true, System.currentTimeMillis());
                    // Drops the hidden app's banner, reloads the list and then clamps the
                    // selection. With 4 apps left and selectedIndex 4 it becomes 3; with none
                    // left, min gives -1 and max lifts it to 0.
                    self.bannerCache.remove(itemPackage);
                    self.loadLaunchableApps(false);
                    self.state.selectedIndex = Math.max(0,
                            Math.min(self.state.selectedIndex, self.appPackages.size() - 1));
                    self.invalidate();
                } catch (RuntimeException e) {
                    DialogHelper.showAcknowledge(self.activity, "Не удалось скрыть", e.getMessage());
                }
                return;
            }
            case 6: {
                List<Runnable> items = (List<Runnable>) value;
                MediaSessionTracker self = (MediaSessionTracker) target;

                if (!self.isMusicEnabled()) {
                    return;
                }

                // Runs the action only when the tracker is started and its current controller has
                // the same session token as the controller captured with the menu, so a menu from
                // a replaced session does nothing.
                if (self.started && self.controller != null && ((MediaController) data)
                        .getSessionToken()
                        .equals(self.controller.getSessionToken())) {
                    // This also catches an index outside the action list.
                    try {
                        items.get(which).run();
                    } catch (RuntimeException e) {
                        DialogHelper.showAcknowledge(self.activity, "Музыка",
                                "Плеер сейчас недоступен.");
                    }
                }
                return;
            }
            default: {
                WidgetHost self = (WidgetHost) target;

                if (!self.isActivityAlive()) {
                    return;
                }

                ProfileStore store = self.widgetStore;
                store.load();

                String key = ((HomeConfig) store.data).activeProfile;

                String option = (String) data;

                if (!option.equals(key)) {
                    return;
                }

                List<String> packages = (List<String>) value;

                // The row after the packages clears this profile's recent entries, resets
                // lastRefreshMinute to -1, refreshes and notifies onChange. Any other row passes
                // its package to onPick.
                if (which == packages.size()) {
                    self.recentPrefs.edit().remove(self.profileKey).apply();
                    self.lastRefreshMinute = -1L;
                    self.refreshInfo();
                    self.onChange.run();
                    return;
                }

                String pkg = packages.get(which);
                self.onPick.accept(pkg);
                return;
            }
        }
    }
}
