package app.home;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.ToDoubleFunction;

public final class WeightLookup implements ToDoubleFunction {
    public final Map weights;

    public WeightLookup(IdentityHashMap weights) {
        this.weights = weights;
    }

    @Override
    public final double applyAsDouble(Object entry) {
        // Lookup is by reference in an IdentityHashMap, so an equal but distinct Snapshot finds
        // nothing, and a missing weight throws on unboxing.
        return ((Double) this.weights.get((Snapshot) entry)).doubleValue();
    }
}
