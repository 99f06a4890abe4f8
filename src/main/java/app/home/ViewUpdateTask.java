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

    public ViewUpdateTask(Object obj, int i, Object obj2, Object obj3, int i2) {
        this.mode = i2;
        this.owner = obj;
        this.index = i;
        this.target = obj2;
        this.extra = obj3;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Bitmap bitmap = (Bitmap) this.target;
                int i = this.index;
                HomeView homeView = (HomeView) this.owner;
                Bitmap bitmap2 = (Bitmap) this.extra;
                // A result from an older render, or one arriving after the activity is destroyed,
                // is recycled so neither bitmap leaks.
                if (i != homeView.renderId || homeView.activity.isDestroyed()) {
                    bitmap.recycle();
                    bitmap2.recycle();
                    return;
                } else {
                    homeView.menuSnapshot = bitmap;
                    homeView.dockSnapshot = bitmap2;
                    homeView.invalidate();
                    return;
                }
            case 1:
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.target;
                int i2 = this.index;
                BenchmarkHost extraSettingsMenu = (BenchmarkHost) this.owner;
                Handler handler = extraSettingsMenu.mainHandler;
                // The benchmark runs on this worker thread, and only its outcome is posted to the
                // main handler.
                try {
                    TimeRatio summarize = DrawUtils.runBenchmark(new ConditionCheck(atomicBoolean, 3));
                    String str = (String) this.extra;
                    handler.post(new BackgroundTask(extraSettingsMenu, atomicBoolean, i2, str, summarize));
                } catch (InterruptedException unused) {
                    // An interrupt restores the interrupted flag and posts nothing.
                    Thread.currentThread().interrupt();
                } catch (Exception unused2) {
                    // Any other failure posts the error path instead of a result.
                    handler.post(new BackgroundTask3(extraSettingsMenu, atomicBoolean, i2, 5));
                }
                return;
            default:
                int i3 = this.index;
                Integer valueOf = Integer.valueOf(i3);
                ArrayList arrayList = (ArrayList) this.owner;
                boolean contains = arrayList.contains(valueOf);
                StringBuilder sb = new StringBuilder();
                String[] strArr = (String[]) this.extra;
                // The visible text gets a check mark, while the content description spells out the
                // selection state for accessibility.
                sb.append(strArr[i3]);
                sb.append(contains ? "   ✓" : "");
                String sb2 = sb.toString();
                TextView textView = (TextView) this.target;
                textView.setText(sb2);
                StringBuilder sb3 = new StringBuilder();
                sb3.append(strArr[i3]);
                sb3.append(contains ? ", выбрано" : ", не выбрано");
                textView.setContentDescription(sb3.toString());
                return;
        }
    }

    public ViewUpdateTask(BenchmarkHost extraSettingsMenu, AtomicBoolean atomicBoolean, int i, String str) {
        this.mode = 1;
        this.owner = extraSettingsMenu;
        this.target = atomicBoolean;
        this.index = i;
        this.extra = str;
    }
}
