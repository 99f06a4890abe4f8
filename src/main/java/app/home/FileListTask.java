/*
 * A Runnable with two jobs, selected by which constructor built it. Mode 1 runs with a FileOpener:
 * it drops results from superseded requests and then either toasts a message or shows a dialog
 * listing folder entries with click and long-press callbacks. Mode 0 runs with a ContentLoader: it
 * refreshes the cached catalogue when needed, checks the license, builds the entry list and a
 * label map, and posts them with any error text to the loader's main handler. The fields are
 * shared by both modes with different meanings, which is why they are typed Object or raw List.
 */
package app.home;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public final class FileListTask implements Runnable {
    /**
     * 0 from the ContentLoader constructor, 1 from the FileOpener constructor; the switch sends
     * any value other than 0 to the FileOpener branch.
     */
    public final int mode;
    public final Object owner;
    public final int token;
    public final String path;
    public final List folders;
    public final List items;
    public final Object source;
    public final Object label;

    public FileListTask(ContentLoader owner, int token, String path, ArrayList folders, HomeModel source, ArrayList items, FilmSelectionTask label) {
        this.mode = 0;
        this.owner = owner;
        this.token = token;
        this.path = path;
        this.folders = folders;
        this.source = source;
        this.items = items;
        this.label = label;
    }

    public FileListTask(FileOpener owner, int token, String path, List folders, ArrayList items, Uri source, String label) {
        this.mode = 1;
        this.owner = owner;
        this.token = token;
        this.path = path;
        this.folders = folders;
        this.items = items;
        this.source = source;
        this.label = label;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            default:
                FileOpener opener = (FileOpener)this.owner;
                // Cleared before the token check, so even a superseded request frees the opener.
                opener.busy.set(false);
                // A newer request has changed requestCounter, so this result is dropped.
                if (this.token != opener.requestCounter) {
                    return;
                }

                Activity activity = opener.activity;
                // No toast or dialog is shown for an activity that is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // A non-null path holds a message, which is shown as a long toast instead of
                    // the list.
                    if (this.path == null) {
                        ArrayList<String> displayItems = new ArrayList<String>();
                        List<DocumentEntry> folderItems = this.folders;
                        // The back row exists only when there is a folder stack; it shifts every
                        // item one row down, which is the offset passed to both callbacks.
                        if (!folderItems.isEmpty()) {
                            displayItems.add("← Назад в папку");
                        }

                        Iterator<DocumentEntry> fileIterator = this.items.iterator();

                        while (true) {
                            String prefix;
                            DocumentEntry item;
                            // ArrayList.add always returns true, so this do-while adds one row per
                            // item and leaves only through the return when the iterator runs out.
                            // Example: a directory "A" and a file "b" give the rows "Папка · A"
                            // and "b".
                            do {
                                if (!fileIterator.hasNext()) {
                                    int offset = folderItems.isEmpty() ? 0 : 1;
                                    StringBuilder title = new StringBuilder();
                                    title.append("Файлы · ").append(this.items.size());
                                    // A list of exactly 500 items is marked in the title as
                                    // showing the first 500.
                                    String suffix = this.items.size() == 500 ? " (первые 500)" : "";
                                    title.append(suffix);
                                    // With a back row present, the list is never empty and no
                                    // empty-folder message appears.
                                    String message = displayItems.isEmpty() ? "Папка пуста" : null;
                                    String[] finalDisplayItems = displayItems.toArray(new String[0]);
                                    ArrayList finalItems = (ArrayList) this.items;
                                    Object finalSource = this.source;
                                    Object finalToken = this.label;
                                    ItemCallback onClick = new ItemCallback(opener, offset, folderItems, (Uri)finalSource, finalItems, (String)finalToken);
                                    LaunchCallbackTask onLongPress = new LaunchCallbackTask(opener, offset, finalItems, (Uri)finalSource, this.token, (String)finalToken, folderItems);
                                    DialogHelper.showListWithActions(opener.activity, title.toString(), message, finalDisplayItems, -1, onClick, onLongPress, null, null);
                                    return;
                                }

                                item = fileIterator.next();
                                prefix = item.isDirectory() ? "Папка · " : "";
                            } while(displayItems.add(prefix + item.id));

                        }
                    } else {
                        Toast.makeText(activity, this.path, Toast.LENGTH_LONG).show();
                    }
                }

                return;
            case 0:
                int token = this.token;
                String path = this.path;
                List folders = this.folders;
                HomeModel homeModel = (HomeModel)this.source;
                List items = this.items;
                ContentLoader contentLoader = (ContentLoader)this.owner;
                HashMap<String, String> labels = new HashMap<String, String>();
                Entry[] entries = null;
                String summary;
                String error;
                try {
                    // The catalogue is reused for up to 3600000 ms (one hour) of elapsedRealtime
                    // and is reloaded when it is absent or older than that.
                    if (contentLoader.result == null || SystemClock.elapsedRealtime() - contentLoader.timestamp > 3600000L) {
                        contentLoader.result = contentLoader.loadCinemaCatalogue();
                        contentLoader.timestamp = SystemClock.elapsedRealtime();
                    }

                    // A missing license throws into the catch below and ends with the same error
                    // text as a failed load.
                    if (!HomeUtils.hasValidLicense(contentLoader.activity)) {
                        throw new IOException();
                    }

                    List snapshots = contentLoader.result.buildList(token, path, folders, homeModel, new Random(), (ArrayList) items);
                    int count = snapshots.size();
                    entries = new Entry[count];

                    int index;
                    for(index = 0; index < count; ++index) {
                        Snapshot snapshot = (Snapshot)snapshots.get(index);
                        Entry entry = snapshot.source;
                        String entryLabel = snapshot.label;
                        entries[index] = entry;
                        // Only non-empty labels are stored, keyed by "title|source"; two entries
                        // with the same key keep the later label.
                        if(!entryLabel.isEmpty()) {
                            labels.put(entry.title + "|" + entry.source, entryLabel);
                        }
                    }

                    summary = (String)contentLoader.result.summary;
                    error = null;
                } catch (Exception e) {
                    // Any exception becomes this user-facing error with an empty summary.
                    error = "Сервис подборок недоступен";
                    summary = "";
                }

                Handler mainHandler = contentLoader.mainHandler;
                FilmSelectionTask selectionTask = (FilmSelectionTask)this.label;
                // UI work is handed to the main thread; SafeDispatch receives entries, labels,
                // error and summary together.
                mainHandler.post(new SafeDispatch(contentLoader, selectionTask, entries, labels, error, summary));
                return;
        }
    }
}
