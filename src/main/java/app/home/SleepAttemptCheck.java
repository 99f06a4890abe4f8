/*
 * Reports whether the "sleep-attempt" time saved in the "premium-control" preferences still equals
 * the given attempt time, so a newer attempt turns it false. The read holds the DrawUtils class
 * lock, so it is serialised with other code using that lock.
 */
package app.home;

import android.content.Context;

import java.util.function.BooleanSupplier;

public final class SleepAttemptCheck implements BooleanSupplier {
    public final Context context;
    public final long attemptTime;

    public SleepAttemptCheck(Context context, long attemptTime) {
        this.context = context;
        this.attemptTime = attemptTime;
    }

    @Override
    public final boolean getAsBoolean() {
        boolean matches;
        synchronized (DrawUtils.class) {
            matches = this.context.getSharedPreferences("premium-control", Context.MODE_PRIVATE)
                    .getLong("sleep-attempt", 0L) == this.attemptTime;
        }
        return matches;
    }
}
