/*
 * Robolectric tests for the files menu, browsing a document tree, opening and deleting files,
 * images handed to the activity, and the DialogHelper toolkit. A fake documents provider, Docs,
 * registered under AUTH, serves a fixed tree and records delete calls in a static list that
 * openTree clears. Tests feed results to onActivityResult with request code 48 for a chosen folder
 * and 49 for a chosen file, the codes the menu's pickers start with, or send intents to
 * onNewIntent. They then locate the newest showing dialog by its text and walk its view tree to
 * read list rows or click buttons. Loading that finishes off the main thread is awaited with
 * waitFor, which sleeps and settles the looper until a condition holds.
 */
package app.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import ru.evrozo.home.MainActivity;

/** Files and USB menu, folder browsing, opening and deleting files, images sent to the app, the dialog toolkit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-tvdpi")
public class FilesDialogsTest {
    static final String AUTH = "test.docs";
    /**
     * A tree URI whose top document is "root", the form the activity accepts for request 48.
     */
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTH, "root");

    /** A folder "root" with a subfolder, a deletable film and a read-only note; "sub" holds one picture. */
    public static final class Docs extends ContentProvider {
        /**
         * Static, so calls on any provider instance land in one list shared by all tests; openTree
         * empties it.
         */
        static final List<String> deleted = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * A path containing /document/sub/ lists the one picture; every other query, the root's
         * children included, lists the film, the note and the folder. A flags value of 4 is
         * DocumentsContract.Document.FLAG_SUPPORTS_DELETE, so the film and the picture can be
         * deleted and the note cannot.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            final MatrixCursor c = new MatrixCursor(new String[] {"document_id", "_display_name", "mime_type", "flags"});
            if (uri.getPath().contains("/document/sub/")) {
                c.addRow(new Object[] {"sub/pic", "pic.png", "image/png", 4});
            } else {
                c.addRow(new Object[] {"film", "film.pdf", "application/pdf", 4});
                c.addRow(new Object[] {"note", "Note.txt", "text/plain", 0});
                c.addRow(new Object[] {"sub", "Фото", DocumentsContract.Document.MIME_TYPE_DIR, 0});
            }
            return c;
        }
        /**
         * Only paths ending in .png report an image type, so doc("pic.png") counts as an image and
         * doc("film") as a PDF.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : "application/pdf"; }
        /**
         * Every call is recorded as a deletion, whatever the method name;
         * DocumentsContract.deleteDocument reaches a provider through call with the document URI
         * in EXTRA_URI.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            deleted.add(DocumentsContract.getDocumentId((Uri) extras.getParcelable(DocumentsContract.EXTRA_URI)));
            return new Bundle();
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void filesMenuOffersPickersManagersAndHelp() throws Exception {
        final MainActivity activity = AppRun.start();
        addActivity(activity, "com.lonelycatgames.Xplore", Intent.ACTION_MAIN, null, Intent.CATEGORY_LAUNCHER);
        addActivity(activity, "com.android.documentsui", Intent.ACTION_MAIN, null, "android.intent.category.APP_FILES");
        final ComponentName picker = addActivity(activity, "com.android.picker", Intent.ACTION_OPEN_DOCUMENT, "*/*", Intent.CATEGORY_OPENABLE);
        // A mounted removable volume with file-system UUID 1234-ABCD, which the menu lists first
        // and uses as the USB entry's starting place.
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("usb",
            new File("/storage/1234-ABCD"), "Флешка", Process.myUserHandle(), "mounted").setIsRemovable(true).setFsUuid("1234-ABCD").build());
        final ShadowActivity shadow = shadowOf(activity);
        MainActivity.showFilesMenu(activity);
        final Dialog menu = dialogWith("Файлы и USB");
        assertArrayEquals(new String[] {"USB · Флешка", "Выбрать папку · файлы и удаление", "Открыть файл · загрузки и APK",
            "Открыть Xplore", "Системный файловый менеджер"}, rows(menu));
        click(menu, "Как пользоваться");
        assertNotNull(dialogWith("Подключённый USB показан в начале списка"));

        // Each pick reopens the menu and chooses one row. The USB row starts the tree picker with
        // code 48 at the volume, the folder row with code 48 too, and the file row sends code 49
        // straight to the registered OPEN_DOCUMENT activity.
        pick(activity, 0);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(48, started.requestCode);
        assertTrue(started.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString().contains("1234-ABCD"));
        pick(activity, 1);
        started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        assertEquals(48, started.requestCode);
        pick(activity, 2);
        started = shadow.getNextStartedActivityForResult();
        assertEquals(49, started.requestCode);
        assertEquals(picker, started.intent.getComponent());
        pick(activity, 3);
        assertEquals("com.lonelycatgames.Xplore", shadow.getNextStartedActivity().getComponent().getPackageName());
        pick(activity, 4);
        assertTrue(shadow.getNextStartedActivity().hasCategory("android.intent.category.APP_FILES"));
    }

    @Test
    public void browsingTreeEntersFoldersGoesBackAndOpensFiles() throws InterruptedException {
        openTree();
        // The provider returns the folder last, yet it comes first with a folder prefix, followed
        // by the files in provider order.
        assertArrayEquals(new String[] {"Папка · Фото", "film.pdf", "Note.txt"}, rows(dialogWith("Файлы · 3")));
        pickRow(dialogWith("Файлы · 3"), 0);
        // The listing loads away from the main thread, so the new dialog is waited for instead of
        // expected at once.
        waitFor(() -> dialogWith("Файлы · 1") != null);
        assertArrayEquals(new String[] {"← Назад в папку", "pic.png"}, rows(dialogWith("Файлы · 1")));
        pickRow(dialogWith("Файлы · 1"), 0);
        waitFor(() -> dialogWith("Файлы · 3") != null);
        // Row 1 is film.pdf; no viewer is registered, so opening it ends in the no-app toast.
        pickRow(dialogWith("Файлы · 3"), 1);
        assertEquals("Нет другого приложения для открытия этого файла", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsThatAreNoTreeOrNoContentAreRefused() {
        final MainActivity activity = AppRun.start();
        activity.onActivityResult(48, Activity.RESULT_OK, new Intent().setData(doc("root")));
        assertEquals("Папка или файл не распознаны. Выберите их заново.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.onActivityResult(49, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.pdf")));
        assertEquals("Папка или файл не распознаны. Выберите их заново.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longOkOnFileConfirmsThenDeletesAndReloads() throws InterruptedException {
        openTree();
        final Dialog old = dialogWith("Файлы · 3");
        final ListView list = find(old, ListView.class).get(0);
        // The long-press listener is called directly with no view. Position 2 is the note, whose
        // flags forbid deletion, and position 1 is the film, which asks for confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        assertEquals("Удаление этого элемента недоступно", ShadowToast.getTextOfLatestToast());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        click(dialogWith("Удалить файл?"), "Удалить");
        waitFor(() -> ShadowToast.showedToast("Файл удалён"));
        assertEquals(List.of("film"), Docs.deleted);
        // After the delete the old dialog closes and a fresh listing of the same folder appears.
        waitFor(() -> !old.isShowing() && dialogWith("Файлы · 3") != null);
    }

    @Test
    public void openingFileStartsTheChosenApp() throws Exception {
        final MainActivity activity = AppRun.start();
        activity.onActivityResult(49, Activity.RESULT_OK, new Intent().setData(doc("film")));
        assertEquals("Нет другого приложения для открытия этого файла", ShadowToast.getTextOfLatestToast());
        // With no viewer the file gets the toast; with two PDF viewers a chooser appears whose
        // rows are the labels that addActivity derives, so "Beta" is looked up by name.
        addActivity(activity, "org.viewer.Alpha", Intent.ACTION_VIEW, "application/pdf");
        final ComponentName beta = addActivity(activity, "org.viewer.Beta", Intent.ACTION_VIEW, "application/pdf");
        activity.onActivityResult(49, Activity.RESULT_OK, new Intent().setData(doc("film")));
        final Dialog chooser = dialogWith("Открыть файл в приложении");
        pickRow(chooser, List.of(rows(chooser)).indexOf("Beta"));
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(beta, started.getComponent());
        assertEquals(doc("film"), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void pickedImageBecomesWallpaper() {
        final MainActivity activity = AppRun.start();
        activity.onActivityResult(49, Activity.RESULT_OK, new Intent().setData(doc("pic.png")));
        pickRow(dialogWith("Изображение"), 0);
        // The import runs on the loader thread; its progress dialog names the active profile.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> contains(d, "Подготовка медиа…") && contains(d, "Профиль «Основной»")));
        assertEquals(1, activity.imageImporter.photoRequestId);
    }

    @Test
    public void imagesSentToTheAppNeedReadAccess() {
        final MainActivity activity = AppRun.start();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.png"), "image/png"));
        assertNotNull(dialogWith("Выберите картинку ещё раз"));
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, doc("pic.png")));
        assertEquals("Откройте изображение через файловый менеджер и разрешите чтение выбранного файла", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogToolkitKeepsLimitsAndReportsChoices() {
        final MainActivity activity = AppRun.start();
        final Object[] got = {null, null};
        // The limit of 4 counts code points: each emoji is two chars, so appending three to "ab"
        // keeps two, giving "ab😀😀", which is 4 code points and 6 chars.
        DialogHelper.showTextInput(activity, "Имя профиля", null, "ab", 4, v -> got[0] = v);
        final Dialog input = dialogWith("Имя профиля");
        find(input, EditText.class).get(0).append("😀😀😀");
        click(input, "Сохранить");
        assertEquals("ab😀😀", got[0]);

        // Four initial flags are given for three items, and the result has three entries; clicking
        // the third item turns it on.
        DialogHelper.showMultiChoice(activity, "Дни недели", null, new String[] {"Пн", "Вт", "Ср"}, new boolean[] {true, false, false, true}, v -> got[1] = v);
        final Dialog multi = dialogWith("Дни недели");
        click(multi, "Ср");
        click(multi, "Готово");
        assertArrayEquals(new boolean[] {true, false, true}, (boolean[]) got[1]);

        final int[] time = {0, 59};
        final DialogHelper steps = new DialogHelper(activity, "Время переключения", null);
        final TextView hoursUp = steps.createStepper("Часы", 0, time, 24);
        steps.showWithFocus(hoursUp);
        ((ViewGroup) hoursUp.getParent()).getChildAt(1).performClick();
        // The stepper's second sibling steps the hour down, and 0 wraps to 23 within the range of
        // 24; the dialog shows the new value.
        assertEquals(23, time[0]);
        assertTrue(contains(dialogWith("Время переключения"), "23"));

        ru.evrozo.home.Extras.support(activity);
        assertNotNull(find(dialogWith("Поддержать автора"), ImageView.class).get(0).getDrawable());
    }

    /**
     * Clears recorded deletions and registers the provider before the activity starts, then hands
     * it the tree as a folder result and waits until the three-entry listing shows.
     */
    static MainActivity openTree() throws InterruptedException {
        Docs.deleted.clear();
        doc("root");
        final MainActivity activity = AppRun.start();
        activity.onActivityResult(48, Activity.RESULT_OK, new Intent().setData(TREE));
        waitFor(() -> dialogWith("Файлы · 3") != null);
        return activity;
    }

    /**
     * Registers Docs under AUTH on every call, so any test that only builds a URI can still
     * resolve it.
     */
    static Uri doc(final String id) {
        Robolectric.setupContentProvider(Docs.class, AUTH);
        return DocumentsContract.buildDocumentUri(AUTH, id);
    }

    /**
     * The label is the last package segment, for example "org.viewer.Beta" gives "Beta". Every
     * filter gets CATEGORY_DEFAULT because implicit intents only resolve to activities declaring
     * it; a data type is added only when one is given.
     */
    static ComponentName addActivity(final Activity a, final String pkg, final String action, final String type, final String... categories) throws Exception {
        final ComponentName name = new ComponentName(pkg, pkg + ".Main");
        final ActivityInfo info = shadowOf(a.getPackageManager()).addActivityIfNotPresent(name);
        info.exported = true;
        info.applicationInfo.nonLocalizedLabel = info.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        final IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (final String c : categories) filter.addCategory(c);
        if (type != null) filter.addDataType(type);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(name, filter);
        return name;
    }

    /**
     * Tries up to 200 times, 20 ms apart, which is about four seconds, settling the looper each
     * time, then fails if the condition still does not hold.
     */
    static void waitFor(final BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppRun.settle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Searches from the newest dialog backwards, so when several showing dialogs contain the text
     * the latest wins; null when none does.
     */
    static Dialog dialogWith(final String text) {
        final List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && contains(shown.get(i), text)) return shown.get(i);
        }
        return null;
    }

    static boolean contains(final Dialog dialog, final String text) {
        return StartTest.contains(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Reads the first ListView found in breadth-first order and turns each adapter item into text
     * with String.valueOf.
     */
    static String[] rows(final Dialog dialog) {
        final ListView list = find(dialog, ListView.class).get(0);
        final String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = String.valueOf(list.getAdapter().getItem(i));
        return rows;
    }

    static void pickRow(final Dialog dialog, final int row) {
        // The item is clicked with no view and with the row number also used as its id.
        find(dialog, ListView.class).get(0).performItemClick(null, row, row);
        AppRun.settle();
    }

    static void pick(final MainActivity activity, final int row) {
        MainActivity.showFilesMenu(activity);
        pickRow(dialogWith("Файлы и USB"), row);
    }

    /**
     * Takes the first clickable TextView, in breadth-first order, whose text starts with the
     * label, so a prefix is enough; fails the test when there is none.
     */
    static void click(final Dialog dialog, final String label) {
        for (final TextView view : find(dialog, TextView.class)) {
            if (view.getText().toString().startsWith(label) && view.isClickable()) {
                view.performClick();
                AppRun.settle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * Walks the dialog's view tree breadth-first from the decor view, which is included, and
     * collects every view of the given type in visiting order.
     */
    static <T extends View> List<T> find(final Dialog dialog, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        final ArrayDeque<View> todo = new ArrayDeque<>(List.of(dialog.getWindow().getDecorView()));
        while (!todo.isEmpty()) {
            final View view = todo.poll();
            if (type.isInstance(view)) found.add(type.cast(view));
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) todo.add(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
