/*
 * Reports the outcome of a file delete with a toast and, after a success, closes the dialog and
 * reloads the file list. The result, position, dismiss task and listing arguments are fixed at
 * construction. run does nothing once the activity is finishing or destroyed.
 */
package app.home;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import java.util.List;
import java.util.WeakHashMap;

public final class FileDeleteTask implements Runnable {
    public final FileOpener owner;
    public final boolean deleted;
    public final int position;
    public final Runnable callback;
    public final List items;
    public final Uri uri;
    public final String path;

    public FileDeleteTask(
            FileOpener owner,
            boolean deleted,
            int position,
            DismissTask callback,
            Uri uri,
            String path,
            List items) {
        this.owner = owner;
        this.deleted = deleted;
        this.position = position;
        this.callback = callback;
        this.uri = uri;
        this.path = path;
        this.items = items;
    }

    @Override
    public final void run() {
        FileOpener self = owner;
        Activity activity = self.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        boolean success = deleted;
        String text;
        if (success) {
            text = "Файл удалён";
        } else {
            text = "Не удалось удалить файл";
        }
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();

        // The listing is reloaded only when position still equals the opener's requestCounter and
        // the dialog is still showing. The dialog is dismissed before loadFileList runs.
        if (success && position == self.requestCounter) {
            WeakHashMap states = DialogHelper.backdropStates;
            Runnable runnable = callback;
            if (runnable instanceof DismissTask) {
                DismissTask dismissTask = (DismissTask) runnable;
                if (dismissTask.dialog.isShowing()) {
                    dismissTask.run();
                    self.loadFileList(uri, path, items);
                }
            }
        }
    }
}
