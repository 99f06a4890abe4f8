/*
 * Mode 0 returns its string input unchanged, and every other mode returns a new empty ArrayList.
 * The input is cast to String first in every mode, so any other type fails.
 */
package app.home;

import java.util.ArrayList;
import java.util.function.Function;

public final class StringToListFunction implements Function {
    public final int mode;

    public StringToListFunction(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object apply(Object input) {
        int mode = this.mode;
        String text = (String) input;
        switch (mode) {
            case 0:
                return text;
            default:
                return new ArrayList<>();
        }
    }
}
