/*
 * Timer task that disconnects an HTTP connection once a shared cancel flag is set or a deadline
 * passes; deadline is compared with SystemClock.elapsedRealtime(), so it must be given in that
 * clock, not wall-clock time.
 */
package app.home;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConnectionTimeout extends java.util.TimerTask {

   public final AtomicBoolean cancelled;
   public final long deadline;
   public final HttpURLConnection connection;

   public ConnectionTimeout(AtomicBoolean cancelled, long deadline, HttpURLConnection connection) {
      super();
      this.cancelled = cancelled;
      this.deadline = deadline;
      this.connection = connection;
   }

   @Override
   public void run() {
      if (cancelled.get() || SystemClock.elapsedRealtime() >= deadline) {
         connection.disconnect();
      }
   }
}
