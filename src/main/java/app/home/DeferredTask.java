/*
 * Opens one of two dialogs on the SettingsHost when run: kind 0 shows the close dialog, and any
 * other kind shows the picture-in-picture dialog.
 */
package app.home;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final SettingsHost host;

    public DeferredTask(SettingsHost settingsHost, int i) {
        this.kind = i;
        this.host = settingsHost;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.host.showCloseDialog();
                return;
            default:
                this.host.showPipDialog();
                return;
        }
    }
}
