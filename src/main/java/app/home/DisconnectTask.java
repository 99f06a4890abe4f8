/*
 * When the timer fires, raises the shared cancelled flag and then disconnects the HTTP connection,
 * ending any transfer still running on it.
 */
package app.home;

import java.net.HttpURLConnection;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DisconnectTask extends TimerTask {
    public final AtomicBoolean cancelled;
    public final HttpURLConnection connection;

    public DisconnectTask(AtomicBoolean cancelled, HttpURLConnection connection) {
        this.cancelled = cancelled;
        this.connection = connection;
    }

    @Override
    public final void run() {
        // The flag is set before disconnecting, so code that fails on the closed connection
        // already sees it set and can tell this from other errors.
        cancelled.set(true);
        connection.disconnect();
    }
}
