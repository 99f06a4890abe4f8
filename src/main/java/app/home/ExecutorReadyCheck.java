/*
 * Boolean supplier that always reports true, whatever the state.
 */
package app.home;

import java.util.function.BooleanSupplier;

public final class ExecutorReadyCheck implements BooleanSupplier {
    @Override
    public final boolean getAsBoolean() {
        return true;
    }
}
