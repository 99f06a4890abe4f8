/*
 * Imports user-chosen or catalog media in two steps. A mode-1 task runs the MediaImporter, decodes
 * a preview bitmap from the importer's pending directory and posts a mode-0 task to the
 * FilePicker's handler. The mode-0 task rechecks that the picker is showing, that the token and
 * importer are still current and that premium rules allow the choice. It then shows a preview
 * dialog whose Apply button leads to a SaveMediaTask. Import failures are posted as a
 * MediaResultTask instead. The payload and image fields hold different types depending on which
 * constructor set the mode.
 */
package app.home;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class WallpaperTask implements Runnable {
    // 0: show the preview dialog on the main thread, 1: import the media in the background
    public final int mode;
    public final FilePicker controller;
    public final String url;
    public final String type;
    public final MediaImporter source;
    public final Object payload;
    public final Parcelable image;
    public final String label;
    public final long token;

    /**
     * Mode-1 constructor: payload holds the picked URI list and image holds the single picked URI.
     */
    public WallpaperTask(
            FilePicker controller,
            String url,
            String type,
            MediaImporter source,
            List<Uri> uris,
            Uri uri,
            String label,
            long token
    ) {
        this.mode = 1;
        this.controller = controller;
        this.url = url;
        this.type = type;
        this.source = source;
        this.payload = uris;
        this.image = uri;
        this.label = label;
        this.token = token;
    }

    /**
     * Mode-0 constructor: payload holds the imported MediaSource and image holds the decoded
     * preview bitmap.
     */
    public WallpaperTask(
            FilePicker controller,
            String url,
            String type,
            String label,
            long token,
            MediaImporter source,
            MediaSource media,
            Bitmap bitmap
    ) {
        this.mode = 0;
        this.controller = controller;
        this.url = url;
        this.type = type;
        this.label = label;
        this.token = token;
        this.source = source;
        this.payload = media;
        this.image = bitmap;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0 -> {
                FilePicker selector = this.controller;
                MediaImporter source = this.source;
                // Without premium, only a local photo (url null, type "photo") with a label other
                // than "ambient" passes. Any failed check, including a token from an older import
                // or a replaced importer, cancels this import and shows nothing.
                if (!selector.isShowing()
                        || (!selector.state.premium
                        && (url != null || !"photo".equals(type) || label.equals("ambient")))
                        || !selector.importToken.matches(this.token)
                        || selector.importer != source) {
                    selector.cancelImport(source);
                    return;
                }
                // The pending future is cancelled without interrupting its thread. The cancel
                // callback is then run once and cleared.
                if (selector.future != null) {
                    selector.future.cancel(false);
                }
                Runnable cancel = selector.cancelCallback;
                cancel.run();
                selector.cancelCallback = null;
                MediaSource media = (MediaSource) this.payload;
                String summary;
                // Catalog items, which have a url, describe the fixed catalog format. Picked media
                // show the MediaSource label, plus the photo count when the type is "folder".
                if (url != null) {
                    String kind = type.equals("photo")
                            ? "Фото из каталога · 1280×720"
                            : "Видео без звука · 720p";
                    summary = selector.formatLabel(label)
                            + "\n" + kind
                            + "\nРаботает без интернета";
                } else {
                    summary = selector.formatLabel(label)
                            + "\n" + media.label
                            + (type.equals("folder") ? " · " + media.count + " фото" : "")
                            + "\nКопия хранится только на этом ТВ. В резервную копию медиа не входят.";
                }
                String title = media.describe();
                SaveMediaTask save = new SaveMediaTask(selector, url, type, label, token, source, media);
                WorkerTask cleanup = new WorkerTask(selector, source, 1);
                DialogHelper dialog = new DialogHelper(selector.activity, title, summary);
                // The one-element array is shared by the dismiss listener and the Apply click
                // listener, so both read and write the same flag.
                boolean[] done = new boolean[1];
                dialog.dialog.setOnDismissListener(new DialogDismissListener(dialog, done, cleanup, 1));
                ImageView preview = new ImageView(selector.activity);
                preview.setImageBitmap((Bitmap) image);
                preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                preview.setContentDescription("Предпросмотр выбранного медиа");
                dialog.addWithTopMargin(dialog.panel, preview, dialog.scaledPx(286.0F), 16);
                View apply = dialog.createButtonRow(
                        "Применить",
                        new StaticCacheTask(2),
                        false,
                        null,
                        null
                );
                // setOnClickListener replaces any click listener the row already had, so Apply
                // goes through FlagClickListener with the save task.
                apply.setOnClickListener(new FlagClickListener(done, dialog, save));
                dialog.showWithFocus(apply);
            }
            default -> {
                // In mode 1, payload holds the URI list and image holds the single URI, as set by
                // the first constructor.
                List<Uri> uris = (List<Uri>) payload;
                Uri uri = (Uri) image;
                FilePicker importer = controller;
                Handler handler = importer.handler;
                MediaImporter source = this.source;
                try {
                    MediaSource media;
                    // A catalog url takes priority. Otherwise an empty list means a single picked
                    // URI imported with its type, and a non-empty list means a list of photos.
                    if (url != null) {
                        if (type.equals("photo")) {
                            media = source.importWallpaper(url);
                        } else {
                            media = source.importCatalogVideo(url);
                        }
                    } else if (uris.isEmpty()) {
                        media = source.importPicked(uri, type);
                    } else {
                        media = source.importPhotoList(uris);
                    }
                    String file;
                    // Videos preview their poster image, and every other type previews the first
                    // frame file. Both are read from the importer's pending directory.
                    if (media.type.equals("video")) {
                        file = "poster.jpg";
                    } else {
                        file = "frame-00.jpg";
                    }
                    Bitmap bitmap = MediaLibrary.decodeSampledBitmap(
                            new File(source.pendingDir, file)
                    );
                    // The result goes to the handler's thread with the same token, so the mode-0
                    // check can drop it if a newer import has begun.
                    handler.post(new WallpaperTask(
                            importer,
                            url,
                            type,
                            label,
                            token,
                            source,
                            media,
                            bitmap
                    ));
                } catch (IOException | RuntimeException | OutOfMemoryError error) {
                    // OutOfMemoryError is caught as well, so an oversized decode is reported
                    // through MediaResultTask like any other failure.
                    handler.post(new MediaResultTask(importer, source, token, error));
                }
            }
        }
    }
}
