/*
 * Handles a pick from three kinds of list, chosen by the constructor used, which sets kind. Kind 0
 * browses a document tree: it walks back up the path stack, enters a directory or opens a file
 * through FileOpener. Kind 1 moves one button within the saved button order and stores it through
 * LayoutManager. Kind 2 delivers a search result to a consumer. The untyped fields hold different
 * types per kind and are cast back in the matching case.
 */
package app.home;

import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Обработчики выбора пункта списка: файлы, порядок кнопок и результаты поиска. */
public final class ItemCallback implements IndexCallback {
    /**
     * This is 0 for file browsing, 1 for button order and 2 for search; it selects the branch in
     * onIndexSelected.
     */
    public final int kind;
    public final Object target;
    public final int offset;
    public final String path;
    public final Object entries;
    public final Object extra;
    public final Object uri;

    public ItemCallback(FileOpener target, int offset, List entries, Uri uri, ArrayList extra, String path) {
        this.kind = 0;
        this.target = target;
        this.offset = offset;
        this.entries = entries;
        this.uri = uri;
        this.extra = extra;
        this.path = path;
    }

    @Override
    public final void onIndexSelected(int index) {
        switch (this.kind) {
            case 0: {
                FileOpener opener = (FileOpener) this.target;
                opener.getClass();
                int fileStart = this.offset;
                List entries = (List) this.entries;
                Uri uri = (Uri) this.uri;
                DocumentEntry entry;
                // Indexes below offset are navigation rows. The last element of a copy of the path
                // stack is the path to load, and the rest becomes the new stack.
                if (index < fileStart) {
                    ArrayList list = new ArrayList(entries);
                    opener.loadFileList(uri, (String) list.remove(list.size() - 1), list);
                } else {
                    entry = (DocumentEntry) ((List) this.extra).get(index - fileStart);
                    // Opening a directory pushes the current path onto a copied stack, so picking
                    // a navigation row later can return here.
                    if (entry.isDirectory()) {
                        ArrayList list = new ArrayList(entries);
                        list.add(this.path);
                        opener.loadFileList(uri, entry.name, list);
                    } else {
                        // A file is opened as a document Uri built from the tree Uri and the
                        // entry's name.
                        opener.handleViewUri(DocumentsContract.buildDocumentUriUsingTree(uri, entry.name));
                    }
                }
                return;
            }
            case 1: {
                LayoutManager manager = (LayoutManager) this.target;
                if (manager.canShowDialog()) {
                    String stored = manager.preferences.getString("personal-profiles-v1", "");
                    // path holds the profile setting as it was when the list was shown. If the
                    // stored value has changed since, the move is refused so that it cannot apply
                    // to a different order.
                    if (!this.path.equals(stored)) {
                        Toast.makeText(manager.activity, "Настройки изменились. Повторите выбор кнопки", Toast.LENGTH_LONG).show();
                    } else {
                        int from = this.offset;
                        Runnable done = (Runnable) this.entries;
                        // Picking the item's own position changes nothing and only runs the
                        // completion callback.
                        if (index != from) {
                            // The order is round-tripped through the encoder and parser before it
                            // is edited in place.
                            int[] order = HomeUtils.parseButtonOrder(HomeUtils.encodeButtonOrder(
                                    (int[]) this.extra));
                            // The item is removed at from and inserted at index, shifting the
                            // items between. Example: with [a,b,c,d], from 1 and index 3, c and d
                            // shift left to give [a,c,d,d], and b is placed last to give
                            // [a,c,d,b]. With from 3 and index 1, b and c shift right and d goes
                            // to slot 1, giving [a,d,b,c].
                            if (from >= 0 && index >= 0 && from < order.length && index < order.length) {
                                int moved = order[from];
                                if (from < index) {
                                    System.arraycopy(order, from + 1, order, from, index - from);
                                } else if (from > index) {
                                    System.arraycopy(order, index, order, index + 1, from - index);
                                }
                                order[index] = moved;
                                String encoded = HomeUtils.encodeButtonOrder(order);
                                ProfileAction action = new ProfileAction(encoded, 0);
                                // If saving fails, the completion callback is not run.
                                if (!manager.saveLayout((String) this.uri, action)) {
                                    return;
                                }
                                SettingsState settings = manager.profile;
                                // On screen 1 the cursor follows the moved button to its new slot.
                                if (settings.screen == 1) {
                                    settings.cursor = index;
                                }
                            } else {
                                throw new IllegalArgumentException("Неверное место");
                            }
                        }
                        done.run();
                    }
                }
                return;
            }
            default: {
                int offset = this.offset;
                String path = this.path;
                // Results are used only if the query and offset are still current, so answers to
                // an older search are dropped.
                if (((SearchClient) this.target).isCurrent(path, offset)) {
                    List entries = (List) this.entries;
                    // The row one past the last result is an extra action row, so it runs the
                    // stored runnable instead of the consumer.
                    if (index == entries.size()) {
                        ((Runnable) this.extra).run();
                    } else {
                        Object item = entries.get(index);
                        ((Consumer) this.uri).accept(item);
                    }
                }
                return;
            }
        }
    }

    public ItemCallback(LayoutManager target, String path, int offset, Runnable entries, int[] extra, String uri) {
        this.kind = 1;
        this.target = target;
        this.path = path;
        this.offset = offset;
        this.entries = entries;
        this.extra = extra;
        this.uri = uri;
    }

    public ItemCallback(SearchClient target, int offset, String path, ArrayList entries, ActionRunnable extra,
                        ActivityCallback uri) {
        this.kind = 2;
        this.target = target;
        this.offset = offset;
        this.path = path;
        this.entries = entries;
        this.extra = extra;
        this.uri = uri;
    }
}
