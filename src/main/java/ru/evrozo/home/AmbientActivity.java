/*
 * Shows a full-screen ambient background that keeps the screen on with the system bars hidden. It
 * finishes at once if HomeUtils.hasValidLicense fails. A touch or any key other than volume closes
 * it. It also finishes itself whenever it is paused or stopped, so it never stays behind other
 * screens. A ScheduledAction is posted on the main-thread handler 30 seconds after creation and is
 * removed in onPause.
 */
package ru.evrozo.home;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.home.AmbientBackground;
import app.home.HomeUtils;
import app.home.ScheduledAction;

public final class AmbientActivity extends Activity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ScheduledAction timeoutTask = new ScheduledAction(this, 0);
    public AmbientBackground ambientView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Returning before ambientView is assigned leaves it null, which is why onPause and onStop
        // check it before stopping it.
        if (!HomeUtils.hasValidLicense(this)) { finish(); return; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        ambientView = new AmbientBackground(this);
        setContentView(ambientView);
        ambientView.start();
        handler.postDelayed(timeoutTask, 30000L);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys keep working; any other key closes the ambient screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) return super.onKeyDown(keyCode, event);
        finish();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    @Override
    public void onStop() {
        if (ambientView != null) ambientView.stop();
        super.onStop();
        if (!isFinishing()) finish();
    }

    @Override
    public void onPause() {
        // Removing the task here keeps it from running after the screen starts to leave; onStop
        // does not remove it itself.
        handler.removeCallbacks(timeoutTask);
        if (ambientView != null) ambientView.stop();
        super.onPause();
        if (!isFinishing()) finish();
    }
}
