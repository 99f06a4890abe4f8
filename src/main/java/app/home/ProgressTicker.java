/*
 * Animates progress on the main handler while the host is idle and focused. Three seconds after
 * schedule(), progress climbs to 1 over 1.2 s in 50 ms steps, drops to 0, then restarts after 9 s.
 * Any tick without idle focus calls reset().
 */
package app.home;

import android.os.SystemClock;

public final class ProgressTicker implements Runnable {
    public final HomeUiBridge host;
    /**
     * True while a callback is posted, so schedule() never queues a second one.
     */
    public boolean armed;
    public float progress;
    /**
     * -1 means no sweep is running; the first tick of a sweep sets it.
     */
    public long startTime = -1L;

    public ProgressTicker(HomeUiBridge host) {
        this.host = host;
    }

    public final void setProgress(float next) {
        if (progress != next) {
            progress = next;
            host.activity.mainView.invalidate();
        }
    }

    public final void reset() { if (armed) { host.activity.mainHandler.removeCallbacks(this); armed = false; } startTime = -1L; setProgress(0f); }

    public final void schedule() {
        if (!host.isIdleAndFocused()) { reset(); return; }
        if (!armed) { armed = true; host.activity.mainHandler.postDelayed(this, 3000L); }
    }

    @Override
    public final void run() {
        armed = false;
        if (!host.isIdleAndFocused()) { reset(); return; }
        if (startTime < 0L) startTime = SystemClock.uptimeMillis();
        // At 600 ms elapsed the fraction is 0.5.
        float fraction = Math.max(0f, Math.min(1f, (float)(SystemClock.uptimeMillis() - startTime) / 1_200f));
        if (fraction >= 1f) { startTime = -1L; setProgress(0f); armed = true; host.activity.mainHandler.postDelayed(this, 9000L); }
        else { setProgress(fraction); armed = true; host.activity.mainHandler.postDelayed(this, 50L); }
    }
}
