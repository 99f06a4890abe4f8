package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import ru.evrozo.home.PremiumUi;

/**
 * Picks and stores the user's own wallpaper media: a photo, a slideshow folder or a video for the
 * active profile, or the same for the screensaver under the slot "ambient". Items live in the
 * local-media-v1 preferences and their files in the no-backup media folder. The system pickers
 * run with request codes 90 (photo), 91 (folder or several photos) and 92 (video); MainActivity
 * hands their results back to openMedia.
 */
public final class FilePicker {
    public final Activity activity;
    public final Context context;
    public final SettingsState state;
    public final MediaLibrary library;
    // Runs after a slot changed, so the home screen reloads its wallpaper.
    public final Runnable onChanged;
    // Runs after a slot changed, so cached previews are dropped and the screen redrawn.
    public final Runnable onCleared;
    // Runs instead of a premium-only choice when premium is not active.
    public Runnable onReady = new StaticCacheTask(0);
    // Receives an incoming intent that turned out not to hold an image.
    public Consumer resultConsumer;
    public final Handler handler = new Handler(Looper.getMainLooper());
    // Type lookups of incoming files and the import timeouts run here.
    public final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    // Imports run here one at a time, followed by the clean-up of their staging folders.
    public final ExecutorService loader = Executors.newSingleThreadExecutor();
    public final VersionToken importToken = new VersionToken();
    public final CancellationSignal signal = new CancellationSignal();
    // The import now running or waiting in its preview, null when none.
    public MediaImporter importer;
    // The timeout of the running import.
    public Future future;
    // Closes the progress dialog of the running import.
    public Runnable cancelCallback;
    // Slot, mode and request code of the system picker that is open now.
    public String pendingTarget;
    public String pendingMode;
    public int requestCode;
    public long requestSeq;
    // The incoming-file lookup still waiting for its type, 0 when none.
    public long lastId;
    public long photoRequestId;
    public boolean released;

