package app.home;

/**
 * Each mode is one profile action run as a Runnable. The mode number picks the action.
 */
public final class ProfileTask implements Runnable {
    public final int mode;
    public final NamePresenter profiles;
    public final String profileName;

    public ProfileTask(NamePresenter profiles, String profileName, int mode) {
        this.mode = mode;
        this.profiles = profiles;
        this.profileName = profileName;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // Deletes the profile; the edit itself runs as mode 1.
                if (profiles.runIfReady(new ProfileTask(profiles, profileName, 1))) {
                    profiles.onChanged.run();
                    profiles.showToast("Профиль удалён");
                }
                return;
            }
            case 1: {
                ProfileAction edit = new ProfileAction(profileName, 2);
                profiles.store.edit(edit, true);
                return;
            }
            case 2: {
                ProfileAction edit = new ProfileAction(profileName, 1);
                profiles.store.edit(edit, true);
                return;
            }
            case 3:
                profiles.store.activate(profileName);
                return;
            // Renames the active profile. validateName checks the same trimmed name that is
            // stored, so leading and trailing spaces are never saved. It throws instead of writing
            // when store.blocked is set after load().
            default: {
                com.google.zxing.qrcode.encoder.ProfileStore store = profiles.store;
                store.load();
                if (store.blocked) {
                    throw new IllegalStateException("Хранилище профилей повреждено. Восстановите сохранённую копию.");
                }
                HomeConfig d = store.editableCopy();
                String name = profileName.trim();
                d.checkProfileName(name, d.activeProfile);
                d.findProfile(d.activeProfile).value = name;
                store.save(d, false, System.currentTimeMillis());
                return;
            }
        }
    }
}
