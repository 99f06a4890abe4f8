/*
 * Acts on the row picked in an options dialog for the item named by value. Rows equal to optionA
 * or optionB open or remove the item. Rows 0 to 2 set its source type to photo, folder or video. A
 * higher row either clears the saved source and resets a preference, or opens a photo-interval
 * list when row 3 is picked for a folder source. Without premium, rows 1 and 2 run onReady.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;

public final class ModeSelectCallback
implements IndexCallback {
    public final FilePicker host;
    public final int optionA;
    public final String value;
    public final int optionB;
    public final MediaSource previous;

    public ModeSelectCallback(FilePicker host, int optionA, String value, int optionB, MediaSource previous) {
        this.host = host;
        this.optionA = optionA;
        this.value = value;
        this.optionB = optionB;
        this.previous = previous;
    }

    @Override
    public final void onIndexSelected(int which) {
        // Without premium, only index 0 and indexes from 3 up are handled here. Indexes 1 and 2
        // run onReady instead.
        if (this.host.state.premium || which == 0 || which >= 3) {
            // optionA and optionB are checked before the fixed rows, so if either equals 0, 1 or
            // 2, that row opens or removes the item instead of setting a type.
            if (which == this.optionA) {
                this.host.openItem(this.value);
            } else if (which == this.optionB) {
                this.host.removeItem(this.value);
            } else if (which < 3) {
                String type = which == 0 ? "photo" : (which == 1 ? "folder" : "video");
                this.host.setSource(this.value, type);
            } else {
                // Seconds for each interval label. The row whose value matches the previous
                // source's interval is preselected, so 60 gives row 2; no match leaves -1.
                int[] values = new int[]{15, 30, 60, 300};
                if (this.previous == null || !this.previous.type.equals("folder") || which != 3) {
                    // On a successful save, the "ambient" item sets ambient-mode to wallpaper in
                    // the premium-control preferences, and any other item sets wallpaper to 0 in
                    // the activity's preferences.
                    if (this.host.library.saveItem(this.value, null)) {
                        SharedPreferences.Editor editor = this.value.equals("ambient") ? this.host.activity.getSharedPreferences("premium-control", Context.MODE_PRIVATE).edit().putString("ambient-mode", "wallpaper") : this.host.activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("wallpaper", 0);
                        editor.apply();
                        this.host.refresh(this.value);
                    } else {
                        this.host.showMessage("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u043d\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430");
                    }
                } else if (this.host.isAllowedMode("folder")) {
                    String description = this.host.describeInterval(this.value);
                    String[] labels = new String[]{"\u041a\u0430\u0436\u0434\u044b\u0435 15 \u0441\u0435\u043a\u0443\u043d\u0434", "\u041a\u0430\u0436\u0434\u044b\u0435 30 \u0441\u0435\u043a\u0443\u043d\u0434", "\u041a\u0430\u0436\u0434\u0443\u044e \u043c\u0438\u043d\u0443\u0442\u0443", "\u041a\u0430\u0436\u0434\u044b\u0435 5 \u043c\u0438\u043d\u0443\u0442"};
                    MediaSource source = this.previous;
                    ItemActionListener callback = new ItemActionListener(this.host, this.value, source, values, 2);
                    int selected = -1;
                    for (int index = 0; index < 4; ++index) {
                        if (values[index] != source.intervalSeconds) continue;
                        selected = index;
                        break;
                    }
                    DialogHelper.showList(this.host.activity, "\u0421\u043c\u0435\u043d\u0430 \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0439", description, labels, selected, callback);
                }
            }
        } else {
            this.host.onReady.run();
        }
    }
}
