/*
 * Delivers the outcome of a media operation back to a FilePicker. The constructor taking a profile
 * name and Uri makes kind 1, which opens the chosen photo. The constructor taking an importer and
 * an error makes kind 0, which reports an import failure. Both kinds drop results that have gone
 * stale.
 */
package app.home;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;

public final class MediaResultTask implements Runnable {
    public final int kind;
    public final FilePicker owner;
    public final long token;
    public final Object payload;
    public final Object extra;

    public MediaResultTask(FilePicker owner, long token, String profileName, Uri uri) {
        this.kind = 1;
        this.owner = owner;
        this.token = token;
        this.payload = profileName;
        this.extra = uri;
    }

    public MediaResultTask(FilePicker fp, MediaImporter prep, long id, Throwable err) {
        this.kind = 0;
        this.owner = fp;
        this.payload = prep;
        this.token = id;
        this.extra = err;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                FilePicker outer = this.owner;
                // A result is dropped when the picker is no longer showing, or when a newer import
                // has replaced this importer or token, so an old failure cannot cancel or report
                // on a later import.
                if (outer.isShowing()) {
                    MediaImporter prep = (MediaImporter) this.payload;
                    if (outer.importer == prep && outer.importToken.matches(this.token)) {
                        outer.cancelImport(prep);
                        Throwable err = (Throwable) this.extra;
                        // Only an IOException's own message is shown; any other error gets the
                        // fixed fallback text.
                        outer.showMessage(err instanceof IOException ? err.getMessage()
                                : "Не удалось подготовить медиа. Попробуйте другой файл.");
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                FilePicker outer = this.owner;
                if (outer.isShowing()) {
                    long id = this.token;
                    // The photo opens only if this request id is still the latest one and the
                    // profile name still equals the current wallpaper target.
                    if (id == outer.photoRequestId && ((String) this.payload).equals(outer.currentWallpaper())) {
                        outer.openMedia((String) this.payload,
                                "photo",
                                (Uri) this.extra,
                                Collections.emptyList(),
                                null);
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }
}
