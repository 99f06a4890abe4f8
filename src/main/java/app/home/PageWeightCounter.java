/*
 * Scores a catalog entry by summing weights of the labels FilmCatalog stores for that entry's
 * title and source. Labels missing from the weights map count as zero, and an unknown key scores
 * zero.
 */
package app.home;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

/** Сумма весов для набора меток, найденного по ключу записи. */
public final class PageWeightCounter implements ToIntFunction {
    public final FilmCatalog source;
    public final Map weights;

    public PageWeightCounter(FilmCatalog source, HashMap weights) {
        this.source = source;
        this.weights = weights;
    }

    @Override
    public final int applyAsInt(Object object) {
        Entry entry = (Entry) object;
        // The key is title, a pipe and source. Example: labels {a, b} with weights {a: 3} give 3 +
        // 0 = 3.
        Set genres = (Set) source.genresByKey.get(entry.title + "|" + entry.source);
        int total = 0;
        if (genres != null) {
            total = 0;
            for (String genre : (Set<String>) genres) {
                Integer fallback = 0;
                total += ((Integer) weights.getOrDefault(genre, fallback)).intValue();
            }
        }
        return total;
    }
}
