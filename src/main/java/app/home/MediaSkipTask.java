/*
 * Sends a skip command through the controller's transport controls: mode 0 skips to the previous
 * item, and any other mode skips to the next.
 */
package app.home;

import android.media.session.MediaController;

public final class MediaSkipTask implements Runnable {
    public final int mode;
    public final MediaController controller;

    public MediaSkipTask(MediaController controller, int index) {
        this.mode = index;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.controller.getTransportControls().skipToPrevious();
                break;
            default:
                this.controller.getTransportControls().skipToNext();
                break;
        }
    }
}
