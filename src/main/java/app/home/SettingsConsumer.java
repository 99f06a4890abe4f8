/*
 * Routes a callback value to one of seven settings actions, chosen by the kind code given at
 * construction, with owner and extra cast to whatever that branch needs. Several branches first
 * reload the profile store and do nothing when extra no longer equals the active profile. Branches
 * that persist something check or parse the new value first and report a failure through a toast
 * or a dialog instead of writing. The cleanup branch hands its work to a background thread, and a
 * shared atomic flag stops a second one from starting while the first runs.
 */
package app.home;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import ru.evrozo.home.MainActivity;

import com.google.zxing.qrcode.encoder.ProfileStore;

public final class SettingsConsumer implements Consumer {
    /**
     * Picks the branch in accept; 0 to 5 have their own cases and any other value falls through to
     * the tunnel-name branch.
     */
    public final int kind;
    /**
     * Its runtime type must match kind, for example CinemaHub for 0 or a String array for 4, or
     * the cast in accept throws ClassCastException.
     */
    public final Object owner;
    public final Object extra;

    public SettingsConsumer(Object owner, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0:
            {
                String value2 = (String) value;
                CinemaHub hub = (CinemaHub) this.owner;
                // Remembers the chosen app under "cinemaApp" before opening the movie with it.
                hub.preferences.edit().putString("cinemaApp", value2).apply();
                hub.openMovie((Entry) this.extra, value2);
                return;
            }
            case 1:
            {
                String value2 = (String) value;
                HomeView view = (HomeView) this.owner;
                MainActivity activity = view.activity;
                ProfileStore holder = new ProfileStore(activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE));
                holder.load();
                String activeKey = ((HomeConfig) holder.data).activeProfile;
                // The captured profile key is compared with a freshly loaded one, so a change made
                // for a profile that is no longer active is dropped silently.
                if (!((String) this.extra).equals(activeKey)) {
                    return;
                }
                try {
                    Set same = view.loadHiddenApps();
                    // A null value clears every hidden app, and any other value unhides only that
                    // one; for example, {a, b} with "a" gives the payload "b".
                    if (value2 == null) {
                        same.clear();
                    } else {
                        same.remove(value2);
                    }
                    String payload = String.join(",", same);
                    // Parsing runs before anything is written, so a RuntimeException it throws
                    // reaches the catch below and leaves preferences untouched.
                    ColorUtils.parseHiddenApplications(payload);
                    ProfileStore written = new ProfileStore(activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE));
                    written.load();
                    // A blocked store aborts through an exception, which the same catch shows as a
                    // dialog.
                    if (written.blocked) {
                        throw new IllegalStateException("Хранилище профилей повреждено. Восстановите сохранённую копию.");
                    }
                    HomeConfig config = written.editableCopy();
                    config.findProfile(config.activeProfile).params.put("hiddenApps", payload);
                    // Saved with the current time, after which the app list is reloaded and the
                    // view redrawn.
                    written.save(config, true, System.currentTimeMillis());
                    view.loadLaunchableApps(false);
                    view.invalidate();
                } catch (RuntimeException failure) {
                    DialogHelper.showAcknowledge(activity, "Настройки не изменены", failure.getMessage());
                }
                return;
            }
            case 2:
            {
                String value2 = (String) value;
                NamePresenter backup = (NamePresenter) this.owner;
                if (backup.runIfReady(new ProfileTask(backup, value2, 2))) {
                    MediaLibrary library = new MediaLibrary((Context) backup.activity);
                    backup.store.load();
                    String activeKey = ((HomeConfig) backup.store.data).activeProfile;
                    // The item is looked up by the extra key and copied to the active profile only
                    // when it exists, while onChanged and the toast run either way.
                    MediaSource item = library.loadItem((String) this.extra);
                    if (item != null) {
                        library.saveItem(activeKey, item);
                    }
                    backup.onChanged.run();
                    backup.showToast("Новый профиль включён");
                }
                return;
            }
            case 3:
            {
                String value2 = (String) value;
                BenchmarkHost menu = (BenchmarkHost) this.owner;
                if (!menu.isUsable()) {
                    return;
                }
                menu.profiles.load();
                String activeKey = ((HomeConfig) menu.profiles.data).activeProfile;
                if (!((String) this.extra).equals(activeKey)) {
                    return;
                }
                String old = BenchmarkHost.readString(menu.prefs, "extraWallUrls");
                // New URLs are appended on their own line; for example, old "u1" and value "u2"
                // become "u1\nu2".
                if (!old.isEmpty()) value2 = old + '\n' + value2;
                try {
                    // The whole combined list is checked, and an IllegalArgumentException only
                    // shows its message, so nothing is saved.
                    ImageUrlValidator.parseImageUrls(value2);
                    menu.saveSetting("extraWallUrls", value2);
                    menu.showWallpaperMenu();
                } catch (IllegalArgumentException ex) {
                    menu.showToast(ex.getMessage());
                }
                return;
            }
            case 4:
            {
                // converts the selected indices into a flag per option
                int[] selectedIndices = (int[]) value;
                // Sized by the owner's option array, so every selected index must lie below its
                // length; for example, length 3 and {0, 2} give {true, false, true}.
                boolean[] flags = new boolean[((String[]) this.owner).length];
                for (int index : selectedIndices) {
                    flags[index] = true;
                }
                ((Consumer) this.extra).accept(flags);
                return;
            }
            case 5:
            {
                boolean[] value2 = (boolean[]) value;
                CleanupController controller = (CleanupController) this.owner;
                List keys = new ArrayList();
                // Each true position takes the Integer at the same position in extra, so that list
                // needs at least as many entries as there are flags.
                for (int index = 0; index < value2.length; index++) {
                    if (value2[index]) {
                        keys.add((Integer) ((List) this.extra).get(index));
                    }
                }
                // An empty selection starts nothing, and compareAndSet lets only one cleanup
                // thread start while the running flag stays true.
                if (!keys.isEmpty() && CleanupController.running.compareAndSet(false, true)) {
                    new Thread(new MultiActionRunnable(controller, keys, 23), "home-cleanup-apply").start();
                }
                return;
            }
            default:
            {
                String value2 = (String) value;
                SystemPackages chooser = (SystemPackages) this.owner;
                // Accepts 1 to 15 characters drawn from letters, digits and _ = + . -; for
                // example, "wg0" passes but "my tunnel" fails on the space.
                if (!value2.matches("[a-zA-Z0-9_=+.-]{1,15}")) {
                    chooser.showToast("Неверное имя туннеля");
                    return;
                }
                // The name is stored under the profile key held in extra, then the selected VPN is
                // opened.
                chooser.storeProfileValue((String) this.extra, "extraVpnTunnel", value2);
                chooser.openSelectedVpn();
            }
        }
    }
}
