/*
 * Extracts a File's lastModified time as a long key, for example for Comparator.comparingLong; a
 * non-File argument throws ClassCastException.
 */
package app.home;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LastModifiedFunction implements ToLongFunction {
    @Override
    public final long applyAsLong(Object file) {
        return ((File) file).lastModified();
    }
}
