/*
 * Bridges MediaSessionManager's active-session callbacks to a MediaSessionTracker, forwarding each
 * changed controller list as it arrives.
 */
package app.home;

import android.media.session.MediaController;
import android.media.session.MediaSessionManager;

import java.util.List;

/** Передаёт трекеру новый список активных медиасессий. */
public final class SessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {
    public final MediaSessionTracker tracker;

    public SessionsListener(MediaSessionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActiveSessionsChanged(List<MediaController> controllers) {
        // This listener neither filters nor copies the list before bindController receives it.
        tracker.bindController(controllers);
    }
}
