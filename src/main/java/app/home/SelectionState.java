/*
 * Mutable holder for selection bounds, a count, entries, filter and names; its arrays start empty.
 */
package app.home;

public final class SelectionState {
    public int firstIndex;
    public int lastIndex;
    public int count;
    public Entry[] items = new Entry[0];
    public String filter = "";
    public String[] names = new String[0];
}
