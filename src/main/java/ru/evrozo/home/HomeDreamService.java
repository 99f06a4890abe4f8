/*
 * Runs the same ambient background as a system screensaver: the dream is non-interactive,
 * fullscreen and dimmed, and it ends at once if the license check fails. Each start replaces any
 * earlier view and arms a single 30-second ScheduledAction. Stopping or detaching cancels that
 * action and stops the view.
 */
package ru.evrozo.home;

import android.os.Handler;
import android.os.Looper;
import android.service.dreams.DreamService;

import app.home.AmbientBackground;
import app.home.HomeUtils;
import app.home.ScheduledAction;

public final class HomeDreamService extends DreamService {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ScheduledAction timeoutTask = new ScheduledAction(this, 2);
    public AmbientBackground ambientView;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(false);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        if (!HomeUtils.hasValidLicense(this)) { finish(); return; }
        // A dream can start again on the same service, so the old view is stopped before a new one
        // replaces it.
        if (ambientView != null) ambientView.stop();
        ambientView = new AmbientBackground(this);
        setContentView(ambientView);
        ambientView.start();
        // Removing first means only one timeout is pending after a restart.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 30000L);
    }

    @Override
    public void onDreamingStopped() {
        handler.removeCallbacks(timeoutTask);
        if (ambientView != null) ambientView.stop();
        ambientView = null;
        super.onDreamingStopped();
    }

    @Override
    public void onDetachedFromWindow() {
        handler.removeCallbacks(timeoutTask);
        if (ambientView != null) ambientView.stop();
        // Both stop paths clear ambientView, so whichever runs second finds null and only cancels
        // the task again.
        ambientView = null;
        super.onDetachedFromWindow();
    }
}
