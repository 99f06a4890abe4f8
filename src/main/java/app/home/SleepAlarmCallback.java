/*
 * Handles a choice from a sleep-timer list: index 0 cancels any scheduled sleep, and any other
 * index tries to start one. Cancelling clears the stored sleep keys, cancels the matching alarm
 * and then refreshes the controller's status. Starting one first requires that exact alarms are
 * allowed. It then hands a SleepTimerListener either a DelayedAction on the main thread or a shell
 * probe through BacklightProbe.
 */
package app.home;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.concurrent.ExecutorService;

import ru.evrozo.home.HomeFallbackService;

public final class SleepAlarmCallback implements IndexCallback {
    public final int delay;
    public final AmbientController owner;
    public final int[] slots;

    public SleepAlarmCallback(AmbientController owner, int delay, int[] slots) {
        this.owner = owner;
        this.delay = delay;
        this.slots = slots;
    }

    @Override
    public final void onIndexSelected(int index) {

        AmbientController controller = this.owner;
        int delay = this.delay;
        int[] slots = this.slots;
        // Index 0 cancels the sleep timer
        if (index == 0) {
            Context context = controller.activity;
            // Holds the DrawUtils class lock across both the preference edit and the alarm cancel.
            synchronized (DrawUtils.class) {
                context.getSharedPreferences("premium-control", Context.MODE_PRIVATE).edit().remove("sleep-elapsed").remove("sleep-boot").remove("sleep-attempt").remove("power-error").apply();
                AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
                if (alarmManager != null) alarmManager.cancel(DrawUtils.sleepTimerIntent(context, 0L));
            }
            // Runs after the lock is released, so the refreshed status reflects the cleared keys.
            controller.refreshStatus();
        } else {
            AlarmManager alarmManager = (AlarmManager) controller.activity.getSystemService("alarm");
            // Below API 31 exact alarms need no runtime check. From API 31 on,
            // canScheduleExactAlarms must be true, or the permission dialog branch runs. A null
            // AlarmManager also leads to that dialog.
            if (alarmManager != null && (Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms())) {
                controller.showToast("\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u044e \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u044c \u043f\u0435\u0440\u0435\u0432\u0435\u0441\u0442\u0438 \u0422\u0412 \u0432 \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u0435\u2026");
                Activity activity = controller.activity;
                SleepTimerListener listener = new SleepTimerListener(controller, delay, slots, index);
                ExecutorService executor = BacklightProbe.foregroundExecutor;
                boolean licensed = HomeUtils.hasValidLicense(activity);
                Handler mainHandler = BacklightProbe.mainHandler;
                // The unlicensed case and the API 28+ case with HomeFallbackService.instance set
                // each post a DelayedAction with its own mode, 2 and 3 respectively, instead of
                // probing. Only the remaining case starts a probe.
                if (!licensed) {
                    mainHandler.post(new DelayedAction(listener, 2));
                    return;
                }
                if (HomeFallbackService.instance != null && Build.VERSION.SDK_INT >= 28) {
                    mainHandler.post(new DelayedAction(listener, 3));
                    return;
                }
                BacklightProbe.startProbe(activity, new ShellProbe(1), listener, false);

            } else {
                String title = "\u0422\u043e\u0447\u043d\u043e\u0435 \u0432\u0440\u0435\u043c\u044f";
                String message = "\u041d\u0430 \u044d\u0442\u043e\u043c Android \u043d\u0443\u0436\u043d\u043e \u043e\u0434\u0438\u043d \u0440\u0430\u0437 \u0440\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u0442\u0430\u0439\u043c\u0435\u0440\u044b tvOS HOME. \u041f\u043e\u0441\u043b\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0432\u0440\u0435\u043c\u044f \u0441\u043d\u043e\u0432\u0430.";
                String action = "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c";
                // The dialog's action runs TaskRunnable in mode 2 on the controller; no timer is
                // scheduled on this path.
                TaskRunnable task = new TaskRunnable(controller, 2);
                DialogHelper.showMessage(controller.activity, title, message, action, task);
            }
        }

    }
}
