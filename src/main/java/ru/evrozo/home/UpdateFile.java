/*
 * Serves APK files from cache/verified-updates, each named by its lowercase SHA-256 hex digest.
 * storeVerified hashes a download and moves it into place read-only, and discardSnapshot
 * re-verifies a file before deleting it. uri builds a content URI from a digest, and fileForUri
 * maps it back through a strict pattern and round-trip check. Symbolic links and missing files are
 * refused, and every mismatch is reported as IllegalArgumentException. The provider is read-only:
 * getType, query and openFile in mode "r" work, and insert, update and delete throw.
 */
package ru.evrozo.home;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Serves only previously verified update snapshots from the app-private cache.
 */
public final class UpdateFile extends ContentProvider {
    public static final int NONE;

    static {
        NONE = 0;
    }

    public static File directory(Context context) throws IOException {
        File directory = new File(context.getCacheDir(), "verified-updates");
        // A symbolic link at the directory path is rejected before mkdirs could follow it.
        if (Files.isSymbolicLink(directory.toPath())) throw new IOException("Update directory");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Update directory");
        return directory;
    }
    /** Content URI of the snapshot with the given SHA-256 digest. */
    public static Uri uri(String digest) {
        // Exactly 64 lowercase hex characters, the length of a hex SHA-256; uppercase digests are
        // rejected.
        if (digest == null || !digest.matches("[0-9a-f]{64}"))
            throw new IllegalArgumentException("Digest");
        return Uri.parse("content://ru.evrozo.home.update/verified/" + digest + ".apk");
    }
    public final File fileForUri(Uri uri) {
        if (uri == null) throw new IllegalArgumentException("Unknown file");
        String path = uri.getPath();
        if (path == null || !path.matches("/verified/[0-9a-f]{64}\\.apk"))
            throw new IllegalArgumentException("Unknown file");
        // "/verified/" is 10 characters and ".apk" is 4, so the substring is the 64-character
        // digest. Rebuilding the URI and comparing rejects any other authority or scheme.
        String digest = path.substring(10, path.length() - 4); if (!uri(digest).equals(uri))
            throw new IllegalArgumentException("Unknown file");
        try {
            File file = new File(directory(getContext()), digest + ".apk");
            // Only an existing regular file that is not a symbolic link is served.
            if (Files.isSymbolicLink(file.toPath()) || !file.isFile()) throw new IllegalArgumentException("Unknown file");
            return file;
        } catch (IOException failure) {
            throw new IllegalArgumentException("Unknown file");
        }
    }
    public static boolean hashMatches(File file, String digest) throws IOException, NoSuchAlgorithmException {
        // The 96 MiB cap (100,663,296 bytes) is checked before reading and again while reading, in
        // case the file grows.
        if (Files.isSymbolicLink(file.toPath()) || !file.isFile() || file.length() > 96L * 1024 * 1024) return false;
        MessageDigest hash = MessageDigest.getInstance("SHA-256"); long total = 0; int read;
        try (java.io.InputStream input = new java.io.FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            while ((read = input.read(buffer)) != -1) {
                total += read; if (total > 96L * 1024 * 1024) return false; hash.update(buffer, 0, read);
            }
        }
        StringBuilder actual = new StringBuilder();
        // Two lowercase hex digits per byte, so 32 digest bytes give 64 characters in the same
        // form uri accepts.
        for (byte value : hash.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 255));
        return digest.equals(actual.toString());
    }
    /** Moves a verified download into the snapshot cache and makes it read-only. */
    public static synchronized void storeVerified(Context context, File source, String digest)
            throws IOException, NoSuchAlgorithmException {
        // The uri call only validates the digest format; the source must hash to the digest before
        // anything moves.
        Uri ignored = uri(digest); if (!hashMatches(source, digest)) throw new IOException("Unverified update");
        File cached = new File(directory(context), digest + ".apk");
        // Moves only into an empty slot; an existing entry must already hash to the digest, and
        // the source is then left where it is.
        if (!cached.exists() && !Files.isSymbolicLink(cached.toPath()))
            Files.move(source.toPath(), cached.toPath());
        else if (!hashMatches(cached, digest)) throw new IOException("Update snapshot changed");
        if (!cached.setReadOnly()) throw new IOException("Update snapshot permissions");
    }
    /** Deletes the cached snapshot for a digest; fails if it no longer verifies or cannot be deleted. */
    public static synchronized void discardSnapshot(Context context, String digest)
            throws IOException, NoSuchAlgorithmException {
        Uri ignored = uri(digest); File cached = new File(directory(context), digest + ".apk");
        if (!cached.exists() && !Files.isSymbolicLink(cached.toPath())) return;
        // A cached file that no longer hashes to its digest is kept, and the call reports failure.
        if (!hashMatches(cached, digest) || !cached.delete()) throw new IOException("Installer snapshot retained");
    }
    @Override public String getType(Uri uri) { fileForUri(uri); return "application/vnd.android.package-archive"; }
    @Override public Cursor query(Uri uri, String[] projection, String sel, String[] selArgs, String sort) {
        // Without a projection, the display name and size are returned.
        File file = fileForUri(uri); if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection); MatrixCursor.RowBuilder row = cursor.newRow();
        for (String c: projection) {
            // Display name is fixed; unrecognised columns get null.
            if (OpenableColumns.DISPLAY_NAME.equals(c)) row.add("evroZo-update.apk");
            else row.add(OpenableColumns.SIZE.equals(c) ? file.length() : null);
        }
        return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Modes other than exactly "r", such as "rw" or "w", are rejected.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public boolean onCreate() { return true; }     @Override public int delete(Uri uri, String sel, String[] selArgs) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String sel, String[] selArgs) { throw new UnsupportedOperationException(); }
}
