/*
 * Robolectric tests that start the home activity in a 960×540dp TV configuration and check what it
 * draws and where it takes touches and keys, all in the coordinates of a virtual 1920×1080 scene.
 * Each test gets the home screen through home(), then usually sets fields of the view's
 * SettingsState directly and redraws with frame(). pixel() reads that frame through the same
 * letterbox mapping that tap() uses for touches. Other tests press remote keys through AppRun and
 * then check state fields such as screen, cursor and focusTarget, or what ButtonNames, HomeUtils
 * and ScreenBounds return. The native graphics mode gives real rasterised pixels for the
 * comparisons.
 */
package app.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.evrozo.home.HomeNetwork;
import ru.evrozo.home.HomeSupport;
import ru.evrozo.home.MainActivity;

/** The drawing layer: home frame, clock styles, control tiles, top bar, Home hint, support and Wi-Fi pills. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-tvdpi")
public class DrawingTest {
    /** The home screen after the first-run app picker is closed with Back, as on the TV. */
    private static HomeView home() {
        // Starting leaves the first-run app picker showing, and right after start it is the latest
        // dialog, so Back is sent straight to it.
        final MainActivity activity = AppRun.start();
        final Dialog picker = ShadowDialog.getLatestDialog();
        // Both halves of the key are sent so the dialog sees a whole Back press; settle then runs
        // what the dismissal queued on the main looper before the view is handed back.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppRun.settle();
        return activity.mainView;
    }

    /** Draws the view as the app does. */
    private static Bitmap frame(final HomeView view) {
        // The bitmap takes the view's laid-out pixel size, so the view must already be measured; a
        // zero width or height would make createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The pixel at a point of the virtual 1920×1080 scene. */
    private static int pixel(final Bitmap frame, final float x, final float y) {
        // Scale fits the whole scene into the frame with its aspect kept, and the leftover space
        // is split evenly as bars. For a 1280×720 frame the scale is 2/3 on both axes with no
        // bars, so scene point (960, 540) reads pixel (640, 360); a 1400×720 frame keeps the 2/3
        // scale and shifts x by (1400 − 1280) / 2 = 60.
        final float scale = Math.min(frame.getWidth() / 1920f, frame.getHeight() / 1080f);
        return frame.getPixel((int) ((frame.getWidth() - scale * 1920f) / 2f + x * scale),
                (int) ((frame.getHeight() - scale * 1080f) / 2f + y * scale));
    }

    /**
     * Gives the extent the render context recorded, moved by its offset, as scene {left, top,
     * right, bottom}; it is called right after frame(), so the box belongs to that draw.
     */
    private static float[] clockDrawn(final SettingsState s) {
        final TranslatingCanvas c = s.renderContext;
        return new float[]{c.minX + c.offsetX, c.minY + c.offsetY, c.maxX + c.offsetX, c.maxY + c.offsetY};
    }

    @Test
    public void homeFrameDrawsClockWhereClockPositionPutsIt() {
        final HomeView view = home();
        final SettingsState s = view.state;
        s.clockPosition = 0;
        final Bitmap left = frame(view);
        final float[] atLeft = clockDrawn(s);
        assertEquals(106, atLeft[0], 0.5f);
        s.clockPosition = 2;
        final Bitmap right = frame(view);
        final float[] atRight = clockDrawn(s);
        assertEquals(1810, atRight[2], 0.5f);
        int changed = 0;
        // Samples the left clock's box on a 6-unit grid and counts the points that change once the
        // clock is moved right. More than 50 changes shows the pixels really moved, not only the
        // recorded bounds.
        for (float x = atLeft[0]; x < atLeft[2]; x += 6) {
            for (float y = atLeft[1]; y < atLeft[3]; y += 6) {
                if (pixel(left, x, y) != pixel(right, x, y)) changed++;
            }
        }
        assertTrue("the clock left its place unchanged", changed > 50);
    }

    @Test
    public void freeUserGetsTwoClockStylesWithTheirOwnBounds() {
        final HomeView view = home();
        final SettingsState s = view.state;
        s.clockLayout = 0;
        final float[] big = ScreenBounds.measure(view, s);
        s.clockLayout = 1;
        final float[] row = ScreenBounds.measure(view, s);
        s.clockLayout = 2;
        final float[] depth = ScreenBounds.measure(view, s);
        assertFalse(java.util.Arrays.equals(big, row));
        // Boxes are {left, top, right, bottom}, so index 3 minus index 1 is the height.
        assertTrue("time and date side by side is lower than the stacked clock", row[3] - row[1] < big[3] - big[1]);
        // The depth style needs premium: a free user sees the side-by-side clock, and the choice is kept.
        assertArrayEquals(row, depth, 0f);
        assertEquals(2, s.clockLayout);
    }

    @Test
    public void controlPanelOpensFromTopBarAndLightsTheFocusedTile() {
        final MainActivity activity = home().activity;
        final SettingsState s = activity.mainView.state;
        // Up from the dock: the support pill, the Home hint, then the control panel button.
        for (final String key : new String[]{"DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_CENTER", "DPAD_RIGHT"}) {
            AppRun.press(activity, key);
        }
        // Screen 1 is the control panel: three ups reach the button, OK opens it and the right key
        // moves the cursor to another tile.
        assertEquals(1, s.screen);
        final Bitmap panel = frame(activity.mainView);
        for (int slot = 0; slot < 10; slot++) {
            // Tile bounds are {x, y, width, height}, so the sample point sits 10 units inside the
            // left edge at half height. A channel sum above 600 of 765 counts as lit, and only the
            // slot equal to the cursor may pass.
            final float[] r = ColorUtils.controlSlotBounds(false, slot);
            final int p = pixel(panel, r[0] + 10, r[1] + r[3] / 2);
            assertEquals("tile " + slot, slot == s.cursor, Color.red(p) + Color.green(p) + Color.blue(p) > 600);
        }
    }

    /** Sharp steps between neighbouring pixels along the top bar, which no menu panel covers. */
    private static int topBarEdges(final Bitmap frame) {
        // Scans 18 rows (y 80 to 148, step 4) by 587 columns (x 80 to 1838, step 3) and counts
        // green steps above 24 between points 3 units apart, which blurring flattens.
        int edges = 0;
        for (float y = 80; y < 150; y += 4) {
            for (float x = 80; x < 1840; x += 3) {
                if (Math.abs(Color.green(pixel(frame, x, y)) - Color.green(pixel(frame, x + 3, y))) > 24) edges++;
            }
        }
        return edges;
    }

    @Test
    public void menuScreenDrawsOverTheSoftenedHomeLayer() {
        final HomeView view = home();
        final int sharp = topBarEdges(frame(view));
        AppRun.press(view.activity, "ALL_APPS");
        assertEquals(3, view.state.screen);
        final int open = topBarEdges(frame(view));
        final int again = topBarEdges(frame(view));
        // The grid's backdrop must keep under a fifth of the sharp edges, for example at most 39
        // when the plain home gives 200. The second draw must match the first, so the softened
        // layer drawn again stays the same.
        assertTrue("home layer under the grid not softened: " + open + " of " + sharp, sharp > 40 && open * 5 < sharp);
        assertEquals("the cached backdrop differs", open, again);
    }

    /**
     * Maps the scene point into view pixels with the same letterbox formula as pixel(), then sends
     * down and up 50 ms apart at one spot so the view takes a tap.
     */
    private static void tap(final HomeView view, final float x, final float y) {
        final float scale = Math.min(view.getWidth() / 1920f, view.getHeight() / 1080f);
        final float vx = (view.getWidth() - scale * 1920f) / 2f + x * scale, vy = (view.getHeight() - scale * 1080f) / 2f + y * scale;
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, vx, vy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, vx, vy, 0));
        AppRun.settle();
    }

    @Test
    public void homeHintAndSupportPillSitBelowTheTopRightClock() {
        final HomeView view = home();
        final SettingsState s = view.state;
        s.clockPosition = 2;
        s.clockSize = 4;
        // Drawing lays out the top bar and sets clockBottom, so it has to run before the bounds
        // and hit tests below.
        frame(view);
        final float[] clock = ScreenBounds.measure(view, s);
        // The hint must start at least 23.5 units below the clock's bottom edge; -4 is the hint's
        // hit code, and the support pill sits 148 units below clockBottom, where a tap sets focus
        // -5 and opens the support dialog.
        assertTrue("the Home hint overlaps the clock", s.clockBottom >= clock[3] + 23.5f);
        assertEquals(-4, HomeUtils.findTopBarButton(s, 1595, s.clockBottom + 10));
        final float pill = s.clockBottom + 148;
        tap(view, 1595, pill + 10);
        assertEquals(-5, s.focusTarget);
        assertTrue(StartTest.contains(ShadowDialog.getLatestDialog().getWindow().getDecorView(), HomeSupport.TITLE));
        // Without the hint the pill keeps about the place it had under it.
        ShadowDialog.getLatestDialog().dismiss();
        s.hideHomeHelp = true;
        frame(view);
        // Once the hint is hidden, clockBottom settles at 640 and the old hint spot returns
        // Integer.MIN_VALUE, the code for no button.
        assertEquals(640, s.clockBottom, 0f);
        assertEquals(Integer.MIN_VALUE, HomeUtils.findTopBarButton(s, 1595, s.clockBottom + 10));
    }

    @Test
    public void topBarHitsMatchTheDrawnButtons() {
        final SettingsState s = home().state;
        // clockBottom is set by hand without a draw, so the hit tests below use exactly 488.
        s.clockBottom = 488;
        assertEquals(-3, HomeUtils.findTopBarButton(s, 1510, 76));
        assertEquals(0, HomeUtils.findTopBarButton(s, 1685, 151));
        assertEquals(1, HomeUtils.findTopBarButton(s, 1750, 100));
        assertEquals(Integer.MIN_VALUE, HomeUtils.findTopBarButton(s, 1586, 100));
        assertEquals(Integer.MIN_VALUE, HomeUtils.findTopBarButton(s, 1750, 152));
        assertEquals(-4, HomeUtils.findTopBarButton(s, 1810, 620));
        // In edit mode the same spot that hit button 1 above returns no button.
        s.editMode = true;
        assertEquals(Integer.MIN_VALUE, HomeUtils.findTopBarButton(s, 1750, 100));
        // Control tiles count their edges as inside.
        final float[] tile = ColorUtils.controlSlotBounds(false, 0);
        assertTrue(ButtonNames.contains(tile, tile[0] + tile[2], tile[1] + tile[3]));
        assertFalse(ButtonNames.contains(tile, tile[0] + tile[2] + 1, tile[1]));
    }

    @Test
    public void freeUserMenusOfferPremiumRowsWithoutOpeningThem() {
        final SettingsState s = home().state;
        // With the premium clock layout chosen, the free look menu still has 8 rows; row 5 shows a
        // style name, and rows 6 and 7 end with a Premium tag.
        s.screen = 2;
        s.clockLayout = 2;
        final String[] look = ButtonNames.menuItems(s);
        assertEquals(8, look.length);
        assertEquals("Вид: Большие часы", look[5]);
        assertTrue(look[6].endsWith("Premium") && look[7].endsWith("Premium"));
        s.screen = 1;
        assertEquals(10, ButtonNames.menuItems(s).length);
        // Screen 21 has no menu rows, while screen 12 has exactly two.
        s.screen = 21;
        assertEquals(0, ButtonNames.menuItems(s).length);
        s.screen = 12;
        assertArrayEquals(new String[]{"Проверить обновления", "Поддержать автора"}, ButtonNames.menuItems(s));
    }

    @Test
    public void wifiPillKeepsLongNamesAndVpnTagInside() {
        final HomeView view = home();
        final SettingsState s = view.state;
        s.wifiConnected = false;
        s.vpnConnected = false;
        s.statusLayout = false;
        // A full-scene canvas is put on the view so prepareBounds has a surface to draw into; its
        // returned context records the extent of what HomeNetwork draws.
        view.canvas = new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        TranslatingCanvas drawn = ColorUtils.prepareBounds(view, s);
        HomeNetwork.draw(drawn, s);
        // The minimum above the maximum means the bounds kept their empty start, so nothing was
        // drawn.
        assertTrue("a pill without a network", drawn.minX > drawn.maxX);
        s.wifiConnected = true;
        s.vpnConnected = true;
        s.wifiName = "A very long home network name that cannot fit";
        drawn = ColorUtils.prepareBounds(view, s);
        HomeNetwork.draw(drawn, s);
        // The long name and the VPN tag must fit a 240 by 76 pill from (134, 76) to (374, 152).
        assertArrayEquals(new float[]{134, 76, 374, 152}, new float[]{drawn.minX, drawn.minY, drawn.maxX, drawn.maxY}, 0.01f);
    }

    @Test
    public void allAppsListsAppsByLabelIgnoringCase() {
        final HomeView view = home();
        // The labels mix case on purpose: an ordering that treats case as significant would put
        // Zebra first, since upper case sorts before lower case.
        for (final String label : new String[]{"Zebra", "beta", "alpha"}) {
            final ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "app." + label.toLowerCase();
            info.activityInfo.nonLocalizedLabel = label;
            info.activityInfo.applicationInfo = new ApplicationInfo();
            Shadows.shadowOf(view.activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        }
        AppRun.press(view.activity, "ALL_APPS");
        assertEquals(3, view.state.screen);
        assertArrayEquals(new String[]{"alpha", "beta", "Zebra"}, view.state.appList);
    }
}
