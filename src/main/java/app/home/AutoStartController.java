/*
 * Drives the delayed auto-start on the main thread. scheduleAutoStart posts delayedAction two
 * seconds out unless the controller has started or auto-start is switched off. cancelPending
 * removes both posted runnables and runs any stored pendingAction once. The extraAutoStart
 * preference defaults to true; it is read once into skipAutoStart at construction and read again
 * each time an app is remembered.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class AutoStartController {
	public final Activity activity;
	public final SharedPreferences prefs;
	public final SettingsState state;
	public final Consumer listener;
	public final BooleanSupplier readyCheck;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final long startTime = SystemClock.uptimeMillis() + 2000L;
	public boolean started;
	public boolean skipAutoStart;
	public MultiActionRunnable pendingAction;
	public String lastPackage = "";
	public String lastLabel = "";
	public final AutoStartTask cancelAction = new AutoStartTask(this, 0);
	public final ScheduledAction delayedAction = new ScheduledAction(this, 5);

	public AutoStartController(Activity activity, SettingsState state, ConditionCheck readyCheck, MainActivityConsumer listener) {
		this.activity = activity;
		this.state = state;
		this.readyCheck = readyCheck;
		this.listener = listener;
		prefs = activity.getPreferences(Context.MODE_PRIVATE);
		// skipAutoStart is the inverse of the preference, so a missing key leaves auto-start on.
		skipAutoStart = !BenchmarkHost.readBoolean(prefs, true, "extraAutoStart");
	}

	public final void cancelPending() {
		handler.removeCallbacks(delayedAction);
		handler.removeCallbacks(cancelAction);
		// The field is cleared before the action runs, so a cancelPending call made from inside
		// the action finds nothing left to run.
		MultiActionRunnable action = pendingAction;
		pendingAction = null;
		if (action != null) {
			action.run();
		}
	}

	public final void scheduleAutoStart() {
		if (started || skipAutoStart) {
			return;
		}
		// Removing first keeps at most one delayed start queued, so a repeated call restarts the
		// two-second wait rather than adding a second start.
		handler.removeCallbacks(delayedAction);
		handler.postDelayed(delayedAction, 2000L);
	}

	public final void rememberLastApp(String pkg) {
		if (!state.premium || !BenchmarkHost.readBoolean(prefs, true, "extraAutoStart")) {
			return;
		}
		if (BenchmarkHost.launchIntentFor(activity, pkg) != null) {
			// The package is stored in a separate preferences file under the active profile's
			// name, so each profile keeps its own last app; packages with no launch intent are
			// skipped.
			SharedPreferences.Editor editor = activity.getSharedPreferences("extra-last-app-v1", Context.MODE_PRIVATE).edit();
			com.google.zxing.qrcode.encoder.ProfileStore store = new com.google.zxing.qrcode.encoder.ProfileStore(prefs);
			store.load();
			editor.putString(((HomeConfig) store.data).activeProfile, pkg).apply();
		}
	}

}
