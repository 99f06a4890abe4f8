/*
 * Robolectric tests that start MainActivity in a landscape TV configuration and check what it
 * first shows. One test checks a first run, with no saved dock. It must show an app picker dialog
 * and draw a screen that is not one flat colour. The other test sends a Home intent with a
 * device_kind extra, confirms the question dialog, and checks both the view state and the saved
 * preference. The static find and contains helpers walk a view tree depth first, and
 * SystemControlTest reuses contains.
 */
package app.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.evrozo.home.MainActivity;

/** The app starts as the TV's Home and draws the home screen; the first run opens the app picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-tvdpi")
public class StartTest {
    @Test
    public void drawsHomeAndOpensAppPickerOnFirstRun() {
        final MainActivity activity = AppRun.start();
        // A run counts as the first one when the activity's preferences hold no dock entry.
        assertFalse(activity.getSharedPreferences("MainActivity", 0).contains("dock"));
        final Dialog picker = ShadowDialog.getLatestDialog();
        assertNotNull(picker);
        assertTrue(picker.isShowing());
        assertTrue(contains(picker.getWindow().getDecorView(), "Приложения на главном экране"));

        final Bitmap screen = AppRun.screen(activity);
        // Samples every eighth pixel in both directions and counts the samples that differ from
        // the top-left pixel. Over 500 differing samples means the home screen was actually drawn.
        int differing = 0;
        final int first = screen.getPixel(0, 0);
        for (int y = 0; y < screen.getHeight(); y += 8) {
            for (int x = 0; x < screen.getWidth(); x += 8) {
                if (screen.getPixel(x, y) != first) differing++;
            }
        }
        assertTrue("home screen is blank", differing > 500);
    }

    @Test
    public void deviceKindExtraAsksThenSwitchesToBoxLabels() {
        final Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).putExtra("device_kind", "box");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // Runs posted work so the question dialog exists before it is read.
        AppRun.settle();
        final Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(contains(ask.getWindow().getDecorView(), "Переключить подписи интерфейса на ТВ-приставку?"));
        // Until the user confirms, the box flag stays off.
        assertFalse(activity.mainView.state.box);
        find(ask.getWindow().getDecorView(), "Изменить").performClick();
        AppRun.settle();
        assertTrue(activity.mainView.state.box);
        assertTrue(activity.getSharedPreferences("MainActivity", 0).getBoolean("box", false));
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given text,
     * or null. Children are searched in index order.
     */
    static View find(final View view, final String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Works like find, but matches a substring and only reports whether any TextView in the tree
     * contains it.
     */
    static boolean contains(final View view, final String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (contains(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
