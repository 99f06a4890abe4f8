/*
 * A Runnable with three jobs, chosen by mode, that reuses its fields differently for each. Mode 0
 * hands freshly rendered menu and dock bitmaps to a HomeView, or recycles them if they are stale.
 * Mode 1 runs a benchmark off the main thread and posts the outcome back through the host's main
 * handler. Any other mode refreshes the text and accessibility description of a multi-select row.
 */
package app.home;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ViewUpdateTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int index;
    public final Object extra;
    public final Object owner;

    public ViewUpdateTask(Object owner, int index, Object target, Object extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.index = index;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Bitmap bitmap = (Bitmap) this.target;
                int renderId = this.index;
                HomeView homeView = (HomeView) this.owner;
                Bitmap dockBitmap = (Bitmap) this.extra;
                // A different renderId means another render is now current, or the activity is
                // gone; both bitmaps are recycled rather than kept.
                if (renderId != homeView.renderId || homeView.activity.isDestroyed()) {
                    bitmap.recycle();
                    dockBitmap.recycle();
                    return;
                } else {
                    // The new snapshots replace the view's fields, and invalidate schedules a
                    // redraw that uses them.
                    homeView.menuSnapshot = bitmap;
                    homeView.dockSnapshot = dockBitmap;
                    homeView.invalidate();
                    return;
                }
            case 1:
                AtomicBoolean cancelled = (AtomicBoolean) this.target;
                int version = this.index;
                BenchmarkHost extraSettingsMenu = (BenchmarkHost) this.owner;
                Handler handler = extraSettingsMenu.mainHandler;
                try {
                    // ConditionCheck wraps the cancelled flag for the benchmark; on success,
                    // BackgroundTask receives the flag, version, active profile and summary.
                    TimeRatio summarize = DrawUtils.runBenchmark(new ConditionCheck(cancelled, 3));
                    String activeProfile = (String) this.extra;
                    handler.post(new BackgroundTask(extraSettingsMenu, cancelled, version, activeProfile, summarize));
                } catch (InterruptedException unused) {
                    // Restores the interrupt status and posts nothing.
                    Thread.currentThread().interrupt();
                } catch (Exception unused2) {
                    // Any other failure posts BackgroundTask3 with type 5, the same flag and the
                    // same version.
                    handler.post(new BackgroundTask3(extraSettingsMenu, cancelled, version, 5));
                }
                return;
            default:
                int optionIndex = this.index;
                Integer boxedIndex = Integer.valueOf(optionIndex);
                ArrayList selected = (ArrayList) this.owner;
                // This one membership test decides both the visible checkmark and the spoken
                // selected or not-selected suffix.
                boolean contains = selected.contains(boxedIndex);
                StringBuilder sb = new StringBuilder();
                String[] labels = (String[]) this.extra;
                // optionIndex must be a valid index into labels.
                sb.append(labels[optionIndex]);
                sb.append(contains ? "   ✓" : "");
                String label = sb.toString();
                TextView textView = (TextView) this.target;
                textView.setText(label);
                StringBuilder sb3 = new StringBuilder();
                sb3.append(labels[optionIndex]);
                sb3.append(contains ? ", выбрано" : ", не выбрано");
                textView.setContentDescription(sb3.toString());
                return;
        }
    }

    /**
     * Mode-1 constructor: the host, the cancel flag, the version and the active profile name fill
     * the generic fields.
     */
    public ViewUpdateTask(BenchmarkHost owner, AtomicBoolean target, int index, String extra) {
        this.mode = 1;
        this.owner = owner;
        this.target = target;
        this.index = index;
        this.extra = extra;
    }
}
