package app.home;

/**
 * Sends the TV to standby over the local connection once the user confirmed it. A refused or
 * failed command is reported by AmbientSettingsListener.
 */
public final class StandbyAction implements Runnable {
    public final AmbientController timer;
    public final int kind;

    public StandbyAction(AmbientController timer, int kind) {
        this.timer = timer;
        this.kind = kind;
    }

    @Override
    public void run() {
        AmbientController controller = timer;
        if (!controller.isAmbientAllowed()) {
            return;
        }
        // The new request code makes the command stale once the screen goes off or another
        // request starts.
        int request = ++controller.requestCode;
        BacklightProbe.probeWithFallback(controller.activity, new IndexMatchSupplier(controller, request),
                new AmbientSettingsListener(controller, kind));
    }
}
