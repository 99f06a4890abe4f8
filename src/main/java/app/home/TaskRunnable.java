package app.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * The mode picks the action: 0 syncs pause and resume, 1 shows the permission prompt, and any
 * other value opens the exact alarm settings.
 */
public final class TaskRunnable implements Runnable {
    public final int mode;
    public final ReminderController controller;

    public TaskRunnable(ReminderController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    ReminderController controller = this.controller;
                    // Resuming needs all three: reminders enabled, the controller running and the
                    // window focused. Losing any of them pauses a running controller. A stopped
                    // controller is left as it is.
                    if (controller.settings.enabled && controller.running && controller.activity.hasWindowFocus()) {
                        controller.resume();
                    } else if (controller.running) {
                        controller.pause();
                    }
                    return;
                }
            case 1:
                {
                    ReminderController controller = this.controller;
                    ReminderAction action = new ReminderAction(controller, 2);
                    PromptState state = new PromptState();
                    PermissionPrompt.show(controller.activity, state, action);
                    return;
                }
            default:
                {
                    ReminderController controller = this.controller;
                    Activity activity = controller.activity;
                    try {
                        // Opens the system screen for the exact alarm permission of this package
                        activity.startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (ActivityNotFoundException | SecurityException ignored) {
                        // Reached when no activity handles the settings intent or starting it is
                        // refused, so the user must find the setting by hand.
                        controller.showMessage("Откройте разрешение «Будильники и напоминания» в настройках устройства");
                    }
                    return;
                }
        }
    }
}
