/*
 * Function view of a map: apply returns the stored value for a key, or null when the key is
 * absent.
 */
package app.home;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class LookupFunction implements Function<String, String> {
    public final Map<String, String> mapping;

    public LookupFunction(HashMap<String, String> mapping) {
        this.mapping = mapping;
    }

    @Override
    public String apply(String key) {
        return mapping.get(key);
    }
}
