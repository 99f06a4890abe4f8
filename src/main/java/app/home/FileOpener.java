/*
 * Opens files and folders from the home screen. loadFileList runs one folder listing at a time on
 * a background thread, guarded by busy. handleViewUri reads a content URI's MIME type and either
 * offers image choices or hands the URI to openWithExternalApp. openWithExternalApp filters the
 * VIEW handlers and launches one directly or through a list dialog. openDocumentTree starts the
 * system tree picker with request code 48, so the activity's result handling can recognise its
 * reply.
 */
package app.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageVolume;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class FileOpener {
    public final Handler handler;
    public final Activity activity;
    /**
     * Set true by loadFileList before a worker starts; any later call while it is still true
     * returns without doing anything. loadFileList itself never clears it.
     */
    public final AtomicBoolean busy;
    /**
     * Incremented on each accepted loadFileList call, and the new value is handed to the
     * background task, so each listing carries its own sequence number.
     */
    public int requestCounter;
    public Consumer resultCallback;

    public static final String[] FILE_MANAGER_PACKAGES;

    public FileOpener(Activity activity) {
        this.resultCallback = new ResultConsumer(0);
        this.handler = new Handler(Looper.getMainLooper());
        this.busy = new AtomicBoolean(false);
        this.activity = activity;
    }

    public final void loadFileList(final Uri uri, final String locator, final List pickers) {
        // compareAndSet makes the check and the set one atomic step, so two quick calls cannot
        // both start workers.
        if (!this.busy.compareAndSet(false, true)) {
            return;
        }
        int count = ++this.requestCounter;
        Toast.makeText(this.activity, "Открываем папку…", Toast.LENGTH_SHORT).show();
        // The listing runs on a named thread off the UI thread. The task receives this opener, the
        // URI, the locator, the sequence number and the picker list.
        Thread worker = new Thread(new BackgroundTask(this, uri, locator, count, pickers), "file-list");
        worker.start();
    }

    /**
     * Builds a VIEW intent with read permission and also puts the URI in ClipData, which carries
     * the grant to the receiver. Only handlers that pass every filter below are kept.
     */
    public final void openWithExternalApp(Uri shareUri, String mime) {
        // A null MIME becomes the wildcard type, so the intent still resolves to handlers instead
        // of carrying no type.
        if (mime == null) {
            mime = "*/*";
        }
        ClipData clip = ClipData.newRawUri("Файл", shareUri);
        Intent shareIntent =
                new Intent("android.intent.action.VIEW").setDataAndType(shareUri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setClipData(clip);
        ArrayList results = new ArrayList();
        HashSet seen = new HashSet();
        Context context = this.activity;
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT.
        List<ResolveInfo> resolved = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : resolved) {
            ActivityInfo ai = info.activityInfo;
            // An entry is skipped unless its activity and app are named, exported and enabled. Its
            // app must not be suspended, must not be this app, and must not be the excluded stub
            // package. The activity must be unprotected or protected by a permission this app
            // already holds.
            if (ai != null && ai.name != null) {
                String packageName = ai.packageName;
                if (packageName != null && ai.exported && ai.enabled) {
                    ApplicationInfo app = ai.applicationInfo;
                    // Suspended apps are left out.
                    if (app != null && app.enabled && (app.flags & ApplicationInfo.FLAG_SUSPENDED) == 0) {
                        String ownPackage = context.getPackageName();
                        if (!packageName.equals(ownPackage)) {
                            if (!packageName.equals("com.google.android.tv.frameworkpackagestubs")) {
                                String permission = ai.permission;
                                if (permission != null && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                    continue;
                                }
                                // Keying on package plus activity class drops duplicate
                                // resolutions of one component while keeping different activities
                                // of the same app.
                                ComponentName key = new ComponentName(ai.packageName, ai.name);
                                if (seen.add(key)) {
                                    results.add(info);
                                }
                            }
                        }
                    }
                }
            }
        }
        // With no candidates left, the user gets a long toast and nothing is launched.
        if (results.isEmpty()) {
            Toast.makeText(context, "Нет другого приложения для открытия этого файла", Toast.LENGTH_LONG).show();
            return;
        }
        ChooserLauncher chosen = new ChooserLauncher(this, results, shareIntent, 0);
        // A single candidate is launched directly through the same ChooserLauncher the dialog
        // uses, with index 0. With two or more candidates, their labels are shown in a list.
        if (results.size() == 1) {
            chosen.accept(0);
        } else {
            int count = results.size();
            String[] items = new String[count];
            int i = 0;
            while (true) {
                int size = results.size();
                if (i < size) {
                    ResolveInfo r = (ResolveInfo) results.get(i);
                    // Labels come from the package manager and pass through
                    // ColorUtils.sanitizeTitle before display. items keeps the order of results,
                    // so a dialog index maps straight back to a candidate.
                    String safeLabel = ColorUtils.sanitizeTitle(r.loadLabel(this.activity.getPackageManager()).toString());
                    items[i] = safeLabel;
                    i++;
                } else {
                    IntConsumerAdapter
                    callback = new IntConsumerAdapter(chosen, 0);
                    // IntConsumerAdapter forwards the index the user picks to chosen, which
                    // launches that candidate.
                    DialogHelper.showList(this.activity, "Открыть файл в приложении", null, items, -1, callback);
                    return;
                }
            }
        }
    }

    /**
     * Returns the MATCH_DEFAULT_ONLY handlers for the intent that are exported and enabled, minus
     * the stub package and one specific directory-browse activity. Unlike openWithExternalApp, it
     * does no app-level, permission or duplicate checks.
     */
    public final ArrayList findViewerActivities(Intent shareIntent) {
        ArrayList result = new ArrayList();
        Context context = this.activity;
        List<ResolveInfo> resolved = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : resolved) {
            ActivityInfo ai = info.activityInfo;
            if (ai != null && ai.exported && ai.enabled) {
                String pkg = ai.packageName;
                if (!pkg.equals("com.google.android.tv.frameworkpackagestubs")) {
                    String pkg2 = ai.packageName;
                    if (!pkg2.equals("com.ghisler.android.TotalCommander") || !ai.name.equals("com.ghisler.android.TotalCommander.DirBrowseActivity2")) {
                        result.add(info);
                    }
                }
            }
        }
        return result;
    }

    public final void handleViewUri(Uri uri) {
        String mime;
        Context context = this.activity;
        try {
            ContentResolver cr = context.getContentResolver();
            // getType can throw when the URI's grant is gone or the resolver rejects it. In that
            // case a toast asks the user to pick the file again and nothing opens.
            mime = cr.getType(uri);
        } catch (SecurityException | IllegalArgumentException e) {
            Toast.makeText(context, "Доступ к файлу недоступен. Выберите его заново.", Toast.LENGTH_LONG).show();
            return;
        }
        // Only image MIME types get the two-choice dialog, where ChoiceListener kind 2 receives
        // the URI and MIME. Any other type, including a null MIME, goes straight to
        // openWithExternalApp.
        if (mime != null && mime.startsWith("image/")) {
            String[] actions = {"Использовать как обои", "Открыть в другом приложении"};
            ChoiceListener listener = new ChoiceListener(2, this, uri, mime);
            DialogHelper.showList(this.activity, "Изображение", null, actions, -1, listener);
        } else {
            openWithExternalApp(uri, mime);
        }
    }

    public final void openDocumentTree(StorageVolume volume) {
        Intent pickerIntent;
        Activity activity = this.activity;
        // On API 29 and later with a volume, the intent comes from that volume, so the picker
        // starts on that storage. Otherwise a plain OPEN_DOCUMENT_TREE intent is used.
        if (Build.VERSION.SDK_INT >= 29 && volume != null) {
            pickerIntent = volume.createOpenDocumentTreeIntent();
        } else {
            pickerIntent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        }
        // Both read and write flags are requested, so the granted tree can be listed and also
        // changed.
        Intent picker2 = pickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivityForResult(picker2, 48);
        } catch (ActivityNotFoundException | SecurityException e) {
            String systemChooser = "На этой модели системный выбор файлов недоступен. Откройте установленный файловый менеджер из списка приложений. Если его нет, установите файловый менеджер из магазина приложений вашего ТВ.";
            String files = "Файлы";
            DialogHelper.showAcknowledge(activity, files, systemChooser);
        }
    }

    static {
        // A fixed list of five file-manager package names, filled once when the class loads.
        String[] packages = new String[5];
        packages[0] = "com.alphainventor.filemanager";
        packages[1] = "com.lonelycatgames.Xplore";
        packages[2] = "com.mobisystems.fileman";
        packages[3] = "com.ghisler.android.TotalCommander";
        packages[4] = "com.anker.fileexplorer";
        FILE_MANAGER_PACKAGES = packages;
    }
}
