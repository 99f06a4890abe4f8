/*
 * Hosts a full-size ambient view and chooses what it shows, once per instance, from the
 * premium-control ambient mode. Landscapes hands off to restartTask. Local and wallpaper load a
 * media item and pair it with a preset wallpaper name. stop is final, so start does nothing after
 * it.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;

import com.google.zxing.qrcode.encoder.ProfileStore;

public final class AmbientBackground extends FrameLayout {
    public final VideoWallpaperView ambientView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ScheduledAction restartTask = new ScheduledAction(this, 1);
    public boolean stopped;
    public boolean started;
    public int currentIndex;
    public static final String[] wallpaperFiles = {"wallpaper.jpg", "moon.jpg", "dunes.jpg", "aurora.jpg", "coast.jpg"};

    public AmbientBackground(Context c) {
        super(c);
        ambientView = new VideoWallpaperView(c, new AmbientListener(this, c));
        // -1 is MATCH_PARENT in both directions.
        addView(ambientView, new FrameLayout.LayoutParams(-1, -1));
    }

    public void start() {
        // started limits start to a single run.
        if (started || stopped) return;
        started = true;
        Context c = getContext();
        SharedPreferences control = c.getSharedPreferences("premium-control", Context.MODE_PRIVATE);
        SharedPreferences main = c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        String ambientMode = control.getString("ambient-mode", "wallpaper");
        MediaLibrary library = new MediaLibrary(c);
        if (ambientMode.equals("landscapes")) {
            ambientView.setVisibleState(true);
            restartTask.run();
            return;
        }
        MediaSource item;
        if (ambientMode.equals("local")) item = library.loadItem("ambient");
        else if (ambientMode.equals("wallpaper")) {
            ProfileStore store = new ProfileStore(main);
            store.load();
            item = library.loadItem(((HomeConfig) store.data).activeProfile);
        } else {
            // Unknown modes show a toast and continue with a null item, so the preset name is
            // still applied.
            Toast.makeText(c, "Выберите файлы заставки снова в настройках tvOS HOME", Toast.LENGTH_LONG).show();
            item = null;
        }

        int preset = main.getInt("wallpaper", 0);
        // Preset 3 maps to legacy-custom only while custom.jpg exists in the files directory;
        // otherwise it is named like any other preset.
        String presetName = preset == 3 && new File(c.getFilesDir(), "custom.jpg").isFile()
                ? "legacy-custom" : ButtonNames.wallpaperName(preset);
        ambientView.setContent(item, presetName, null);
        ambientView.setVisibleState(true);
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        // A null token drops every callback and message queued on this handler.
        handler.removeCallbacksAndMessages(null);
        ambientView.release();
    }

}
