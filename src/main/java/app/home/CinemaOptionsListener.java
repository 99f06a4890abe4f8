/*
 * Handles picks from the cinema settings dialogs on a CinemaHub. Kind 0 takes a placement choice,
 * and any other kind serves the main options menu, whose rows toggle the feature or open the
 * placement picker, genres, installed apps or the marks list. The placement row builds a kind 0
 * listener of this class, and the marks row builds a ChoiceListener of kind 1, so the dialogs
 * chain through these two classes. Both paths that change settings end by running onDone.
 */
package app.home;

import java.util.ArrayList;
import java.util.List;

public final class CinemaOptionsListener implements IndexCallback {
    public final int kind;
    public final CinemaHub presenter;

    public CinemaOptionsListener(CinemaHub coordinator, int kind) {
        this.kind = kind;
        this.presenter = coordinator;
    }

    @Override
    public final void onIndexSelected(int index) {
        switch (kind) {
            case 0: {
                CinemaHub self = presenter;
                SettingsState state = self.settings;
                // Stores the picked row both in the live state and under cinemaPlacement in
                // preferences.
                state.cinemaPlacement = index;
                self.preferences.edit().putInt("cinemaPlacement", index).apply();
                // Focus is recomputed only on screen 0. Focus goes to 2 with the menu active when
                // isWallpaperActive holds, otherwise to 1 with the menu inactive. The selection
                // moves to index dockLabels.length when isAddSlot reports that slot.
                if (state.screen == 0) {
                    state.focusTarget = (state.menuActive = ButtonNames.isWallpaperActive(state)) ? 2 : 1;
                    if (ButtonNames.isAddSlot(state, state.dockLabels.length)) {
                        state.selectedIndex = state.dockLabels.length;
                    }
                }
                self.onDone.run();
                return;
            }
            default: {
                CinemaHub self = presenter;
                SettingsState state = presenter.settings;
                if (index == 0) {
                    // Resets the session before flipping the flag, then saves the new value to
                    // preferences.
                    self.resetSession();
                    state.cinemaEnabled = !state.cinemaEnabled;
                    self.preferences.edit()
                            .putBoolean("cinemaEnabled", state.cinemaEnabled)
                            .apply();

                    // Turning the feature off while on screen 24 returns to screen 0, with the
                    // menu active and focus 1.
                    if (!state.cinemaEnabled && state.screen == 24) {
                        state.screen = 0;
                        state.menuActive = true;
                        state.focusTarget = 1;
                    }

                    self.onDone.run();
                    return;
                }
                if (index == 1) {
                    final String[] items = {"В панели приложений", "Рядом с панелью управления"};
                    int checked = state.cinemaPlacement;
                    // Opens the placement list with the current placement checked, and its pick
                    // comes back to kind 0 above.
                    CinemaOptionsListener callback = new CinemaOptionsListener(self, 0);
                    DialogHelper.showList(self.activity, "Расположение кнопки",
                            "Для текущего профиля", items, checked, callback);
                    return;
                }
                if (index == 2) {
                    self.showGenreDialog();
                    return;
                }
                if (index == 3) {
                    SettingsConsumer2 callback = new SettingsConsumer2(self, 0);
                    self.queryInstalledApps(callback);
                    return;
                }

                // Any row from 4 up refreshes the marks and, if they cannot be read, offers only
                // the reset.
                self.refreshMarks();
                if (!self.marksReadable) {
                    self.confirmReset("Сохранённые отметки повреждены. Подборки и настройки профиля останутся.");
                    return;
                }

                List<FilmMark> marks = self.marks.recentMarks();
                if (marks.isEmpty()) {
                    StaticCacheTask task = new StaticCacheTask(0);
                    DialogHelper.showMessage(self.activity,
                            "Оценки и просмотренное",
                            "Пока нет отметок. Выберите фильм и нажмите «Оценить фильм». "
                            + "Отметки каждого профиля сохраняются отдельно на этом устройстве.",
                            "Понятно", task);
                } else {
                    // Each label is title · source followed by a description line. The reset row
                    // is added last, so its index equals marks.size(), which ChoiceListener kind 1
                    // checks. The profile key is captured so that listener can ignore the pick if
                    // the profile has changed.
                    final String owner = self.profileKey;
                    List<String> labels = new ArrayList<>();
                    for (FilmMark mark : marks) {
                        String summary = mark.title + " · " + mark.source + "\n"
                                + self.marks.describe(mark.title, mark.source);
                        labels.add(summary);
                    }
                    labels.add("Сбросить все отметки профиля");
                    String[] itemArray = labels.toArray(new String[0]);
                    ChoiceListener callback = new ChoiceListener(self, owner, marks, 1);
                    String message = "Последние 50 отмеченных фильмов. "
                            + "Просмотренные и не понравившиеся исключаются из новых подборок. "
                            + "Любимым жанрам из встроенного каталога отдаётся предпочтение.";
                    DialogHelper.showList(self.activity, "Оценки и просмотренное",
                            message, itemArray, -1, callback);
                }
                return;
            }
        }
    }
}
