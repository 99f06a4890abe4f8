/*
 * Holds a document's flags, id, MIME type and name; directories are recognised by MIME type.
 */
package app.home;

// SAF document entry.
public final class DocumentEntry {
    public int flags;
    public String id;
    public String mimeType;
    public String name;
    public final boolean isDirectory() { return "vnd.android.document/directory".equals(mimeType); }
}
