/*
 * Holds an entry, a tag set, a value map and a label. The set and map are copied into new
 * collections at construction, so later changes to the caller's collections are not seen here.
 */
package app.home;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Snapshot {
    public final Entry source;
    public final HashSet tags;
    public final HashMap values;
    public final String label;

    public Snapshot(Entry entry, Set set, Map map, String label) {
        this.source = entry;
        this.tags = new HashSet(set);
        this.values = new HashMap(map);
        this.label = label;
    }
}
