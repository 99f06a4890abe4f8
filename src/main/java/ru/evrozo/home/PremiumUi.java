package ru.evrozo.home;

import android.app.Activity;

import app.home.DialogHelper;
import app.home.SettingsState;
import app.home.IndexCallback;

/**
 * Premium UI gate; premium rows are hidden in this build.
 */
public final class PremiumUi {
    private PremiumUi() {}
    public static boolean enabled() {
        return false;
    }
    /** Drops row 5 from a ten-row home menu. */
    public static String[] homeRows(String[] rows) {
        // Only ten-row arrays are trimmed, to nine rows without index 5. Other lengths pass
        // through unchanged.
        if (enabled() || rows.length != 10) return rows;
        String[] result = new String[rows.length - 1];
        System.arraycopy(rows, 0, result, 0, 5);
        System.arraycopy(rows, 6, result, 5, result.length - 5);
        return result;
    }
    /** Maps a shown row index back past the dropped row 5. */
    public static int homeAction(SettingsState state, int itemIdx) {
        // Applies only in the start menu. Shown index 5 maps to original row 6, and so on.
        if (enabled() || !state.premium || itemIdx < 5) return itemIdx;
        return itemIdx + 1;
    }
    /** Replaces the first two rows with a single "Свои фото" row. */
    public static String[] wallpaperRows(SettingsState state, String[] rows) {
        if (enabled() || state.premium) return rows;
        // Needs at least three rows. Fewer throws, since the result length is rows.length - 2.
        String[] result = new String[rows.length - 2]; result[0] = "Свои фото";
        System.arraycopy(rows, 2, result, 1, result.length - 1); return result;
    }
    public static int wallpaperAction(SettingsState state, int itemIdx) {
        // Shown 0 stays 0, and other indices skip the removed row: shown 1 maps to row 2.
        if (enabled() || state.premium || itemIdx <= 0) return itemIdx; return itemIdx + 1;
    }
    public static void showPhotoOptions(Activity activity, String title, String body,
            String[] premiumItems, final int local, IndexCallback callback) {
        // A negative local offers only the first item. Selecting it yields 0, and any other choice
        // yields local.
        String[] items = local < 0 ? new String[]{premiumItems[0]}
                : new String[]{premiumItems[0], premiumItems[local]};
        DialogHelper.showList(activity, "Свои фото и видео".equals(title) ? "Свои фото" : title,
                body, items, -1, index -> callback.onIndexSelected(index == 0 ? 0 : local));
    }
}
