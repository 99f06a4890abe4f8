/*
 * Handles a tapped row in a list dialog, with the behaviour chosen by kind. Kind 0 asks the user
 * to confirm stopping an app, kind 1 passes a media item to a callback, and any other value saves
 * a new interval for a media source. The fields are held as Object because their types depend on
 * kind, and each branch casts them back.
 */
package app.home;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class ItemActionListener implements IndexCallback {
    public final Object owner;
    public final Object items;
    public final Object labels;
    public final String path;
    public final int kind;

    /**
     * Always builds kind 0. seen holds package names and states holds the matching display names,
     * both indexed by dialog row. host is kept in path and later used as the confirmation title.
     */
    public ItemActionListener(SettingsHost owner, ArrayList seen, String[] states, String host) {
        this.owner = owner;
        this.items = seen;
        this.labels = states;
        this.path = host;
        this.kind = 0;
    }

    public ItemActionListener(Object owner, String path, Object items, Object labels, int kind) {
        this.owner = owner;
        this.path = path;
        this.items = items;
        this.labels = labels;
        this.kind = kind;
    }

    @Override
    public final void onIndexSelected(int which) {
        switch (this.kind) {
            case 1: {
                CinemaHub hub = (CinemaHub) this.owner;
                // The dialog can outlive its screen or profile. Taps are ignored unless the hub is
                // still active and its current profile key equals the one captured in path.
                if (!hub.isActive()) {
                    return;
                }
                String current = hub.currentProfileKey();
                String key = this.path;
                if (!key.equals(current)) {
                    return;
                }
                List list = (List) this.items;
                String item = (String) list.get(which);
                Activity a = hub.activity;
                // The item goes to the consumer stored in labels only when MediaLibrary can build
                // a launch intent for it; otherwise the tap does nothing.
                if (new MediaLibrary(a).getLaunchIntent(item) != null) {
                    String chosen = (String) list.get(which);
                    ((Consumer) this.labels).accept(chosen);
                    return;
                }
                return;
            }
            default: {
                // In this branch, items is the source being edited and labels is an int array of
                // choices. The copy keeps id, type, label and count, swaps in the chosen value and
                // is saved under path. On success the picker refreshes that path; on failure it
                // shows a message.
                FilePicker fp = (FilePicker) this.owner;
                MediaSource ms = (MediaSource) this.items;
                String src = ms.id;
                int value = ((int[]) this.labels)[which];
                int count = ms.count;
                String type = ms.type;
                String provider = ms.label;
                MediaSource copy = new MediaSource(src, type, provider, count, value);
                MediaLibrary library = fp.library;
                if (library.saveItem(this.path, copy)) {
                    fp.refresh(this.path);
                    return;
                } else {
                    fp.showMessage("Интервал не сохранён");
                    return;
                }
            }
            case 0: {
                SettingsHost ds = (SettingsHost) this.owner;
                Object packageName = ((List) this.items).get(which);
                String[] names = (String[]) this.labels;
                StringBuilder sb = new StringBuilder("Остановить «");
                sb.append(names[which]);
                sb.append("»?");
                String plot = sb.toString();
                String title = this.path;
                // ActionRunnable mode 1 runs only when the user agrees; dismissing the dialog
                // stops nothing.
                ActionRunnable onAgree = new ActionRunnable(ds, title, (String) packageName, 1);
                String uncertain = "Воспроизведение и фоновые задачи этого приложения прекратятся. Данные приложения сохранятся.";
                String label = "Остановить";
                DialogHelper.showMessage(ds.activity, plot, uncertain, label, onAgree);
                return;
            }
        }
    }
}
