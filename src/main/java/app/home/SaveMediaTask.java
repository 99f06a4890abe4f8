/*
 * Completes a media import for FilePicker, or discards it. When every condition holds, the media
 * is moved into place, ambient imports are recorded in preferences, and the picker is told the
 * mode was saved. Any failed condition or IO failure cancels the import instead.
 */
package app.home;

import android.content.Context;
import java.io.IOException;

public final class SaveMediaTask implements Runnable {
    public final FilePicker host;
    public final String category;
    public final String mediaType;
    public final String mode;
    public final long timestamp;
    public final MediaImporter saver;
    public final MediaSource callback;

    public SaveMediaTask(FilePicker host, String mediaType, String category, String mode, long timestamp,
            MediaImporter saver, MediaSource callback) {
        this.host = host;
        this.mediaType = mediaType;
        this.category = category;
        this.mode = mode;
        this.timestamp = timestamp;
        this.saver = saver;
        this.callback = callback;
    }

    @Override
    public final void run() {
        MediaImporter mediaImporter = this.saver;
        MediaSource mediaSource = this.callback;
        FilePicker filePicker = this.host;
        // Requires a showing picker; premium, or a plain non-ambient photo import; an import token
        // matching this timestamp, so stale imports are dropped; and a mode that is ambient or
        // equals the current wallpaper. mode must be non-null.
        if (filePicker.isShowing()
                && ((filePicker.state.premium
                        || (this.mediaType == null && "photo".equals(this.category) && !this.mode.equals("ambient")))
                        && filePicker.importToken.matches(this.timestamp)
                        && (this.mode.equals("ambient") || this.mode.equals(filePicker.currentWallpaper())))) {
            try {
                // A false result is turned into an IOException so both failure kinds share one
                // cleanup path with a user message.
                if (!mediaImporter.moveIntoPlace(this.mode, mediaSource)) {
                    throw new IOException();
                }
                if (this.mode.equals("ambient")) {
                    filePicker.context.getSharedPreferences("premium-control", Context.MODE_PRIVATE)
                            .edit()
                            .putString("ambient-mode", "local")
                            .apply();
                }
                // The importer reference is cleared before onSaved runs.
                filePicker.importer = null;
                filePicker.onSaved(this.mode);
                return;
            } catch (IOException unused) {
                filePicker.cancelImport(mediaImporter);
                filePicker.showMessage("Медиа не сохранены. Предыдущий фон оставлен.");
                return;
            }
        }
        // A failed precondition cancels the import without showing a message.
        filePicker.cancelImport(mediaImporter);
    }
}
