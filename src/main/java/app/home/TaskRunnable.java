package app.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * The mode picks the action: 0 is the idle timeout that starts the screensaver, 1 shows the permission prompt, and any
 * other value opens the exact alarm settings.
 */
public final class TaskRunnable implements Runnable {
    public final int mode;
    public final AmbientController controller;

    public TaskRunnable(AmbientController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    AmbientController controller = this.controller;
                    // Launching needs all three: premium, the screen on and the window focused.
                    // Without focus the idle timeout is armed again while the screen is on. A
                    // screen that is off is left as it is.
                    if (controller.settings.premium && controller.screenOn && controller.activity.hasWindowFocus()) {
                        controller.launchAmbient();
                    } else if (controller.screenOn) {
                        controller.scheduleIdle();
                    }
                    return;
                }
            case 1:
                {
                    AmbientController controller = this.controller;
                    TaskRunnable action = new TaskRunnable(controller, 2);
                    DialogHelper.showMessage(controller.activity, "Точное время", "На этом Android нужно один раз разрешить таймеры tvOS HOME. После разрешения выберите время снова.", "Разрешить", action);
                    return;
                }
            default:
                {
                    AmbientController controller = this.controller;
                    Activity activity = controller.activity;
                    try {
                        // Opens the system screen for the exact alarm permission of this package
                        activity.startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (ActivityNotFoundException | SecurityException ignored) {
                        // Reached when no activity handles the settings intent or starting it is
                        // refused, so the user must find the setting by hand.
                        controller.showToast("Откройте разрешение «Будильники и напоминания» в настройках устройства");
                    }
                    return;
                }
        }
    }
}
