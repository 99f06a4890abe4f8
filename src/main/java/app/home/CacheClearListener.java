/*
 * Opens the settings page for the string picked from entries through the owning HomeView; any mode
 * other than zero also shows a long toast telling the user to clear the cache in the app's storage
 * section.
 */
package app.home;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Открывает настройки выбранного приложения. */
public final class CacheClearListener implements IndexCallback {
    public final int mode;
    public final HomeView owner;
    public final List entries;

    @Override
    public final void onIndexSelected(int index) {
        switch (mode) {
            case 0: {
                HomeView view = this.owner;
                view.openSettingsPage((String) this.entries.get(index));
                return;
            }
            // Nonzero modes use the same navigation as mode zero and differ only in that follow-up
            // hint.
            default: {
                HomeView view = this.owner;
                view.openSettingsPage((String) this.entries.get(index));
                Toast.makeText(view.activity, "Выберите «Очистить кэш» в разделе хранилища приложения", Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    public CacheClearListener(HomeView owner, ArrayList entries, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.entries = entries;
    }
}
