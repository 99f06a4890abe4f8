package app.home;

import java.util.function.Consumer;

/**
 * Case 0 builds profile task kind 3 and runs the change callback. Any other case builds kind 4 and
 * confirms with a toast.
 */
public final class NameSaver implements Consumer {

    public final int _case;
    public final NamePresenter presenter;

    public NameSaver(NamePresenter settingsBackup, int i) {
        this._case = i;
        this.presenter = settingsBackup;
    }

    @Override
    public final void accept(Object obj) {
        int i = this._case;
        String str2 = (String) obj;
        switch (i) {
            case 0:
                NamePresenter settingsBackup = this.presenter;
                // The follow-up runs only when runIfReady reports true. Otherwise nothing more
                // happens here.
                if (settingsBackup.runIfReady(new ProfileTask(settingsBackup, str2, 3))) {
                    settingsBackup.onChanged.run();
                    return;
                }
                return;
            default:
                NamePresenter settingsBackup2 = this.presenter;
                if (settingsBackup2.runIfReady(new ProfileTask(settingsBackup2, str2, 4))) {
                    settingsBackup2.showToast("Имя сохранено");
                    return;
                }
                return;
        }
    }
}
