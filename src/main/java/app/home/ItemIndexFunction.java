/*
 * Maps a Snapshot to the position of its source's "title|source" key in the given list, giving -1
 * when that key is missing.
 */
package app.home;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

public final class ItemIndexFunction
implements ToIntFunction {
    public final List indices;

    public ItemIndexFunction(ArrayList indices) {
        this.indices = indices;
    }

    @Override
    public final int applyAsInt(Object object) {
        Snapshot item = (Snapshot)object;
        return this.indices.indexOf(item.source.title + "|" + item.source.source);
    }
}
