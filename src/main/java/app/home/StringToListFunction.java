package app.home;

import java.util.ArrayList;
import java.util.function.Function;

/**
 * Mode 0 returns the input string unchanged. Any other mode ignores the input and returns a new
 * empty list.
 */
public final class StringToListFunction implements Function {
    public final int mode;

    public StringToListFunction(int i) {
        mode = i;
    }

    @Override
    public final Object apply(Object obj) {
        int mode = this.mode;
        String str = (String) obj;
        switch (mode) {
            case 0:
                return str;
            default:
                return new ArrayList<>();
        }
    }
}
