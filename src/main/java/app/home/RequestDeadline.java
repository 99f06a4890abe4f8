/*
 * Enforces one 25-second budget for a license request. A daemon Timer runs ConnectionTimeoutTask
 * when the budget ends, and remainingTimeout hands out per-call timeouts of at most 10 seconds.
 * close stops the timer and disconnects any connection stored in the reference.
 */
package app.home;

import android.os.SystemClock;

import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

public final class RequestDeadline implements AutoCloseable {
    /**
     * The deadline uses the elapsed-time clock, so wall-clock changes do not move it. It is fixed
     * when the object is created, along with the timer delay of the same 25000 ms.
     */
    public final long deadlineMillis =
            SystemClock.elapsedRealtime() + 25000L;
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final AtomicReference connection = new AtomicReference();
    public final Timer timer;

    public RequestDeadline() {
        // A daemon timer thread does not keep the process alive.
        Timer timer = new Timer("home-license-deadline", true);
        timer.schedule(new ConnectionTimeoutTask(this), 25000L);
        this.timer = timer;
    }

    /**
     * @throws IOException когда общий дедлайн уже наступил или лицензионный поток отменён.
     */
    public final int remainingTimeout() throws IOException {
        // Example: with 14 s left the call gets 10000 ms; with 3.2 s left it gets 3200 ms.
        long remaining = deadlineMillis - SystemClock.elapsedRealtime();
        if (cancelled.get() || remaining <= 0L) {
            throw new IOException("License request deadline");
        }
        // Для HttpsURLConnection тайм-аут 0 означает бесконечное ожидание,
        // поэтому истёкший дедлайн отсекается выше.
        return (int) Math.min(10000L, remaining);
    }

    @Override
    public final void close() {
        timer.cancel();
        // getAndSet clears the reference, so a second close finds null and does not disconnect
        // again.
        HttpsURLConnection active = (HttpsURLConnection) connection.getAndSet(null);
        if (active != null) {
            active.disconnect();
        }
    }
}
