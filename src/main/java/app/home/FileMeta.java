/*
 * Immutable record of a file's version, name, path, size and modification time, all fixed at
 * construction.
 */
package app.home;

public final class FileMeta {
    public final int version;
    public final String name;
    public final String path;
    public final long size;
    public final long modifiedTime;

    public FileMeta(int version, String name, String path, long size, long modifiedTime) {
        this.version = version;
        this.name = name;
        this.path = path;
        this.size = size;
        this.modifiedTime = modifiedTime;
    }
}
