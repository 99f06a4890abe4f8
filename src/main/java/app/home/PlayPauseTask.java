/*
 * Runnable that sends one transport command to the given media controller, the choice fixed by the
 * flag passed at construction.
 */
package app.home;

import android.media.session.MediaController;

/**
 * Pauses the player while it plays, otherwise starts it.
 */
public final class PlayPauseTask implements Runnable {
    public final boolean playing;
    public final MediaController controller;

    public PlayPauseTask(boolean playing, MediaController controller) {
        this.playing = playing;
        this.controller = controller;
    }

    @Override
    public final void run() {
        // The captured flag, not the session's current state, picks the command.
        if (this.playing) {
            this.controller.getTransportControls().pause();
        } else {
            this.controller.getTransportControls().play();
        }
    }
}
