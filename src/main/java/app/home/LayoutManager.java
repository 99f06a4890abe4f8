/*
 * Keeps the control-button order and the Wi-Fi/VPN indicator placement for the current profile.
 * loadLayoutSettings copies them from preferences into a SettingsState, and the show methods open
 * list dialogs whose callbacks later save through saveLayout. Each dialog captures the active
 * profile name when it opens, and saveLayout reloads the ProfileStore and refuses to write if that
 * profile has changed meanwhile. After a successful edit the settings are reloaded into the shared
 * SettingsState and onSaved runs.
 */
package app.home;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.zxing.qrcode.encoder.ProfileStore;

import java.util.Arrays;

public final class LayoutManager {
    public final Activity activity;
    public final SettingsState profile;
    public final Runnable onSaved;
    public final SharedPreferences preferences;

    public LayoutManager(
            final Activity activity,
            final SettingsState profile,
            final Runnable onSaved
    ) {
        super();
        this.activity = activity;
        this.profile = profile;
        this.onSaved = onSaved;
        preferences = activity.getPreferences(Activity.MODE_PRIVATE);
    }

    /**
     * The position reads fall back to 0, and order parsing falls back to the default ids, when a
     * stored value has the wrong type or cannot be parsed.
     */
    public static void loadLayoutSettings(final SharedPreferences preferences, final SettingsState s) {
        s.statusLayout = BenchmarkHost.readBoolean(preferences, s.premium, "extraStatusLayout");
        s.controlLayout = BenchmarkHost.readBoolean(preferences, s.premium, "extraControlLayout");
        try {
            // Clamps to 0..5, so a stored 9 becomes 5 and -2 becomes 0; getInt throws
            // ClassCastException when the key holds a non-int, which resets the position to 0.
            s.wifiPosition = Math.max(0, Math.min(5, preferences.getInt("statusWifiPosition", 0)));
        } catch (final ClassCastException ignored) {
            s.wifiPosition = 0;
        }
        try {
            s.vpnPosition = Math.max(0, Math.min(5, preferences.getInt("statusVpnPosition", 0)));
        } catch (final ClassCastException ignored) {
            s.vpnPosition = 0;
        }
        try {
            s.buttonOrder = HomeUtils.parseButtonOrder(preferences.getString("controlOrder", ""));
        } catch (final RuntimeException ignored) {
            // Cloned so that later edits to s.buttonOrder cannot change the shared default array.
            s.buttonOrder = HomeUtils.buttonIds.clone();
        }
    }

    public boolean canShowDialog() {
        // Checked before each dialog and again before saving, since showing UI on a finishing or
        // destroyed activity fails.
        return profile.premium && !activity.isFinishing() && !activity.isDestroyed();
    }

    public void showReorderDialog() {
        if (!canShowDialog()) {
            return;
        }
        final String profileKey = loadCurrentOrderKey();
        // Uses the custom order only when controlLayout is on, otherwise the defaults; the clone
        // lets the dialog rearrange its own copy without touching profile state or
        // HomeUtils.buttonIds.
        final int[] order = (profile.controlLayout ? profile.buttonOrder : HomeUtils.buttonIds).clone();
        // copyOf pads the labels with one null slot, which becomes the reset entry: six buttons
        // give seven items, and index 6 means reset.
        final String[] items = Arrays.copyOf(formatOrderLabels(order), order.length + 1);
        items[order.length] = "Вернуть исходный порядок";
        final ChoiceListener callback = new ChoiceListener(3, this, order, profileKey);
        DialogHelper.showList(
                activity,
                "Расположение кнопок управления",
                "Выберите кнопку, затем её новое место. Все команды сохраняются. Порядок относится только к текущему профилю. К этому выбору можно перейти долгим нажатием OK на кнопке панели.",
                items,
                -1,
                callback
        );
    }

    public void showMoveDialog(String key, int[] order, int index, Runnable action) {
        if (!canShowDialog()) {
            return;
        }
        final String profileKey = preferences.getString("personal-profiles-v1", "");
        // order[index] must exist, so index has to lie within the order array.
        final String itemTitle = ButtonNames.itemTitle(order[index]);
        final String[] items = formatOrderLabels(order);
        final ItemCallback callback = new ItemCallback(this, profileKey, index, action, order, key);
        DialogHelper.showList(
                activity,
                "Куда переместить «" + itemTitle + "»?",
                "Выбранная кнопка займёт это место, остальные сдвинутся. Назад — оставить прежний порядок.",
                items,
                index,
                callback
        );
    }

    /**
     * Builds and loads a fresh ProfileStore on every call, so it reflects what is saved now rather
     * than a cached value.
     */
    public String loadCurrentOrderKey() {
        final ProfileStore store = new ProfileStore(preferences);
        store.load();
        return ((HomeConfig) store.data).activeProfile;
    }

    public boolean saveLayout(final String key, final ResultCallback update) {
        final Activity activity = this.activity;
        final SharedPreferences preferences = this.preferences;
        if (!canShowDialog()) {
            return false;
        }
        try {
            final ProfileStore store = new ProfileStore(preferences);
            store.load();
            // Guards against the active profile changing between opening the dialog and confirming
            // it; on a mismatch nothing is written.
            if (!((HomeConfig) store.data).activeProfile.equals(key)) {
                Toast.makeText(activity, "Профиль изменился. Откройте настройку заново", Toast.LENGTH_LONG).show();
                return false;
            }
            store.edit(update, true);
            // Reloads from preferences after the edit, so profile matches what was stored before
            // onSaved runs.
            loadLayoutSettings(preferences, profile);
            onSaved.run();
            return true;
        } catch (final RuntimeException e) {
            Toast.makeText(activity, "Не удалось сохранить расположение. Предыдущий выбор сохранён", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public void showIndicatorDialog() {
        if (!canShowDialog()) {
            return;
        }
        final String key = loadCurrentOrderKey();
        final String[] items = {
                profile.statusLayout ? "Использовать исходное расположение" : "Включить своё расположение",
                "Расположение Wi-Fi",
                "Сбросить расположение значков"
        };
        final IndicatorDialogListener callback = new IndicatorDialogListener(this, key, 2);
        DialogHelper.showList(
                activity,
                "Значки Wi-Fi и VPN",
                "Выберите положение кнопки Wi-Fi. Зелёная надпись VPN появляется при активном VPN.",
                items,
                -1,
                callback
        );
    }

    public static String[] formatOrderLabels(int[] order) {
        String[] labels = new String[order.length];
        for (int index = 0; index < order.length; index++) {
            // Numbers from 1: order {4, 1} gives "1. " plus the title of 4, then "2. " plus the
            // title of 1.
            labels[index] = (index + 1) + ". " + ButtonNames.itemTitle(order[index]);
        }
        return labels;
    }

}
