/*
 * Parses an Entry's source string as a decimal int; non-numeric text throws NumberFormatException.
 */
package app.home;

import java.util.function.ToIntFunction;

public final class IntKeyExtractor implements ToIntFunction {
    @Override
    public final int applyAsInt(Object rawValue) {
        Entry value = (Entry)rawValue;
        return Integer.parseInt(value.source);
    }
}
