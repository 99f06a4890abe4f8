/*
 * State listener that reports the outcome of a sleep-timer request through the ambient controller.
 * A result is ignored unless ambient mode is allowed and its requestId still equals the
 * controller's current requestCode, so replies to older requests show nothing. When disabled is
 * true it schedules the timer for the value in values[index]. On success it refreshes the status
 * and shows a toast; if scheduling throws, it shows the first dialog text pair instead. When
 * disabled is false it shows the second text pair.
 */
package app.home;

public final class SleepTimerListener implements StateListener {
    public final AmbientController owner;
    public final int requestId;
    public final int[] values;
    public final int index;

    public SleepTimerListener(AmbientController owner, int requestId, int[] values, int index) {
        this.owner = owner;
        this.requestId = requestId;
        this.values = values;
        this.index = index;
    }

    @Override
    public void onToggle(boolean disabled, int value) {
        AmbientController controller = this.owner;
        int requestId = this.requestId;
        int[] values = this.values;
        int index = this.index;
        if (!controller.isAmbientAllowed() || requestId != controller.requestCode) {
            return;
        }

        String title;
        String message;
        if (disabled) {
            title = "\u0422\u0430\u0439\u043c\u0435\u0440 \u043d\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d";
            message = "Android \u043d\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0438\u043b \u0437\u0430\u043f\u043b\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u0442\u0430\u0439\u043c\u0435\u0440\u043e\u0432.";
            try {
                // values[index] is read when the callback fires, not at construction, so writes to
                // the shared array in between change the duration that is scheduled.
                DrawUtils.scheduleSleepTimer(controller.activity, values[index]);
                controller.refreshStatus();
                controller.showToast("\u0422\u0430\u0439\u043c\u0435\u0440 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d. \u041b\u043e\u043a\u0430\u043b\u044c\u043d\u043e\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0434\u043e\u043b\u0436\u043d\u043e \u043e\u0441\u0442\u0430\u0432\u0430\u0442\u044c\u0441\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u043c \u0434\u043e \u0435\u0433\u043e \u0441\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u043d\u0438\u044f.");
                return;
            } catch (RuntimeException ignored) {
                // fall through
            }
        } else {
            title = "\u0422\u0430\u0439\u043c\u0435\u0440 \u0441\u043d\u0430";
            message = "\u0414\u043b\u044f \u044d\u0442\u043e\u0439 \u043a\u043e\u043c\u0430\u043d\u0434\u044b \u0440\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u043e\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 tvOS HOME \u043d\u0430 \u0441\u0430\u043c\u043e\u043c \u0422\u0412. \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f \u0443\u0436\u0435 \u0432\u0441\u0442\u0440\u043e\u0435\u043d\u043d\u0430\u044f \u043e\u0442\u043b\u0430\u0434\u043a\u0430; \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0434\u0440\u0443\u0433\u0438\u043c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430\u043c \u043d\u0435 \u043d\u0443\u0436\u0435\u043d.";
        }
        controller.showMessage(title, message);
    }
}
