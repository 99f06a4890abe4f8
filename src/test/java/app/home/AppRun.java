package app.home;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.evrozo.home.MainActivity;

/** Starts the app the way the TV does and drives it with remote keys, for TryApp and the tests. */
public final class AppRun {
    private AppRun() {}

    /** MainActivity through a HOME intent, created, resumed and given window focus. */
    public static MainActivity start() {
        final Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // The TV gives the home window focus once it shows.
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(true);
        settle();
        return activity;
    }

    /** Lets the main looper run what is due now. */
    public static void settle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Presses one remote key by name (DPAD_UP, DPAD_CENTER, BACK, MENU, ALL_APPS, …);
     * DPAD_CENTER_LONG holds OK past the long-press time.
     */
    public static void press(final MainActivity activity, final String name) {
        final boolean hold = name.endsWith("_LONG");
        final int code = KeyEvent.keyCodeFromString("KEYCODE_" + (hold ? name.substring(0, name.length() - 5) : name));
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("Unknown key " + name);
        // Keys go to the window on top, as on the TV: the newest dialog still showing, else the activity.
        Window.Callback target = activity;
        Window window = activity.getWindow();
        final List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                target = shown.get(i);
                window = shown.get(i).getWindow();
                break;
            }
        }
        // The first remote key leaves touch mode, so views that are only focusable outside it take focus.
        ReflectionHelpers.callInstanceMethod(window.getDecorView().getViewRootImpl(), "ensureTouchModeLocally",
                ClassParameter.from(boolean.class, false));
        final long down = SystemClock.uptimeMillis();
        final boolean taken = target.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        // An arrow key that the window does not take moves focus that way, as the TV's view root does.
        final int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        final View focused = window.getCurrentFocus();
        if (!taken && direction != 0 && focused != null) {
            final View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        if (hold) ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        target.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        settle();
    }

    /** Draws the activity's window and every window above it (dialogs) into one bitmap. */
    public static Bitmap screen(final MainActivity activity) {
        final View root = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        final WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (final String name : windows.getViewRootNames()) {
            final View view = windows.getRootView(name);
            if (view == root) continue;
            final int[] at = new int[2];
            view.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            view.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    public static void writePng(final Bitmap bitmap, final File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
