/*
 * Timer task that enforces a request deadline. It marks the shared RequestDeadline as cancelled,
 * then disconnects its stored connection if one is set.
 */
package app.home;

import java.net.HttpURLConnection;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public final class ConnectionTimeoutTask
extends TimerTask {
    public final RequestDeadline state;

    public ConnectionTimeoutTask(RequestDeadline state) {
        this.state = state;
    }

    @Override
    public final void run() {
        this.state.cancelled.set(true);
        HttpURLConnection connection = (HttpsURLConnection)this.state.connection.get();
        // The connection is still null if the timer fires before one has been stored.
        if (connection != null) {
            connection.disconnect();
        }
    }
}
