/*
 * A BooleanSupplier whose meaning depends on kind: 0 may show the profile picker on a
 * MainActivity, 1 reports whether the license is valid, 2 whether the UI is idle, and any other
 * kind reads an AtomicBoolean. Each branch casts target without checking, so the target's type
 * must match the kind.
 */
package app.home;

import android.content.Context;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import ru.evrozo.home.MainActivity;

public final class ConditionCheck implements BooleanSupplier {
    public final int kind;
    public final Object target;

    public ConditionCheck(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                SettingsState state = activity.mainView.state;
                // The picker is wanted only when premium is on, the activity is resumed, no
                // dialog, catalog or edit mode is active, recent apps are not being edited, and
                // the preferences hold a "dock" key. If any condition fails the result is false.
                if (state.premium
                        && activity.resumed
                        && !state.dialogShown
                        && !state.inCatalog
                        && !state.editMode
                        && (activity.recentAppsList == null
                                || !activity.recentAppsList.isEditing())
                        && activity
                                .getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                                .contains("dock")) {
                    NamePresenter profiles = activity.documentLoader;
                    // If the presenter is not ready no dialog is shown, yet the method still
                    // returns true because the conditions above held.
                    if (profiles.isReady()) {
                        // Список профилей плюс последний пункт для создания нового.
                        com.google.zxing.qrcode.encoder.ProfileStore store = profiles.store;
                        // The store is loaded before its data is read, and loaded again in the
                        // loop before each activeProfile comparison.
                        store.load();
                        ArrayList list = new ArrayList<>(((HomeConfig) store.data).profiles);
                        int size = list.size();
                        // The extra slot holds the create entry that ProfilePicker mode 0
                        // recognises by index == list size. Example: two profiles fill titles[0]
                        // and titles[1], and choosing index 2 calls handleProfileChoice(1).
                        String[] titles = new String[size + 1];
                        // If no profile id matches activeProfile the first row stays preselected;
                        // with an empty list index 0 is the create entry.
                        int selected = 0;
                        for (int index = 0; index < list.size(); index++) {
                            titles[index] = ((ParamSet) list.get(index)).value;
                            String id = ((ParamSet) list.get(index)).name;
                            store.load();
                            if (id.equals(((HomeConfig) store.data).activeProfile)) {
                                selected = index;
                            }
                        }
                        titles[size] = "Создать профиль";
                        ProfilePicker picker = new ProfilePicker(profiles, list, 0);
                        BackgroundTask2 dontAsk = new BackgroundTask2(profiles, 3);
                        DialogHelper.showListWithActions(profiles.activity, "Кто смотрит?",
                                "У каждого профиля свои обои, часы, приложения на панели и виджеты. Сеть и системные настройки устройства общие.",
                                titles, selected, picker, null,
                                "Не спрашивать при запуске",
                                dontAsk);
                    }
                    return true;
                }
                return false;
            case 1:
                int code = MainActivity.DEFAULT_MODE;
                MainActivity activity2 = (MainActivity) this.target;
                return HomeUtils.hasValidLicense(activity2);
            case 2:
                int code2 = MainActivity.DEFAULT_MODE;
                return ((MainActivity) this.target).isUiIdle();
            default:
                return ((AtomicBoolean) this.target).get();
        }
    }
}