    public FilePicker(Activity activity, SettingsState state, Runnable onChanged, Runnable onCleared) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.state = state;
        this.onChanged = onChanged;
        this.onCleared = onCleared;
        library = new MediaLibrary(context);
    }

    public final boolean isShowing() {
        return !released && !signal.isCanceled() && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** The local-media key of the active profile's wallpaper: the profile id. */
    public final String currentWallpaper() {
        com.google.zxing.qrcode.encoder.ProfileStore profiles = new com.google.zxing.qrcode.encoder.ProfileStore(activity.getPreferences(Context.MODE_PRIVATE));
        profiles.load();
        return ((HomeConfig) profiles.data).activeProfile;
    }

    /** "Заставка" for the screensaver slot, otherwise the name of the active profile. */
    public final String formatLabel(String slot) {
        if (slot.equals("ambient")) return "Заставка";
        try {
            com.google.zxing.qrcode.encoder.ProfileStore profiles = new com.google.zxing.qrcode.encoder.ProfileStore(activity.getPreferences(Context.MODE_PRIVATE));
            profiles.load();
            HomeConfig config = (HomeConfig) profiles.data;
            return "Профиль «" + config.findProfile(config.activeProfile).value + "»";
        } catch (RuntimeException e) {
            return "Главный экран";
        }
    }

    /** A plain photo is always allowed; a folder or a video needs premium. */
    public final boolean isAllowedMode(String mode) {
        return "photo".equals(mode) || state.premium && ("folder".equals(mode) || "video".equals(mode));
    }

    public final void showMessage(String message) {
        if (isShowing()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The menu of the "Свои фото и видео" row for a slot. Without premium only the photo and, if
     * the slot holds media, its removal are offered.
     */
    public final void applyWallpaper(String slot) {
        if (!isShowing()) return;
        MediaSource previous = library.loadItem(slot);
        ArrayList<String> rows = new ArrayList<>();
        rows.add("Фото");
        rows.add("Слайдшоу из папки");
        rows.add("Видео без звука");
        // Row 3 is the interval of a stored slideshow; ModeSelectCallback expects it there.
        if (previous != null && previous.type.equals("folder")) rows.add("Интервал смены фото");
        int several = rows.size();
        rows.add("Несколько фото");
        int remove = -1;
        if (previous != null) {
            remove = rows.size();
            rows.add(slot.equals("ambient") ? "Убрать свою заставку" : "Убрать своё медиа");
        }
        String body = formatLabel(slot) + "\nСейчас: " + (previous == null ? (slot.equals("ambient") ? "обои главного экрана" : "встроенные обои") : previous.label + " · " + previous.describe())
                + "\nФайлы копируются на этот ТВ и не входят в резервную копию.";
        String[] labels = rows.toArray(new String[0]);
        ModeSelectCallback callback = new ModeSelectCallback(this, several, slot, remove, previous);
        if (state.premium) {
            DialogHelper.showList(activity, "Свои фото и видео", body, labels, -1, callback);
        } else {
            PremiumUi.showPhotoOptions(activity, "Свои фото и видео", body, labels, remove, callback);
        }
    }

    /** Opens the system picker for one photo, a folder or one video for the slot. */
    public final void setSource(String slot, String type) {
        if (!isShowing()) return;
        if (!isAllowedMode(type)) {
            onReady.run();
            return;
        }
        Intent intent;
        if (type.equals("folder")) {
            intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
            // Without a folder picker several photos are chosen instead.
            if (activity.getPackageManager().queryIntentActivities(intent, 65536).isEmpty()) {
                openItem(slot);
                return;
            }
        } else {
            intent = new Intent("android.intent.action.OPEN_DOCUMENT")
                    .addCategory("android.intent.category.OPENABLE")
                    .setType(type.equals("photo") ? "image/*" : "video/*");
        }
        choosePicker(slot, type, intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), type.equals("photo") ? 90 : type.equals("folder") ? 91 : 92);
    }

    /** Opens the system picker for up to 40 photos, which become a slideshow of the slot. */
    public final void openItem(String slot) {
        if (!isShowing()) return;
        if (!isAllowedMode("folder")) {
            onReady.run();
            return;
        }
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT")
                .addCategory("android.intent.category.OPENABLE")
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        choosePicker(slot, "folder", intent, 91);
    }

    /**
     * Starts the picker directly when one app offers it, or lets the user choose among several.
     */
    public final void choosePicker(String slot, String mode, Intent intent, int code) {
        ArrayList candidates = new ArrayList();
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, 65536)) {
            ActivityInfo ai = info.activityInfo;
            if (ai != null && ai.exported && ai.enabled && !ai.packageName.equals("com.google.android.tv.frameworkpackagestubs")) {
                candidates.add(info);
            }
        }
        if (candidates.isEmpty()) {
            DialogHelper.showAcknowledge(activity, "Свои фото и видео", "На этой модели системный выбор файлов недоступен. Установите файловый менеджер из магазина приложений вашего ТВ.");
            return;
        }
        FileChooserSelection choice = new FileChooserSelection(this, slot, candidates, intent, mode, code);
        if (candidates.size() == 1) {
            choice.accept(0);
            return;
        }
        String[] labels = new String[candidates.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ColorUtils.sanitizeTitle(((ResolveInfo) candidates.get(i)).loadLabel(activity.getPackageManager()).toString());
        }
        DialogHelper.showList(activity, "Выбор файлов", "Выберите установленный файловый менеджер", labels, -1, new IntConsumerAdapter(choice, 0));
    }

    /**
     * Imports media for the slot: a picked Uri, a list of picked photos, or the catalogue item
     * catalogId. A progress dialog runs until the preview is ready.
     */
    public final void openMedia(String slot, String type, Uri uri, List<Uri> uris, String catalogId) {
        if (!isShowing()) return;
        if (importer != null) cancelImport(importer);
        long token;
        synchronized (importToken) {
            token = ++importToken.version;
        }
        MediaImporter next = new MediaImporter(library);
        importer = next;
        cancelCallback = DialogHelper.showCancelable(activity, formatLabel(slot), catalogId != null ? "Загрузка и проверка файла…" : "Подготовка медиа…", new WorkerTask(this, next, 2));
        loader.execute(new WallpaperTask(this, catalogId, type, next, uris, uri, slot, token));
        // The import is closed after 5 minutes (300 000 ms).
        future = worker.schedule(new WorkerTask(this, next, 3), 300_000L, TimeUnit.MILLISECONDS);
    }

    /**
     * An image opened with tvOS HOME becomes the wallpaper of the active profile, after the
     * preview.
     */
    public final void importUri(Uri uri) {
        if (!isShowing()) return;
        long id = ++requestSeq;
        photoRequestId = id;
        handler.post(new MediaResultTask(this, id, currentWallpaper(), uri));
    }

    /** Stops an import, closes its progress dialog and deletes what it staged. */
    public final void cancelImport(MediaImporter entry) {
        if (entry == importer) {
            importer = null;
            if (future != null) future.cancel(false);
            future = null;
            Runnable cancel = cancelCallback;
            cancelCallback = null;
            if (cancel != null) cancel.run();
        }
        entry.close();
        // Queued behind the import itself, so the staging folder is removed once it has stopped.
        loader.execute(new TaskRunner(entry, 10));
    }

    /** The catalogue of downloadable wallpapers (the "Обои GTA 6" row). */
    public final void clearWallpaper(String slot) {
        if (!isShowing()) return;
        String[] labels = new String[ColorUtils.wallpaperPacks.length];
        for (int i = 0; i < labels.length; i++) labels[i] = ColorUtils.wallpaperPacks[i].title;
        DialogHelper.showList(activity, "Обои GTA 6", "Загружаются отдельно по выбору", labels, -1, new DownloadChoiceHandler(this, slot, 0));
    }

    /** The catalogue of video scenes (the "Видео из каталога" row). */
    public final void exportWallpaper(String slot) {
        if (!isShowing()) return;
        if (!state.premium) {
            onReady.run();
            return;
        }
        String[] labels = new String[SceneCatalog.entries.length];
        for (int i = 0; i < labels.length; i++) labels[i] = SceneCatalog.entries[i].title;
        DialogHelper.showList(activity, "Видео из каталога", "Сезонные сцены без звука", labels, -1, new DownloadChoiceHandler(this, slot, 1));
    }

    /** Clears the slot; its files are deleted by the clean-up that follows. */
    public final void removeItem(String slot) {
        if (!library.saveItem(slot, null)) {
            showMessage("Настройка не сохранена");
            return;
        }
        if (slot.equals("ambient")) {
            activity.getSharedPreferences("premium-control", Context.MODE_PRIVATE).edit().putString("ambient-mode", "wallpaper").apply();
        }
        refresh(slot);
    }

    public final String describeInterval(String slot) {
        MediaSource item = library.loadItem(slot);
        return item == null ? "Как часто менять фото" : item.label + " · " + item.count + " фото. Сейчас фото меняется каждые " + item.intervalSeconds + " с.";
    }

    public final void refreshPreview() {
        onCleared.run();
    }

    public final void refreshWallpaper() {
        onChanged.run();
    }

    /** After a slot changed: redraws, reloads the wallpaper and deletes media no slot uses. */
    public final void refresh(String slot) {
        refreshPreview();
        refreshWallpaper();
        loader.execute(new TaskRunner(library, 9));
    }

    public final void onSaved(String slot) {
        refresh(slot);
        showMessage(slot.equals("ambient") ? "Заставка сохранена" : "Фон сохранён");
    }
}
