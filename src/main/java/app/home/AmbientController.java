/*
 * Gates ambient-screen features on the premium flag in SettingsState, on whether the screen is on
 * and on whether the activity is still alive. Idle scheduling, ambient launch, messages and toasts
 * each check these conditions first. refreshStatus fills the display text fields of settings from
 * the "premium-control" preferences and the sleep timer, then runs onDone. The main-looper handler
 * owns the idleTimeout callback, so scheduleIdle and launchAmbient remove it before reposting it
 * or leaving.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

import org.json.JSONException;

import ru.evrozo.home.AmbientActivity;

public final class AmbientController {
    public FilePicker picker;
    public volatile boolean screenOn;
    public volatile int requestCode;
    /**
     * checkPremium runs this whenever it refuses a premium-only action; the field is public, so
     * callers can replace it.
     */
    public Runnable lockedAction = new StaticCacheTask(0);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TaskRunnable idleTimeout = new TaskRunnable(this, 0);
    public final Activity activity;
    public final SettingsState settings;
    public final Runnable onDone;
    public final SharedPreferences prefs;

    public AmbientController(Activity activity, SettingsState settings, ActivityTask onDone) {
        this.activity = activity;
        this.settings = settings;
        this.onDone = onDone;
        prefs = activity.getSharedPreferences("premium-control", Context.MODE_PRIVATE);
    }

    /**
     * Returns true for premium users; otherwise it runs lockedAction and returns false, so callers
     * simply return on false.
     */
    public final boolean checkPremium() {
        if (settings.premium) return true;
        lockedAction.run();
        return false;
    }
    public final void scheduleIdle() {
        // Removing the callback first keeps at most one timeout pending, so repeated calls restart
        // the countdown instead of stacking callbacks.
        handler.removeCallbacks(idleTimeout);
        int minutes = prefs.getInt("ambient-idle", 5);
        // A stored value of zero or less disables the timeout; the default of 5 gives 5 × 60 000 =
        // 300 000 ms, and the long literal keeps large settings from overflowing int.
        if (settings.premium && screenOn && minutes > 0) handler.postDelayed(idleTimeout, minutes * 60_000L);
    }
    public final void launchAmbient() {
        if (!settings.premium || !isAmbientAllowed()) return;
        // The pending timeout is cancelled so it cannot fire while the ambient activity is in
        // front.
        handler.removeCallbacks(idleTimeout);
        Activity a = activity;
        a.startActivity(new Intent(activity, AmbientActivity.class));
    }
    public final boolean isAmbientAllowed() {
        return settings.premium && screenOn && !activity.isFinishing() && !activity.isDestroyed();
    }
    public final void showMessage(String title, String message) {
        if (!isAmbientAllowed()) return;
        StaticCacheTask action = new StaticCacheTask(0); Activity a = activity;
        DialogHelper.showMessage(a, title, message, "\u041f\u043e\u043d\u044f\u0442\u043d\u043e", action);
    }
    public final void refreshStatus() {
        // A negative stored value, including the default -1, selects the first text; otherwise the
        // saved percentage is embedded.
        int brightness = prefs.getInt("brightness-confirmed", -1); settings.extraStatusText = brightness < 0 ? "\u041d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c" : "\u0411\u044b\u043b\u043e " + brightness + "%"; Activity a = activity;
        long remaining = DrawUtils.getSleepTimerRemaining(a);
        // Ceiling division by 60 000: 61 000 gives 2 and 60 000 gives 1, so any positive remainder
        // shows at least 1.
        settings.timerActive = remaining > 0; settings.sleepTimerText = remaining > 0 ? (remaining + 59_999) / 60_000 + " \u043c\u0438\u043d" : "\u0412\u044b\u043a\u043b\u044e\u0447\u0435\u043d";
        String mode = prefs.getString("ambient-mode", "wallpaper"); Context context = activity.getApplicationContext();
        // If parsing fails, the exception is swallowed and local stays null.
        SharedPreferences localPrefs = context.getSharedPreferences("local-media-v1", Context.MODE_PRIVATE); File mediaDirectory = new File(context.getNoBackupFilesDir(), "media"); MediaSource local = null; if (ColorUtils.isAmbientToken("ambient")) try {
            String json = localPrefs.getString("ambient", ""); if (!json.isEmpty()) local = MediaLibrary.parseMediaItem(json);
        } catch (RuntimeException | JSONException ignored) {}
        // When the mode is "local" but no item was parsed, the choice falls through to the third
        // text, because "local" is not "landscapes".
        settings.screensaverText = "local".equals(mode) && local != null ? local.describe() : "landscapes".equals(mode) ? "\u041f\u0435\u0439\u0437\u0430\u0436\u0438" : "\u041e\u0431\u043e\u0438 \u0433\u043b\u0430\u0432\u043d\u043e\u0433\u043e \u044d\u043a\u0440\u0430\u043d\u0430"; settings.powerText = "\u0420\u0435\u0436\u0438\u043c \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u044f";
        String error = prefs.getString("power-error", ""); if (!error.isEmpty()) {
            // The error is removed only when no sleep attempt is recorded; otherwise it stays and
            // is shown again on every refresh.
            if (prefs.getLong("sleep-attempt", 0) == 0) prefs.edit().remove("power-error").apply();
            showToast(error);
        }
        // onDone runs last, so it sees every updated field.
        onDone.run();
    }
    public final void showTimerDialog() {
        // Each call takes a fresh requestCode, and delays and labels are parallel arrays: index i
        // of one matches index i of the other.
        if (!checkPremium()) return; final int code = ++requestCode; String none = "\u0412\u044b\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0442\u0430\u0439\u043c\u0435\u0440"; int[] delays = {0, 1, 15, 30, 45, 60, 90, 120}; final String[] labels = {none, "\u0427\u0435\u0440\u0435\u0437 1 \u043c\u0438\u043d\u0443\u0442\u0443", "\u0427\u0435\u0440\u0435\u0437 15 \u043c\u0438\u043d\u0443\u0442", "\u0427\u0435\u0440\u0435\u0437 30 \u043c\u0438\u043d\u0443\u0442", "\u0427\u0435\u0440\u0435\u0437 45 \u043c\u0438\u043d\u0443\u0442", "\u0427\u0435\u0440\u0435\u0437 1 \u0447\u0430\u0441", "\u0427\u0435\u0440\u0435\u0437 1,5 \u0447\u0430\u0441\u0430", "\u0427\u0435\u0440\u0435\u0437 2 \u0447\u0430\u0441\u0430"}; Activity target = activity;
        // While a timer is running, nothing is preselected (-1); otherwise the first entry is
        // checked. The code and the delays table go to the callback.
        DialogHelper.showList(target, "\u0422\u0430\u0439\u043c\u0435\u0440 \u0441\u043d\u0430", "\u0422\u0430\u0439\u043c\u0435\u0440 \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442 \u043a\u043e\u043c\u0430\u043d\u0434\u0443 \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u044f \u0438 \u0438\u0437 \u0434\u0440\u0443\u0433\u043e\u0433\u043e \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f, \u0435\u0441\u043b\u0438 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u043e\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0438\u043b\u0438 \u0440\u0430\u0437\u0440\u0435\u0448\u0451\u043d\u043d\u0430\u044f \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u0430\u044f \u0441\u043b\u0443\u0436\u0431\u0430. \u041f\u0435\u0440\u0435\u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u0442\u043c\u0435\u043d\u044f\u0435\u0442 \u0442\u0430\u0439\u043c\u0435\u0440.", labels, DrawUtils.getSleepTimerRemaining(activity) > 0 ? -1 : 0, new SleepAlarmCallback(this, code, delays));
    }
    public final void showToast(String message) {
        if (!isAmbientAllowed()) return; Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
