/*
 * Draws, hit-tests and navigates the support pill on the home screen, a button centred at x 1595
 * below the clock and, when the home hint shows, below that hint too. visible, top and width are
 * shared by draw and touch, so the drawn and touchable areas match. navigate moves the focus index
 * in SettingsState between this pill and the icons above it. centerDialog reshapes a QR dialog
 * into a column as wide as the QR image.
 */
package ru.evrozo.home;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.home.CappedScrollView;
import app.home.ColorUtils;
import app.home.HomeView;
import app.home.PaintSurface;
import app.home.SettingsState;

public final class HomeSupport {
    public static final String TITLE = "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u0430\u0442\u044c \u0430\u0432\u0442\u043e\u0440\u0430";
    private static final String HOME_LABEL = "\u041f\u041e\u0414\u0414\u0415\u0420\u0416\u0410\u0422\u042c \u0410\u0412\u0422\u041e\u0420\u0410";
    private static final float CENTER_X = 1595f;
    private static final float HEIGHT = 76f;
    private static final float GAP = 16f;
    private static final float HINT_HEIGHT = 132f;
    /**
     * These are the values of settings.focusTarget that navigate compares against and assigns.
     */
    private static final int PREMIUM = 3;
    private static final int CONTROL_CENTER = 1;
    private static final int FILES = -3;
    private static final int HOME_HINT = -4;
    private static final int SUPPORT = -5;

    /**
     * The hint row appears only for non-premium users who have not hidden it, and it pushes the
     * pill down by HINT_HEIGHT + GAP = 148.
     */
    private static boolean hasHomeHint(SettingsState settings) {
        return !settings.premium && !settings.hideHomeHelp;
    }

    private static float top(SettingsState settings) {
        float base = settings.clockBottom;
        // Example: with clockBottom 500 and the hint shown, the pill's top is 500 + 132 + 16 =
        // 648.
        return hasHomeHint(settings) ? base + HINT_HEIGHT + GAP : base;
    }

    private static boolean visible(SettingsState settings) {
        // Requires screen 0 with no dialog, dock mode, catalog or pending redraw; every method
        // here except centerDialog returns early otherwise.
        return settings.screen == 0 && !settings.dialogShown && !settings.forceDock && !settings.inCatalog && !settings.needsRedraw;
    }

    public static boolean selected(SettingsState settings) {
        return settings.menuActive && settings.focusTarget == SUPPORT && visible(settings);
    }

    private static float width(PaintSurface canvas) {
        // The label is measured at size 27, then 48 of padding is added and the result is clamped
        // to 276..430.
        return Math.max(276f, Math.min(430f, canvas.measureText(HOME_LABEL, 27f, 21) + 48f));
    }

    public static void draw(PaintSurface canvas, SettingsState settings) {
        if (!visible(settings)) return;
        float width = width(canvas);
        ColorUtils.drawPill(canvas, selected(settings), HOME_LABEL, CENTER_X - width / 2f, top(settings), width);
    }

    public static boolean touch(HomeView view, SettingsState settings, float x, float y) {
        if (!visible(settings)) return false;
        // The HomeView itself is the measuring surface, so the hit box matches the width that draw
        // measured.
        float top = top(settings), left = CENTER_X - width(view) / 2f;
        // Right and bottom edges are exclusive: a touch at x = left + width misses.
        if (x < left || x >= left + width(view) || y < top || y >= top + HEIGHT) return false;
        // While backHandler.pending is true the touch is refused and the focus stays where it was.
        if (view.activity.backHandler != null && view.activity.backHandler.pending) return false;
        settings.menuActive = true;
        settings.focusTarget = SUPPORT;
        return true;
    }

    // D-pad focus moves between the support pill and the icons above it.
    public static boolean navigate(SettingsState settings, int keyCode) {
        if (!visible(settings)) return false;
        if (!settings.menuActive) {
            // With no menu focus, only D-pad up enters the menu, landing on the pill.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { settings.menuActive = true; settings.focusTarget = SUPPORT; return true; }
            return false;
        }
        int idx = settings.focusTarget;
        // This local premium is true when PremiumUi is on and the user is not premium, unlike
        // settings.premium.
        boolean premium = PremiumUi.enabled() && !settings.premium;
        // Example: a non-premium user with the hint hidden and PremiumUi off gets CONTROL_CENTER,
        // so up from the pill goes to icon 1.
        int lastIcon = hasHomeHint(settings) ? HOME_HINT : premium ? PREMIUM : CONTROL_CENTER;
        if (idx == SUPPORT) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) settings.focusTarget = lastIcon;
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) settings.menuActive = false;
            // Left and right also return true here, reporting the key as handled without moving
            // focus.
            return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        // Down returns to the pill from the last icon, or from icon 2 for premium users.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && (idx == lastIcon || settings.premium && idx == 2)) {
            settings.focusTarget = SUPPORT;
            return true;
        }
        if (!premium && !settings.premium) {
            // Here the hint sits between the icon row and the pill: up from it goes to
            // CONTROL_CENTER, and down from FILES, 0 or 1 goes to the hint when shown, else to the
            // pill.
            if (idx == HOME_HINT && keyCode == KeyEvent.KEYCODE_DPAD_UP) { settings.focusTarget = CONTROL_CENTER; return true; }
            if ((idx == FILES || idx == 0 || idx == 1) && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                settings.focusTarget = hasHomeHint(settings) ? HOME_HINT : SUPPORT;
                return true;
            }
        }
        // The remaining moves only swap PREMIUM and FILES sideways; any other key returns false
        // for the caller to handle.
        if (!premium) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && idx == PREMIUM) { settings.focusTarget = FILES; return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && idx == FILES) { settings.focusTarget = PREMIUM; return true; }
        return false;
    }

    public static void centerDialog(LinearLayout layout, ImageView qr, View description) {
        centerText(layout);
        // The QR view needs a fixed pixel height, since that value sets both the dialog width and
        // the widths below.
        int qrSize = qr.getLayoutParams().height;
        int padding = layout.getPaddingTop();
        // Example: a 400 QR with top padding 24 gives a 448-wide layout, with that padding then
        // applied on all four sides.
        int width = qrSize + padding * 2;
        layout.setPadding(padding, padding, padding, padding);
        // The layout must already have layout params, and qr and description must carry
        // LinearLayout.LayoutParams for the cast in centerAtWidth.
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.width = width;
        layout.setLayoutParams(layoutParams);
        centerAtWidth(qr, qrSize);
        centerAtWidth(description, qrSize);
    }

    private static void centerText(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setGravity(Gravity.CENTER);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else if (view instanceof ViewGroup) {
            // A CappedScrollView gets expandDescription set, and its children are still walked so
            // their text is centred too.
            if (view instanceof CappedScrollView) ((CappedScrollView) view).expandDescription = true;
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) centerText(group.getChildAt(i));
        }
    }

    private static void centerAtWidth(View view, int width) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(layoutParams);
    }
}
