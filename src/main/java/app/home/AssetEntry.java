package app.home;

/**
 * A pinned downloadable asset from ColorUtils' tables: a photo-depth component APK or a wallpaper
 * pack. For a component, id is the signer hash and title the ABI; for a wallpaper, id is the pack
 * id and title its display name. sizeBytes and sha256 pin the file.
 */
public final class AssetEntry {
    public final String id;
    public final String title;
    public final long sizeBytes;
    public final String sha256;

    /** A component APK: signer hash, ABI, APK SHA-256 and size. */
    public AssetEntry(String id, String title, String sha256, long sizeBytes) {
        this(id, title, sizeBytes, sha256);
    }

    /** A wallpaper pack: id, display name, size and SHA-256. */
    public AssetEntry(String id, String title, long sizeBytes, String sha256) {
        this.id = id;
        this.title = title;
        this.sizeBytes = sizeBytes;
        this.sha256 = sha256;
    }
}
