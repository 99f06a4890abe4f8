/*
 * Stages user-picked or bundled media into a fresh pending-<id> directory under the library
 * storage and returns a MediaSource that describes it, leaving the directory uncommitted. Each
 * import method follows the same sequence: ensure storage exists, check library size and free
 * space, create the pending directory, convert the media into frame-NN.jpg, or clip.mp4 plus
 * poster.jpg, then build the item. An IOException, RuntimeException or OutOfMemoryError in that
 * sequence removes the pending directory through deletePending. The caller then passes the item to
 * moveIntoPlace, which renames the directory to the item id, saves it and sets committed so later
 * cleanup leaves it alone. close may run on another thread: it sets the flag polled by
 * ensureNotCancelled, cancels provider calls through cancelSignal and closes currentStream; since
 * pendingDir is reassigned by every import, imports on one instance must not overlap.
 */
package app.home;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** Imports one photo, photo folder, photo list or video at a time.

    <p>Each import stages media into a unique pending directory under the
    media storage, checks MIME types, size and free-space limits, and deletes
    the pending directory again if the import fails before it is committed.
    Folder imports enumerate Storage Access Framework tree URIs, keep only
    image documents and rotate every accepted frame by its EXIF orientation.
    Video imports check resolution and duration and save a poster frame.
*/
public final class MediaImporter implements AutoCloseable {

    /** Set by <code>close()</code> to abort a running import. */
    public final AtomicBoolean cancelled;
    /** Cancellation signal handed to provider queries so SAF calls are
        interruptible, not merely cancellation-checked between frames. */
    public final CancellationSignal cancelSignal;
    /** Currently-open input stream (if any) so <code>close()</code> can
        unblock a copy that is stuck inside a provider read. */
    public volatile InputStream currentStream;
    /** Staging directory; deleted when an import fails, so a
        cancelled/failed import never surfaces partial content. */
    public File pendingDir;
    /** Set once the staging directory has been committed, so
        <code>deletePending()</code> no longer removes it. */
    public boolean committed;
    /**
     * Library supplying the Android context (store.context, cast to Context) and the media storage
     * directory (store.storage, cast to File) that every import, space check and rename uses.
     */
    public final MediaLibrary store;

    /**
     * Starts in the not-cancelled state; nothing here clears the cancelled flag, and a
     * CancellationSignal cannot be un-cancelled, so after close this instance aborts every later
     * import.
     */
    public MediaImporter(MediaLibrary store) {
        this.store = store;
        cancelled = new AtomicBoolean();
        cancelSignal = new CancellationSignal();
    }

    /** Reads an integer metadata value of the video. */
    public static int extractInt(MediaMetadataRetriever retriever,
        int key) throws IOException {
        // Any runtime failure, including Integer.parseInt on the null returned for an absent key
        // or on a non-numeric value, becomes an IOException so callers treat missing metadata like
        // any other unreadable video.
        try {
            return Integer.parseInt(retriever.extractMetadata(key));
        } catch (RuntimeException err) {
            throw new IOException("Не удалось определить параметры видео");
        }
    }

