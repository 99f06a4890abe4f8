/*
 * Applies the choice from a film-mark dialog. It turns the tapped index into a new mark value and
 * flag, saves them for the captured profile and refreshes the hub. Taps are dropped when the hub
 * is inactive or its profile has changed.
 */
package app.home;

import java.io.IOException;

public final class MarkConfirmListener implements IndexCallback {
    public final CinemaHub sheet;
    public final String key;
    public final int position;
    public final boolean checked;
    public final Entry entry;

    public MarkConfirmListener(CinemaHub sheet, String key, int position, boolean checked, Entry entry) {
        this.sheet = sheet;
        this.key = key;
        this.position = position;
        this.checked = checked;
        this.entry = entry;
    }

    @Override
    public final void onIndexSelected(int which) {
        CinemaHub hub = this.sheet;
        if (!hub.isActive()) {
            return;
        }
        String current = hub.currentProfileKey();
        String key = this.key;
        if (!key.equals(current)) {
            return;
        }
        Entry entry = this.entry;
        int previous = this.position;
        int nextAction;
        // Index 0 toggles the mark between 1 and 0, and index 1 toggles it between -1 and 0. Index
        // 2 flips the flag, index 3 clears both, and any other index keeps both. Example: previous
        // 1 with which 0 gives 0.
        if (which == 0) {
            nextAction = previous != 1 ? 1 : 0;
        } else if (which == 1) {
            nextAction = previous != -1 ? -1 : 0;
        } else {
            nextAction = 3 == which ? 0 : previous;
        }
        boolean nextFlag;
        if (which == 2) {
            nextFlag = !this.checked;
        } else {
            nextFlag = 3 == which ? false : this.checked;
        }
        try {
            // The store is written before hub.marks is replaced, so a failed save leaves the
            // in-memory marks unchanged. On failure profileKey is cleared and an error toast is
            // shown.
            HomeModel it = hub.marks.setFilmMark(entry.title, entry.source, nextAction, nextFlag);
            hub.marksStore.saveMarks(key, it);
            hub.marks = it;
            hub.resetSession();
            hub.computeStatuses();
            hub.onDone.run();
            hub.showToast("Отметка сохранена");
        } catch (RuntimeException | IOException e) {
            hub.profileKey = "";
            hub.showToast("Не удалось подтвердить сохранение отметки");
        }
    }
}
