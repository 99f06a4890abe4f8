/*
 * Pairs a name and a value with a parameter map passed through HomeConfig.sanitizeSettings. The
 * constructor then validates value with validateName and name with validateId, so bad input throws
 * after the fields are assigned.
 */
package app.home;

import java.util.LinkedHashMap;

/** Named entry with a validated, ordered parameter map. */
public final class ParamSet {
    public final String name;
    public String value;
    public LinkedHashMap<String, String> params;

    public ParamSet(String name, String value, LinkedHashMap params) {
        this.name = name;
        this.value = value;
        this.params = HomeConfig.sanitizeSettings(params);
        HomeConfig.validateName(value);
        HomeConfig.validateId(name);
    }
}
