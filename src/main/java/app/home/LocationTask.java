/*
 * Reads one status value through a shell client on a worker thread, then posts the outcome to a
 * listener through the main handler. The cancelled flag is shared with other code: it is checked
 * before the client is opened and again before the read. The finally block claims the flag with
 * compareAndSet, so this task notifies the listener only if no one has set the flag first, and
 * never more than once.
 */
package app.home;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class LocationTask implements Runnable {

    public final AtomicBoolean cancelled;

    public final Context context;

    public final boolean retry;

    public final AtomicReference request;

    public final StatusReader fetcher;

    public final ScheduledFuture timeout;

    public final StateListener listener;

    public LocationTask(AtomicBoolean cancelled, Context context, boolean retry, AtomicReference request, StatusReader fetcher, ScheduledFuture timeout, StateListener listener) {
        this.cancelled = cancelled;
        this.context = context;
        this.retry = retry;
        this.request = request;
        this.fetcher = fetcher;
        this.timeout = timeout;
        this.listener = listener;
    }

    @Override
    public final void run() {
        Handler handler = BacklightProbe.mainHandler;
        int value = -1;
        boolean read = false;
        boolean failed = true;
        try {
            if (!cancelled.get()) {
                // Try-with-resources closes the client before the outcome is chosen; the retry
                // flag only picks the constructor's numeric argument, 2 instead of 60.
                try (AdbShellClient client = new AdbShellClient(context, retry ? 2 : 60)) {
                    // The open client is published through the shared reference while in use;
                    // finally clears it again so no closed client stays reachable there.
                    request.set(client);
                    if (!cancelled.get()) {
                        value = fetcher.readStatus(client);
                        read = true;
                    }
                }
            }
            // Reached only when nothing threw, including the client's close; any exception leaves
            // failed true.
            failed = false;
        } catch (Exception e) {
            // reported to the listener below
        } finally {
            request.set(null);
            if (timeout != null) {
                timeout.cancel(false);
            }
            // Only the first caller to mark the task finished notifies the listener.
            if (cancelled.compareAndSet(false, true) && listener != null) {
                Runnable outcome;
                // A failure still hands over read and value: if readStatus threw, read is false
                // and value stays -1; if only the close threw after a read, read is true with the
                // real value.
                if (failed) {
                    outcome = new InterfaceToggleTask(listener, read, value);
                } else if (read) {
                    outcome = new ActionRunnable2(listener, value, 0);
                } else {
                    outcome = new DelayedAction(listener, 7);
                }
                handler.post(outcome);
            }
        }
    }
}
