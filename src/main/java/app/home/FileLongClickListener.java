/*
 * Turns a long press on a file row into a delete confirmation. The LaunchCallbackTask it holds
 * carries the FileOpener, the offset where file rows begin, the entry list, the tree Uri and the
 * values handed to DeleteTask. The current dialog is wrapped in a DismissTask so the delete can
 * close it.
 */
package app.home;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.List;

/** Долгое нажатие на файл предлагает удалить его. */
public final class FileLongClickListener implements AdapterView.OnItemLongClickListener {
    public final LaunchCallbackTask state;
    public final DialogHelper dialogs;

    public FileLongClickListener(LaunchCallbackTask state, DialogHelper dialogs) {
        this.state = state;
        this.dialogs = dialogs;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        DismissTask dismiss = new DismissTask(this.dialogs.dialog);
        LaunchCallbackTask task = this.state;
        FileOpener opener = (FileOpener) task.owner;
        opener.getClass();
        // Rows before this offset are not files. A long press there does nothing, but returning
        // true still consumes it. Example: with offset 2, position 5 reads entry 3.
        int fileStart = task.index;
        if (position >= fileStart) {
            DocumentEntry entry = (DocumentEntry) ((List) task.profileId).get(position - fileStart);
            boolean directory = entry.isDirectory();
            Activity activity = opener.activity;
            // Only non-directory entries with flag bit 4 set get the confirmation; every other
            // entry gets a short toast.
            if (!directory && (entry.flags & 4) != 0) {
                DialogHelper.showMessage(activity, "Удалить файл?", entry.id 
                        + "\n\nФайл будет удалён из выбранной папки. Отменить удаление через tvOS HOME нельзя.", 
                        "Удалить", new DeleteTask(opener, (Uri) task.callback, entry, task.mode, dismiss, 
                        task.prefsKey, (List) task.values, 0));
            } else {
                Toast.makeText(activity, "Удаление этого элемента недоступно", Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }
}
