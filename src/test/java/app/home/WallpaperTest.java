/*
 * Exercises the wallpaper features through a started MainActivity: every test gets its activity
 * from home(), which dismisses the first-run dialog, drains what the start launched, registers one
 * photo picker and fixes the free space of the media folder. Photo imports run through ownMedia,
 * which walks to the wallpaper screen by key presses, then startPhotoPicker, which expects request
 * 90, then receiveResult with a content URI served by Photos; the preview dialog is then applied
 * or cancelled. waitUntil alternates short sleeps with settling the main looper, because imports
 * finish on the app's worker threads. The remaining tests check that slideshow, video, network
 * rotation, screensaver, ambient and dream features start nothing.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import ru.evrozo.home.AmbientActivity;
import ru.evrozo.home.HomeDreamService;
import ru.evrozo.home.MainActivity;

/** Wallpapers, own photo and video, network wallpapers and the screensaver, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-tvdpi")
public class WallpaperTest {
    @Test
    public void builtInWallpaperChosenOnWallpaperScreenIsStoredAndDrawn() {
        final MainActivity activity = home();
        // The pixel before the change lets the last assertion prove that the drawn image changed,
        // not only the stored setting.
        final int before = shownPixel(activity);
        wallpaperScreen(activity);
        // The third row without premium: «Лунное озеро».
        for (final String key : new String[]{"DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER"}) AppRun.press(activity, key);
        // The preferences are named "MainActivity" and opened in private mode (0); the default of
        // -1 makes a missing key fail rather than match an index.
        assertEquals(1, activity.getSharedPreferences("MainActivity", 0).getInt("wallpaper", -1));
        assertEquals(1, activity.mainView.state.wallpaperKind);
        assertEquals("moon.jpg", activity.ambientView.wallpaperName);
        assertNotEquals(before, shownPixel(activity));
    }

    @Test
    public void ownPhotoIsImportedIntoNoBackupMediaAndApplied() throws Exception {
        final MainActivity activity = home();
        // Goes through the «Фото» row, the picker result, the preview and «Применить»; the result
        // is the item now stored for the current slot.
        final MediaSource item = importPhoto(activity);
        assertNotNull(item);
        assertEquals("photo", item.type);
        // The imported image is stored as frame-00.jpg in a folder named by the item id under
        // no-backup storage; the removal test watches that folder.
        assertTrue(new File(activity.getNoBackupFilesDir(), "media/" + item.id + "/frame-00.jpg").isFile());
        assertTrue(activity.mainView.state.hasPhoto);
        assertEquals(item.id, activity.ambientView.item.id);
        final int shown = shownPixel(activity);
        // photoUri wrote a solid red JPEG, and JPEG compression shifts colours slightly, so
        // thresholds are checked (red above 200, green below 60) instead of exact Color.RED.
        assertTrue(Color.red(shown) > 200 && Color.green(shown) < 60);
        // Photo depth needs premium and the separate depth component: it stops before binding.
        activity.mainView.refreshPhotoDepth();
        // No bound service connection means refreshPhotoDepth returned before any bind.
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void ownMediaRemovedFromItsMenuFallsBackToBuiltInAndIsDeleted() throws Exception {
        final MainActivity activity = home();
        final MediaSource item = importPhoto(activity);
        // The path is taken while the folder still exists so its deletion can be awaited later.
        final File folder = new File(activity.getNoBackupFilesDir(), "media/" + item.id);
        assertTrue(folder.isDirectory());
        ownMedia(activity, "Убрать своё медиа");
        // A null item for the current slot means the slot no longer refers to the imported photo.
        assertNull(activity.imageImporter.library.loadItem(activity.imageImporter.currentWallpaper()));
        assertFalse(activity.mainView.state.hasPhoto);
        // Deletion happens off the main thread, so the test polls for up to 10 s instead of
        // asserting at once.
        waitUntil(() -> !folder.exists());
    }

    @Test
    public void photoOpenedWithTheAppBecomesWallpaper() throws Exception {
        final MainActivity activity = home();
        // A file manager opens the photo with tvOS HOME without a type: the type is looked up first.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, photoUri(activity)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // The view intent opens the same preview dialog as the «Фото» row; applying it makes the
        // photo the current slot's item.
        final MediaSource item = applyPreview(activity);
        assertNotNull(item);
        assertEquals(item.id, activity.ambientView.item.id);
    }

    @Test
    public void photoPicksThatAreCancelledOrRefusedLeaveTheWallpaper() throws Exception {
        final MainActivity activity = home();
        final FilePicker picker = activity.imageImporter;
        // «Отмена» in the preview: nothing is applied and the staged copy is deleted.
        pick(activity, photoUri(activity));
        // The dialog is found by its «Применить» label, then its «Отмена» button is clicked.
        button(waitForDialog("Применить"), "Отмена");
        final File media = new File(activity.getNoBackupFilesDir(), "media");
        // The staged copy is deleted in the background, so the test waits until the media folder
        // is empty.
        waitUntil(() -> media.list().length == 0);
        assertNull(picker.library.loadItem(picker.currentWallpaper()));
        pick(activity, Uri.parse("file:///sdcard/a.jpg"));
        assertEquals("Выберите медиа через системное окно Android", ShadowToast.getTextOfLatestToast());
        // Photos.getType reports text/plain for a path not ending in .jpg, so this import ends
        // with the importer cleared and a toast asking for an image.
        pick(activity, Uri.parse("content://app.home.test.photos/notes.txt"));
        waitUntil(() -> picker.importer == null);
        assertEquals("Выберите изображение", ShadowToast.getTextOfLatestToast());
        // The profile changes while the picker is open: the picked photo is not imported.
        final Intent pick = startPhotoPicker(activity);
        // Adds a second profile and makes it active after the picker was launched but before its
        // result arrives.
        new com.google.zxing.qrcode.encoder.ProfileStore(activity.getPreferences(0)).edit(config -> {
            final String id = HomeConfig.randomId();
            config.profiles.add(new ParamSet(id, "Второй", new LinkedHashMap<String, String>()));
            config.activeProfile = id;
        }, true);
        // The picked photo is delivered only now, after the profile switch.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photoUri(activity)));
        assertEquals("Профиль изменился. Выберите файл снова.", ShadowToast.getTextOfLatestToast());
        // Both the pending importer and the pending request code are reset, and the slot still has
        // no item.
        assertNull(picker.importer);
        assertEquals(0, picker.requestCode);
        assertNull(picker.library.loadItem(picker.currentWallpaper()));
    }

    @Test
    public void slideshowVideoAndVideoScenesStopAtPremium() {
        final MainActivity activity = home();
        final FilePicker picker = activity.imageImporter;
        final String slot = picker.currentWallpaper();
        // The folder source with openItem and the video source with exportWallpaper are both tried
        // on the same slot; neither starts an activity nor records a request code.
        picker.setSource(slot, "folder");
        picker.openItem(slot);
        picker.setSource(slot, "video");
        picker.exportWallpaper(slot);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, picker.requestCode);
        // A slideshow result (request 91) that no picker of this app opened is not imported.
        activity.onActivityResult(91, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertNull(picker.importer);
    }

    @Test
    public void networkWallpapersFromOwnLinksStopAtPremium() {
        final MainActivity activity = home();
        // The values go into the same preferences the activity reads through getPreferences(0);
        // commit writes them before the focus change below.
        activity.getPreferences(0).edit().putBoolean("extraWallRotation", true)
                .putString("extraWallUrls", "https://upload.wikimedia.org/a.jpg").commit();
        // Gaining window focus is the trigger under test; afterwards rotation is still reported
        // off and no download task is pending.
        activity.onWindowFocusChanged(true);
        assertFalse(activity.backgroundLoader.isRotationEnabled());
        assertNull(activity.backgroundLoader.pendingTask);
    }

    @Test
    public void screensaverStartsOnlyWithPremium() {
        final MainActivity activity = home();
        final AmbientController idle = activity.idleTimer;
        assertTrue(idle.screenOn);
        // Moves the main looper's clock six minutes ahead, then runs the idle timeout directly so
        // the test does not depend on when it was posted.
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMinutes(6));
        idle.idleTimeout.run();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ambientActivityAndDreamStopAtLicence() {
        // Creating the activity already leaves it finishing, and its wallpaper view is never
        // built.
        final AmbientActivity ambient = Robolectric.buildActivity(AmbientActivity.class).create().get();
        assertTrue(ambient.isFinishing());
        assertNull(ambient.ambientView);
        // The 30-second licence recheck (ScheduledAction 0) finishes and does not repost itself.
        ambient.timeoutTask.run();
        // hasCallbacks being false shows the task ran without posting itself again.
        assertFalse(ambient.handler.hasCallbacks(ambient.timeoutTask));
        // The dream service gets the same check: starting to dream builds no view and stops the
        // service.
        final HomeDreamService dream = Robolectric.buildService(HomeDreamService.class).create().get();
        dream.onDreamingStarted();
        assertNull(dream.ambientView);
        assertTrue(shadowOf(dream).isStoppedBySelf());
        dream.timeoutTask.run();
        assertFalse(dream.handler.hasCallbacks(dream.timeoutTask));
    }

    // --- helpers ---

    /** The app started as Home, with one file manager installed and about 800 MB free for media. */
    private static MainActivity home() {
        final MainActivity activity = AppRun.start();
        ShadowDialog.getLatestDialog().dismiss(); // the first-run app picker
        AppRun.settle();
        // Drops what the start itself opened (the permission request).
        while (shadowOf(activity).getNextStartedActivity() != null) AppRun.settle();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) AppRun.settle();
        registerPicker(activity);
        // 200,000 blocks each for total, free and available space; with the shadow's 4096-byte
        // blocks that is 819,200,000 bytes, about 800 MB.
        ShadowStatFs.registerStats(new File(activity.getNoBackupFilesDir(), "media"), 200_000, 200_000, 200_000);
        return activity;
    }

    /** The pixel in the middle of the wallpaper view, once its image has loaded. */
    private static int shownPixel(final MainActivity activity) {
        final VideoWallpaperView view = activity.ambientView;
        // The view's loading flag clears only once the image has been decoded; reading earlier
        // would sample the previous drawable.
        waitUntil(() -> !view.loading);
        // Samples the centre pixel of the bitmap the view is showing, whatever its size.
        final Bitmap bitmap = ((BitmapDrawable) view.imageView.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** One installed file manager that answers the photo picker. */
    private static void registerPicker(final MainActivity activity) {
        final ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.files";
        info.activityInfo.name = "com.example.files.Picker";
        info.activityInfo.exported = true;
        info.activityInfo.enabled = true;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.OPEN_DOCUMENT")
                .addCategory("android.intent.category.OPENABLE").setType("image/*"), info);
    }

    /** Control grid → app grid catalogue → «Обои». */
    private static void wallpaperScreen(final MainActivity activity) {
        // Eight presses in a fixed order; any change to the control grid or the catalogue shifts
        // where they land, which the screen check below catches.
        for (final String key : new String[]{"MENU", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER",
                "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT"}) {
            AppRun.press(activity, key);
        }
        // Screen 4 is the wallpaper screen; ownMedia relies on the same number.
        assertEquals(4, activity.mainView.state.screen);
    }

    /** Picks a row of the «Свои фото и видео» menu (the wallpaper screen's first row). */
    private static void ownMedia(final MainActivity activity, final String row) {
        // Only navigates when not already on screen 4, so a second call in one test does not press
        // MENU from inside the wallpaper screen.
        if (activity.mainView.state.screen != 4) wallpaperScreen(activity);
        // The centre key opens the own-media menu from the focused first row.
        AppRun.press(activity, "DPAD_CENTER");
        // Waits for a dialog whose views contain the wanted row label, then takes the first
        // ListView in it.
        final ListView list = (ListView) find(waitForDialog(row).getWindow().getDecorView(), v -> v instanceof ListView);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks every row whose item equals the label, with a null view; the labels are
            // expected to be unique.
            if (row.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        AppRun.settle();
    }

    /** Imports the picked photo through the «Фото» row, its preview and «Применить»; returns the slot's item. */
    private static MediaSource importPhoto(final MainActivity activity) throws IOException {
        pick(activity, photoUri(activity));
        return applyPreview(activity);
    }

    /** The «Фото» row's picker (request 90) returns uri. */
    private static void pick(final MainActivity activity, final Uri uri) {
        // The result is handed back to the activity as the picker would deliver it: OK, with the
        // URI as data.
        shadowOf(activity).receiveResult(startPhotoPicker(activity), Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** «Применить» in the preview that follows an import; returns the active profile's item. */
    private static MediaSource applyPreview(final MainActivity activity) {
        button(waitForDialog("Применить"), "Применить");
        // The item is looked up for the current slot of the active profile, so it reflects what
        // was applied.
        return activity.imageImporter.library.loadItem(activity.imageImporter.currentWallpaper());
    }

    /** Opens the photo picker from the «Фото» row and returns the intent it started with request 90. */
    private static Intent startPhotoPicker(final MainActivity activity) {
        ownMedia(activity, "Фото");
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        // Request 90 is the photo picker; the slideshow test uses 91 for the slideshow picker.
        assertEquals(90, started.requestCode);
        return started.intent;
    }

    /**
     * Writes a solid red 64×36 JPEG at quality 95 into the cache folder and serves it through
     * Photos, returning its content URI.
     */
    private static Uri photoUri(final MainActivity activity) throws IOException {
        final File file = new File(activity.getCacheDir(), "picked.jpg");
        final Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Registering Photos under this authority makes the returned content URI resolve to it.
        Robolectric.setupContentProvider(Photos.class, "app.home.test.photos");
        return Uri.parse("content://app.home.test.photos/picked.jpg");
    }

    private static Dialog waitForDialog(final String text) {
        // Waits for the latest dialog to be showing and to contain the text according to
        // StartTest.contains.
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && StartTest.contains(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        return ShadowDialog.getLatestDialog();
    }

    private static void button(final Dialog dialog, final String label) {
        // Clicks the first TextView, depth-first, whose text equals the label; if none matches,
        // find returns null and the call throws.
        find(dialog.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(label)).performClick();
        AppRun.settle();
    }

    /** Lets the main looper and the app's worker threads run until done holds (at most 10 s). */
    private static void waitUntil(final java.util.function.BooleanSupplier done) {
        // 200 rounds of 50 ms give the 10 s limit; each round also settles the looper so results
        // posted by worker threads are delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // An interrupt turns into a test failure rather than being ignored.
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
            AppRun.settle();
        }
        // The message carries the latest toast, since the app reports failed imports as toasts.
        assertTrue("timed out; toast: " + ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
    }

    /** The first view under root that passes the test, or null. */
    private static View find(final View view, final java.util.function.Predicate<View> test) {
        // Pre-order depth-first: a matching parent is returned before any of its children is
        // tested.
        if (test.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /** The document provider a system picker hands the photo out of. */
    public static final class Photos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Types come from the extension alone: .jpg paths are image/jpeg and anything else is
         * text/plain, which is how the notes.txt pick is refused.
         */
        @Override public String getType(final Uri uri) { return uri.getPath().endsWith(".jpg") ? "image/jpeg" : "text/plain"; }
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            // Only the display name column is served, taken from the last path segment.
            final MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws java.io.FileNotFoundException {
            // Serves the cache file with the same last path segment, read-only; a missing file
            // makes ParcelFileDescriptor.open throw FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Writes are not supported: insert returns null and delete and update report zero rows.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
