/*
 * Deletes one document under a tree URI in two stages. Stage 0 starts a new thread that runs a
 * stage-1 copy with the same arguments. Any other stage does the deletion and posts a
 * FileDeleteTask with the result to the opener's handler.
 */
package app.home;

import android.net.Uri;
import android.os.Handler;
import android.provider.DocumentsContract;

import java.util.List;

public final class DeleteTask implements Runnable {
    public final FileOpener deleter;
    public final Uri uri;
    public final DocumentEntry file;
    public final Runnable callback;
    public final String label;
    public final int position;
    public final List pending;
    public final int stage;

    public DeleteTask(FileOpener deleter, Uri uri, DocumentEntry file, int position, DismissTask callback, String label, List pending, int stage) {
        this.stage = stage;
        this.deleter = deleter;
        this.uri = uri;
        this.file = file;
        this.position = position;
        this.callback = callback;
        this.label = label;
        this.pending = pending;
    }

    @Override
    public void run() {
        switch (stage) {
            case 0: {
                FileOpener deleter = this.deleter;
                // The new task keeps every argument and changes only the stage, so the deletion
                // runs on the new thread rather than in the caller.
                new Thread(new DeleteTask(deleter, uri, file, position, (DismissTask) callback, label, pending, 1), "file-delete").start();
                return;
            }
            default: {
                Uri tree = this.uri;
                DocumentEntry file = this.file;
                FileOpener deleter = this.deleter;
                boolean ok = false;
                try {
                    // file.name is passed as the document ID.
                    Uri child = DocumentsContract.buildDocumentUriUsingTree(tree, file.name);
                    ok = DocumentsContract.deleteDocument(deleter.activity.getContentResolver(), child);
                } catch (Exception ignored) {}

                Handler handler = deleter.handler;
                List pending = this.pending;
                handler.post(new FileDeleteTask(deleter, ok, position, (DismissTask) callback, tree, label, pending));
                return;
            }
        }
    }
}
