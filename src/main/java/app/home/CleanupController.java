/*
 * Holds a fixed list of preinstalled TV packages with matching display labels and a set of
 * package-state mode names. Each instance also opens the private "local-cleanup" preferences of
 * the activity it is given. postMessage hands a message to that activity's UI thread. The static
 * running flag is one object shared by every instance.
 */
package app.home;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

/** Package list and state for the optional cleanup of preinstalled Android TV apps. */
public final class CleanupController {
    public static final String[] BLOATWARE_PACKAGES = {
        "com.google.android.tvrecommendations",
        "com.netflix.ninja",
        "com.amazon.amazonvideo.livingroom",
        "com.google.android.videos",
        "com.google.android.play.games",
    };

    /**
     * Labels pair with BLOATWARE_PACKAGES by index, and both arrays hold five entries; for
     * example, index 1 is the label for com.netflix.ninja.
     */
    public static final String[] BLOATWARE_LABELS = {
        "Рекомендации Google TV", "Netflix", "Prime Video", "Google Фильмы", "Google Игры"
    };

    public static final String[] DISABLE_MODES = {
        "default-state", "enable", "disable", "disable-user", "disable-until-used"
    };

    public static final AtomicBoolean running = new AtomicBoolean();

    public final Activity activity;
    public final SharedPreferences prefs;

    public CleanupController(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("local-cleanup", Activity.MODE_PRIVATE);
    }

    public final void postMessage(String message) {
        // runOnUiThread runs the task at once when called on the UI thread, and otherwise posts it
        // to that thread's queue.
        MultiActionRunnable task = new MultiActionRunnable(this, message, 22);
        activity.runOnUiThread(task);
    }
}
