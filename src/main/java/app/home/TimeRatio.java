package app.home;

public final class TimeRatio {
    public final double ratioA;
    public final double ratioB;

    // Each ratio is a count per second over the given span in nanoseconds
    public TimeRatio(long firstCount, long firstNanos, long secondCount, long secondNanos) {
        // A zero or negative span counts as 1 ns. Example: 30 over 500000000 ns gives 60.0.
        this.ratioA = firstCount * 1000000000.0 / Math.max(1L, firstNanos);
        this.ratioB = secondCount * 1000000000.0 / Math.max(1L, secondNanos);
    }
}