    /** Throws InterruptedIOException if the caller cancelled or interrupted
        this thread. Called between phases so an abort never surfaces as
        a half-staged directory being committed. */
    public final void ensureNotCancelled() throws InterruptedIOException {
        // The interrupt status is read, not cleared, so the thread stays interrupted for code
        // further up. InterruptedIOException extends IOException, so the import methods'
        // IOException branch deletes the pending directory and rethrows it with its type intact.
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Выбор отменён");
        }
    }

    /**
     * Asks the content resolver for the MIME type and requires it to start with the expected
     * prefix, for example image/jpeg against image/; a null type is rejected too. The message uses
     * the image wording only when expected is exactly image/, otherwise the video wording.
     */
    public final void checkMimeType(Uri source, String expected) {
        try {
            String mime = ((Context) store.context).getContentResolver().getType(source);
            if (mime == null || !mime.startsWith(expected)) {
                throw new IOException("Выберите " + (expected.equals("image/") ? "изображение" : "видео"));
            }
        } catch (Throwable err) {
            // This catch also traps the IOException thrown just above; rethrow passes it on
            // unchanged even though the method declares no checked exception.
            throw rethrow(err);
        }
    }

    /** Moves the staging directory to its final name and registers the item,
        both under the shared lock. */
    public final boolean moveIntoPlace(String type, MediaSource item) throws IOException {
        // The rename and saveItem run together under MediaLibrary.lock; the cancellation check
        // sits inside it, so a close arriving after that check no longer stops the commit.
        synchronized (MediaLibrary.lock) {
            ensureNotCancelled();
            // renameTo reports failure by returning false rather than throwing; that, or a null
            // pendingDir because no import staged anything, gives the same IOException and leaves
            // committed false.
            if (pendingDir == null
                || !pendingDir.renameTo(new File(((File) store.storage), item.id))) {
                throw new IOException("Не удалось сохранить медиа");
            }
            // pendingDir now names the final directory, so if saveItem fails the deletePending
            // call below removes the renamed content instead of a path that no longer exists.
            pendingDir = new File(((File) store.storage), item.id);
            if (!store.saveItem(type, item)) {
                deletePending();
                return false;
            }
            // From here on deletePending does nothing, so a later failure path cannot delete a
            // saved item.
            committed = true;
            return true;
        }
    }

    /** Cancels the running import and unblocks any in-flight provider read. */
    @Override
    public final void close() {
        // Order matters: the flag first so any loop reaching ensureNotCancelled stops, then the
        // signal to cancel provider queries and openFileDescriptor, then the stream close to break
        // a read that is already blocked.
        cancelled.set(true);
        cancelSignal.cancel();
        // Copied to a local because the copying thread may set currentStream to null between the
        // check and the close.
        InputStream stream = currentStream;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // best-effort: a failed close during shutdown has nothing to recover from
            }
        }
    }

    /**
     * Opens the URI through the resolver with cancelSignal, so close can cancel the open itself,
     * then copies it into target with a byte cap of maxBytes.
     */
    public final void copyUriToFile(Uri source, File target,
        long maxBytes) throws IOException {
        try {
            ensureNotCancelled();
            try (ParcelFileDescriptor descriptor = ((Context) store.context).getContentResolver().openFileDescriptor(source, "r", cancelSignal)) {
                if (descriptor == null) {
                    throw new IOException("Файл недоступен");
                }
                // The declared size is checked first so an oversized file fails before any byte is
                // read; getStatSize returns -1 when the provider does not know the size, which
                // passes here and leaves the limit to copyLimited, which receives maxBytes and the
                // cancel flag.
                if (descriptor.getStatSize() > maxBytes) {
                    throw new IOException("Файл слишком большой");
                }
                try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                     FileOutputStream out = new FileOutputStream(target)) {
                    // Published so close on another thread can close this stream and make a stuck
                    // read fail; the finally clears it so close never touches a stream from a
                    // finished copy.
                    currentStream = in;
                    ColorUtils.copyLimited(in, out, maxBytes, cancelled);
                    out.flush();
                } finally {
                    currentStream = null;
                }
            }
        } catch (Throwable err) {
            // Checked and unchecked failures alike leave through rethrow, so callers see the
            // original exception type.
            throw rethrow(err);
        }
    }

    /** Copies a bundled asset, or the file from
        <code>DrawUtils.downloadComponent</code> when the asset is missing, and
        checks that the copy has the expected size and SHA-256. */
    public final void copyAssetVerified(String assetPath, File target, long byteLength,
        String sha256) throws IOException {
        // When the asset is not bundled, DrawUtils.downloadComponent is called with the expected
        // hash, an extension taken from the asset path (.mp4 for clips, .jpg otherwise), the
        // expected length and the cancel flag, and its file is read instead.
        try {
            InputStream input;
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
                try {
                    input = ((Context) store.context).getAssets().open(assetPath);
                } catch (FileNotFoundException missing) {
                    File component = DrawUtils.downloadComponent(
                        ((Context) store.context), sha256,
                        assetPath.endsWith(".mp4") ? ".mp4" : ".jpg",
                        byteLength, cancelled);
                    input = new FileInputStream(component);
                }
                try (InputStream in = input;
                     DigestInputStream verified = new DigestInputStream(in, digest);
                     FileOutputStream out = new FileOutputStream(target)) {
                    // The DigestInputStream feeds every byte copyLimited reads into the SHA-256
                    // digest, so the hash covers exactly what was written to target.
                    currentStream = verified;
                    ColorUtils.copyLimited(verified, out, byteLength, cancelled);
                } finally {
                    currentStream = null;
                }
                // Formats the digest as lowercase hex, two characters per byte; masking with 0xff
                // turns a byte of -1 into ff rather than a sign-extended value. The comparison
                // with sha256 is case-sensitive, so the expected hash must be lowercase.
                StringBuilder actual = new StringBuilder();
                for (byte b : digest.digest()) {
                    actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                }
                // Both the written length and the hash must match, so a copy that was cut short
                // fails even if its bytes so far were correct.
                if (target.length() != byteLength
                    || !actual.toString().equals(sha256)) {
                    throw new IOException("Файл каталога повреждён");
                }
            } catch (NoSuchAlgorithmException err) {
                throw new IOException("Проверка видео недоступна");
            }
            // A close that lands after the copy finished still aborts here, before the caller
            // starts its next step.
            ensureNotCancelled();
        } catch (Throwable err) {
            throw rethrow(err);
        }
    }

    /**
     * Removes the staging directory unless moveIntoPlace has committed it; with pendingDir still
     * null nothing happens.
     */
    public final void deletePending() {
        if (!committed && pendingDir != null) {
            MediaLibrary.deleteRecursively(pendingDir);
        }
    }

    /** Imports a user-selected document-tree folder into the staging directory
        as a slideshow. Applies the 40-image cap, skips non-image files
        (MIME check), sanitises display titles, rotates each accepted frame,
        and caps the total staged bytes at 128 MiB before returning the
        accepted frame count. */
    public final int importFolder(Uri tree) {
        // Only document-tree URIs are accepted; a single-document URI is refused before any query.
        try {
            if (!DocumentsContract.isTreeUri(tree)) {
                throw new IOException("Выберите папку с фотографиями");
            }
            // Lists only the direct children of the tree's root document; subfolders come back
            // with a directory MIME type, fail the image/ test below and are skipped, so nested
            // photos are not imported.
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree));
            ArrayList<String[]> images = new ArrayList<>();
            int seen = 0;
            // Reads at most 256 rows from the provider.
            try (Cursor docs = ((Context) store.context).getContentResolver().query(children,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null, null, null, cancelSignal)) {
                // The null check covers a provider that returns no cursor; the per-row
                // ensureNotCancelled lets a cancel stop a slow listing.
                while (docs != null && docs.moveToNext()
                    && seen++ < 256) {
                    ensureNotCancelled();
                    String mime = docs.getString(1);
                    if (mime != null && mime.startsWith("image/")) {
                        // Keeps the document id and the sanitised display name; the name serves
                        // only for ordering.
                        images.add(new String[]{docs.getString(0),
                            ColorUtils.sanitizeTitle(docs.getString(2))});
                    }
                }
            }
            // Case-insensitive lexical order fixes frame numbering: b.jpg, A.jpg, c.jpg become A,
            // b, c, and img_10 sorts before img_2.
            images.sort(Comparator.comparing(row -> row[1],
                String.CASE_INSENSITIVE_ORDER));
            int count = 0;
            for (String[] row : images) {
                ensureNotCancelled();
                // The cap counts saved frames, not candidates, so images that fail to save do not
                // use up any of the 40 slots.
                if (count == 40) {
                    break;
                }
                try {
                    Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, row[0]);
                    // Frames are numbered by saved count, so the files stay contiguous (frame-00,
                    // frame-01, ...) even when a file in between is skipped.
                    saveRotatedJpeg(doc, new File(pendingDir, String.format(
                         Locale.ROOT, "frame-%02d.jpg", count)));
                     count++;
                } catch (InterruptedIOException cancelledFrame) {
                    throw cancelledFrame;
                } catch (IOException invalidFrame) {
                    // Continue with the next file this provider presented. Whole-batch failures are created only when no safe frame was accepted.
                }
                // Checked after every candidate, skipped or not; saveRotatedJpeg has already
                // deleted its temp file, so only saved frames count toward the 134217728-byte
                // limit.
                if (MediaLibrary.directorySize(pendingDir)
                        > 134217728L) {
                    throw new IOException("Слайдшоу слишком большое");
                }
            }
            // Individual frame failures surface only as this error, and only when none succeeded.
            if (count == 0) {
                throw new IOException("В папке нет доступных фото. Подойдут JPEG, PNG и другие форматы Android.");
            }
            return count;
        } catch (Throwable err) {
            throw rethrow(err);
        }
    }

    /** Copies the document URI to a temporary file (oversized input is
        rejected up-front), re-encodes as JPEG after rotating per the EXIF
        orientation tag, and deletes the temp file afterwards. Used for
        single-photo imports and for each frame of a folder or photo-list
        import. */
    public final void saveRotatedJpeg(Uri source, File target) throws IOException {
        // All frames of one import share this temp path; they are processed one after another and
        // the finally deletes it before the next frame starts.
        File input = new File(pendingDir, "input.tmp");
        Bitmap bitmap = null;
        try {
            // 20971520 bytes is 20 MiB per source file.
            copyUriToFile(source, input, 20971520L);
            ensureNotCancelled();
            // Decodes from the local copy rather than the URI, so the EXIF tag is read from the
            // same bytes next.
            bitmap = MediaLibrary.decodeSampledBitmap(input);
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                // If ExifInterface cannot parse the file, orientation stays normal and the frame
                // is saved as decoded.
                orientation = new ExifInterface(input.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException ignored) {
                // odd-but-expected: a missing or unreadable EXIF tag just means a normal-orientation photo
            }
            Matrix matrix = new Matrix();
            // Maps each EXIF orientation to the transform that makes the image upright; the
            // transpose and transverse cases rotate first and then mirror left-right through
            // postScale, so TRANSPOSE is a 90-degree turn followed by a horizontal flip. Normal
            // and unknown values leave the identity matrix.
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;
                default:
                    break;
            }
            // The identity check skips the extra bitmap copy for photos that are already upright.
            if (!matrix.isIdentity()) {
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap may hand back the same instance; recycling it then would destroy
                // the bitmap still needed for compressing.
                if (rotated != bitmap) {
                    bitmap.recycle();
                    bitmap = rotated;
                }
            }
            ensureNotCancelled();
            try (FileOutputStream output = new FileOutputStream(target)) {
                // JPEG at quality 96; compress returning false becomes an error so the import
                // fails instead of keeping a broken frame file.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG,
                        96, output)) {
                    throw new IOException("Изображение не сохранено");
                }
            }
        } finally {
            // Recycles whichever bitmap is current, the original or its rotated copy, on success
            // and failure alike.
            if (bitmap != null) {
                bitmap.recycle();
            }
            // Best-effort temp-file cleanup.
            input.delete();
        }
    }

    /**
     * Copies a picked video as clip.mp4 with a cap of 104857600 bytes (100 MiB), then validates it
     * and writes poster.jpg through extractPost.
     */
    public final void copyVideo(Uri source) throws IOException {
        File clip = new File(pendingDir, "clip.mp4");
        copyUriToFile(source, clip, 104857600L);
        ensureNotCancelled();
        extractPost(clip);
    }

    public final String queryDisplayName(Uri source) {
        DocumentsContract.isTreeUri(source);
        // A tree URI is not itself a document, so the tree's root document is queried for the
        // display name; plain document URIs are queried directly.
        Uri queryUri = DocumentsContract.isTreeUri(source)
            ? DocumentsContract.buildDocumentUriUsingTree(source,
                DocumentsContract.getTreeDocumentId(source)) : source;
        try (Cursor cursor = ((Context) store.context).getContentResolver().query(queryUri,
            new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null, cancelSignal)) {
            // Only the first row is read; a null or empty cursor, or a RuntimeException from the
            // provider, all end in the fixed fallback label.
            if (cursor != null && cursor.moveToFirst()) {
                return ColorUtils.sanitizeTitle(cursor.getString(0));
            }
        } catch (RuntimeException ignored) {
            // fall back to the generic label below
        }
        return "Медиа";
    }

    /** Imports a picked photo, photo folder or video into a new pending
        directory and returns the item describing it. */
    public final MediaSource importPicked(Uri source,
        String type) throws IOException {
        // Only the three picker types pass; photo lists go through importPhotoList and bundled
        // media through the catalog methods.
        boolean picker = "photo".equals(type) || "folder".equals(type)
            || "video".equals(type);
        // Only content URIs are allowed; file and other schemes are refused before anything is
        // created on disk.
        if (source == null || !"content".equals(source.getScheme()) || !picker) {
            throw new IOException("Выберите файл в системном окне Android");
        }
        try {
            // Creates the storage directory on first use; if mkdirs fails while it still does not
            // exist, the import aborts.
            boolean mediaExists = ((File) store.storage).exists();
            if (!mediaExists && !((File) store.storage).mkdirs()) {
                throw new IOException("Не удалось подготовить место для обоев");
            }
            // Refuses when the library already holds more than 268435456 bytes (256 MiB) or fewer
            // than 167772160 bytes (160 MiB) are free on the volume; with 200 MiB stored and 150
            // MiB free, the free-space test fails.
            if (MediaLibrary.sizeOfMedia(store) > 268435456L
                || new StatFs(((File) store.storage).getPath()).getAvailableBytes()
                    < 167772160L) {
                throw new IOException("Недостаточно места. "
                    + "Верните встроенные обои в ненужных профилях и повторите выбор.");
            }
            String itemId = HomeConfig.randomId();
            // The pending- prefix with a random id keeps half-built content apart from committed
            // items, which moveIntoPlace names by the bare id; if mkdir fails, for example because
            // the name exists, the import aborts instead of mixing two imports.
            pendingDir = new File(((File) store.storage), "pending-" + itemId);
            if (!pendingDir.mkdir()) {
                throw new IOException("Не удалось подготовить медиа");
            }
            // Read before any copy; it cannot fail, falling back to a fixed label.
            String name = queryDisplayName(source);
            int frames = 1;
            if (type.equals("folder")) {
                // The folder path skips checkMimeType because the tree URI is a directory;
                // importFolder filters each child instead.
                frames = importFolder(source);
            } else {
                checkMimeType(source, type.equals("photo")
                    ? "image/" : "video/");
                if (type.equals("photo")) {
                    saveRotatedJpeg(source,
                        new File(pendingDir, "frame-00.jpg"));
                } else {
                    copyVideo(source);
                }
            }
            ensureNotCancelled();
            // A whole-directory limit of 134217728 bytes (128 MiB); a single video may use up to
            // 100 MiB for the clip plus its poster.
            if (MediaLibrary.directorySize(pendingDir)
                > 134217728L) {
                throw new IOException("Выбранные медиа занимают слишком много места");
            }
            // frames is 1 for a photo or video and the accepted count for a folder; the directory
            // stays pending until the caller passes this item to moveIntoPlace.
            MediaSource item = new MediaSource(
                itemId, type, name, frames,
                30);
            return item;
        } catch (IOException err) {
            deletePending();
            throw err;
        } catch (RuntimeException | OutOfMemoryError err) {
            deletePending();
            throw new IOException("Не удалось прочитать выбранное медиа. Попробуйте другой файл.");
        }
    }

    public final MediaSource importCatalogVideo(String liveId) throws IOException {
        // The scene is looked up before storage is touched, so an unknown id fails without
        // creating anything.
        SceneEntry scene = SceneCatalog.findByName(liveId);
        if (scene == null) {
            throw new IOException("Видео не найдено в каталоге");
        }
        try {
            ensureNotCancelled();
            boolean mediaExists = ((File) store.storage).exists();
            if (!mediaExists && !((File) store.storage).mkdirs()) {
                throw new IOException("Не удалось подготовить место для видео");
            }
            // Same library-size and free-space limits as picked media.
            if (MediaLibrary.sizeOfMedia(store) > 268435456L
                || new StatFs(((File) store.storage).getPath()).getAvailableBytes()
                    < 167772160L) {
                throw new IOException("Недостаточно места для видео");
            }
            String itemId = HomeConfig.randomId();
            pendingDir = new File(((File) store.storage), "pending-" + itemId);
            if (!pendingDir.mkdir()) {
                throw new IOException("Не удалось подготовить видео");
            }
            copyAssetVerified(scene.videoPath, new File(pendingDir, "clip.mp4"),
                scene.sizeBytes, scene.videoSha256);
            // extractPost validates resolution and duration and writes poster.jpg from the clip;
            // the next copy then overwrites that file with the catalog's verified preview.
            extractPost(new File(pendingDir, "clip.mp4"));
            copyAssetVerified(scene.previewPath, new File(pendingDir, "poster.jpg"),
                scene.previewBytes, scene.previewSha256);
            ensureNotCancelled();
            // Unlike picked media, the item also carries the catalog scene id.
            MediaSource item = new MediaSource(itemId, "video",
                scene.title, 1, 30,
                scene.sceneId);
            return item;
        } catch (IOException err) {
            deletePending();
            throw err;
        } catch (RuntimeException | OutOfMemoryError err) {
            deletePending();
            throw new IOException("Не удалось подготовить видео из каталога");
        }
    }

    public final MediaSource importPhotoList(List<Uri> uris) throws IOException {
        try {
            ensureNotCancelled();
            // A null, empty or over-40 list is refused outright, the same 40-frame cap the folder
            // import applies.
            if (uris == null || uris.isEmpty()
                || uris.size() > 40) {
                throw new IOException("Выберите от 1 до 40 фотографий");
            }
            boolean mediaExists = ((File) store.storage).exists();
            if (!mediaExists && !((File) store.storage).mkdirs()) {
                throw new IOException("Не удалось подготовить место");
            }
            if (MediaLibrary.sizeOfMedia(store) > 268435456L
                || new StatFs(((File) store.storage).getPath()).getAvailableBytes()
                    < 167772160L) {
                throw new IOException("Недостаточно места для слайдшоу");
            }
            String itemId = HomeConfig.randomId();
            pendingDir = new File(((File) store.storage), "pending-" + itemId);
            if (!pendingDir.mkdir()) {
                throw new IOException("Не удалось подготовить медиа");
            }
            int count = 0;
            // Unlike importFolder, one bad URI, wrong MIME type or unreadable image fails the
            // whole list, since every exception propagates to the handlers below.
            for (Uri uri : uris) {
                ensureNotCancelled();
                if (uri == null || !"content".equals(uri.getScheme())) {
                    throw new IOException("Выберите фотографии через файловый менеджер");
                }
                checkMimeType(uri, "image/");
                // count++ inside the format call names the first frame frame-00, so count equals
                // the number of saved frames when the loop ends.
                saveRotatedJpeg(uri,
                    new File(pendingDir, String.format(
                         Locale.ROOT, "frame-%02d.jpg", count++)));
                if (MediaLibrary.directorySize(pendingDir)
                        > 134217728L) {
                    throw new IOException("Слайдшоу слишком большое");
                }
            }
            // Stored with type folder, so a photo list is handled like a folder slideshow.
            MediaSource item = new MediaSource(itemId, "folder",
                "Выбранные фотографии", count,
                30);
            return item;
        } catch (IOException err) {
            deletePending();
            throw err;
        } catch (RuntimeException | OutOfMemoryError err) {
            deletePending();
            throw new IOException("Не удалось прочитать выбранные фотографии");
        }
    }

    /** Copies a bundled premium wallpaper into a new pending directory and
        checks that it decodes. */
    public final MediaSource importWallpaper(String wallpaperId) throws IOException {
        AssetEntry asset = ColorUtils.findWallpaperPack(wallpaperId);
        if (asset == null) {
            throw new IOException("Обои не найдены в каталоге");
        }
        try {
            long assetBytes = asset.sizeBytes;
            ensureNotCancelled();
            boolean mediaExists = ((File) store.storage).exists();
            if (!mediaExists && !((File) store.storage).mkdirs()) {
                throw new IOException("Не удалось подготовить место для обоев");
            }
            // Limits scale with the asset: the library may hold at most 402653184 bytes (384 MiB)
            // minus the asset size, and free space must cover three times the asset plus 16 MiB; a
            // 10 MiB asset needs the library at or below 374 MiB and at least 46 MiB free.
            if (MediaLibrary.sizeOfMedia(store)
                    > 402653184L - assetBytes
                || new StatFs(((File) store.storage).getPath()).getAvailableBytes()
                    < assetBytes * 3 + 16 * 1024 * 1024) {
                throw new IOException("Недостаточно места для обоев");
            }
            String itemId = HomeConfig.randomId();
            pendingDir = new File(((File) store.storage), "pending-" + itemId);
            if (!pendingDir.mkdir()) {
                throw new IOException("Не удалось подготовить обои");
            }
            // The asset path is built from the pack id, and the copy is verified against the
            // pack's size and hash.
            copyAssetVerified("premium-wallpapers/" + asset.id + ".jpg",
                new File(pendingDir, "frame-00.jpg"),
                asset.sizeBytes, asset.sha256);
            // Decodes once only to prove the JPEG is usable, then frees the bitmap; if the decode
            // returned null, the NullPointerException is turned by the RuntimeException branch
            // into the catalog error.
            MediaLibrary.decodeSampledBitmap(new File(pendingDir, "frame-00.jpg")).recycle();
            ensureNotCancelled();
            MediaSource item = new MediaSource(itemId, "photo",
                asset.title, 1, 30, asset.id);
            return item;
        } catch (IOException err) {
            deletePending();
            throw err;
        } catch (RuntimeException | OutOfMemoryError err) {
            deletePending();
            throw new IOException("Не удалось подготовить обои из каталога");
        }
    }

    public final void extractPost(File clip) throws IOException {
        // Reads metadata and a poster frame from a staged clip; the retriever and poster are
        // released in finally on every path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap poster = null;
        try {
            retriever.setDataSource(clip.getPath());
            int width = extractInt(retriever,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            int height = extractInt(retriever,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            long millis = extractInt(retriever,
                MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The longer side may be at most 1920 and the shorter at most 1080, so portrait
            // 1080x1920 passes while 2560x1440 fails; duration must be 1 to 600000 ms, that is ten
            // minutes.
            if (width < 1 || height < 1
                || Math.max(width, height) > 1_920 || Math.min(width, height) > 1_080
                || millis < 1 || millis > 600_000) {
                throw new IOException("Для быстрого фона выберите видео до 1080p, 10 минут и 100 МБ. Рекомендуется 30 кадров/с.");
            }
            // API 27 and above get the frame through FrameExtractor; older releases use
            // getFrameAtTime at time 0 with OPTION_CLOSEST_SYNC, the sync frame nearest the start.
            if (Build.VERSION.SDK_INT >= 27) {
                poster = FrameExtractor.extractFrame(retriever);
            } else {
                poster = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
            // Without a frame the import fails rather than saving a video with no poster.
            if (poster == null) {
                throw new IOException("Не удалось получить кадр видео. Попробуйте MP4 H.264.");
            }
            ensureNotCancelled();
            // Overwrites any existing poster.jpg in the pending directory.
            try (FileOutputStream output = new FileOutputStream(new File(pendingDir, "poster.jpg"))) {
                if (!poster.compress(Bitmap.CompressFormat.JPEG,
                        96, output)) {
                    throw new IOException("Кадр не сохранён");
                }
            }
        } finally {
            if (poster != null) {
                poster.recycle();
            }
            retriever.release();
        }
    }

    /**
     * Throws any Throwable without wrapping it: the unchecked cast to the type variable is erased,
     * so a checked exception escapes methods that do not declare it. The RuntimeException return
     * type only lets callers write throw rethrow(err); it never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable err) throws T {
        throw (T) err;
    }
}
