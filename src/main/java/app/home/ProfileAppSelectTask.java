/*
 * Index callback for a selection list whose meaning is set by mode: 0 stores the chosen package as
 * the extra TV app, 1 stores the autostart app, and any other mode runs the chosen Runnable. Every
 * mode first requires host.isUsable() and reloads host.profiles. It then gives up when the active
 * profile no longer equals profileName, so a choice made under an old profile is not applied. In
 * modes 0 and 1 items holds package names; in other modes it holds Runnables.
 */
package app.home;

import java.util.ArrayList;
import java.util.List;

public final class ProfileAppSelectTask implements IndexCallback {
    public final int mode;
    public final BenchmarkHost host;
    public final String profileName;
    public final List items;

    public ProfileAppSelectTask(BenchmarkHost host, String profileName, ArrayList items, int mode) {
        this.mode = mode;
        this.host = host;
        this.profileName = profileName;
        this.items = items;
    }

    @Override
    public void onIndexSelected(int index) {
        switch (mode) {
            case 0: {
                if (!host.isUsable()) return;
                com.google.zxing.qrcode.encoder.ProfileStore lease = host.profiles;
                lease.load();
                if (!((HomeConfig) lease.data).activeProfile.equals(profileName)) {
                    host.showToast("Профиль изменился. Повторите выбор приложения.");
                    return;
                }
                String packageName = (String) items.get(index);
                if (BenchmarkHost.launchIntentFor(host.activity, packageName) == null) {
                    host.showToast("Приложение больше недоступно.");
                    return;
                }
                try {
                    // Reloaded again right before editing; when load marks the store blocked, the
                    // exception thrown here is caught below and only a toast is shown.
                    lease.load();
                    if (lease.blocked) {
                        throw new IllegalStateException("Хранилище профилей повреждено. Восстановите сохранённую копию.");
                    }
                    // Both keys are written on the active profile of this copy. save then stores
                    // it with the current time, after which the change callback runs and the
                    // extras menu is reopened.
                    HomeConfig updated = lease.editableCopy();
                    updated.findProfile(updated.activeProfile).params.put("extraTvPackage", packageName);
                    updated.findProfile(updated.activeProfile).params.put("extraTvEnabled", "true");
                    lease.save(updated, true, System.currentTimeMillis());
                    host.onChanged.run();
                    host.showExtrasMenu();
                } catch (RuntimeException e) {
                    host.showToast("Не удалось сохранить выбор приложения.");
                }
                return;
            }
            case 1: {
                if (!host.isUsable()) return;
                com.google.zxing.qrcode.encoder.ProfileStore lease = host.profiles;
                lease.load();
                if (!((HomeConfig) lease.data).activeProfile.equals(profileName)) return;
                // Index 0 clears the autostart app; the others are shifted by one.
                String packageName = index == 0 ? "" : (String) items.get(index - 1);
                // Only real packages are checked for a launch intent; the empty name needs none.
                if (index > 0 && BenchmarkHost.launchIntentFor(host.activity, packageName) == null) {
                    host.showToast("Приложение недоступно");
                    return;
                }
                try {
                    // The change goes through BrightnessSetter as a store edit, not through the
                    // copy-and-save path used in mode 0.
                    lease.edit(new BrightnessSetter(packageName, index), true);
                    host.onChanged.run();
                    host.showExtrasMenu();
                } catch (RuntimeException e) {
                    host.showToast("Не удалось сохранить автозапуск");
                }
                return;
            }
            default: {
                if (!host.isUsable()) return;
                com.google.zxing.qrcode.encoder.ProfileStore lease = host.profiles;
                lease.load();
                if (!((HomeConfig) lease.data).activeProfile.equals(profileName)) {
                    host.showToast("Профиль изменился. Откройте дополнительные возможности заново.");
                } else {
                    ((Runnable) items.get(index)).run();
                }
                return;
            }
        }
    }
}
