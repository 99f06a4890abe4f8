/*
 * Runs the backup, restore, profile and schedule actions of the home-screen settings screen, with
 * most entry points gated by a premium check. User choices arrive through run, handleProfileChoice
 * and the schedule dialog. Each reads the shared ProfileStore, reloading it before each read, and
 * answers through DialogHelper dialogs whose callback objects point back here. File saves and
 * restores meet in onActivityResult, which claims operationRunning so that only one runs at a
 * time, then hands the work to a single worker thread while a separate scheduler arms a timeout
 * that shares the same CancellationSignal. syncSettingsToUi copies store contents into the
 * SettingsState the screen displays.
 */
package app.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.zxing.qrcode.encoder.ProfileStore;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class NamePresenter {
    public final Activity activity;
    public final SettingsState settings;
    public final Runnable onChanged;
    public final Runnable onApplied;
    public final ProfileStore store;
    /**
     * Bound to the main looper, so anything posted through it from the worker or scheduler threads
     * runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued file jobs run one after another and never overlap with each
     * other.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from worker so a timeout can still fire while the worker is blocked on a slow
     * provider.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Claimed with compareAndSet in onActivityResult and saveCopyOnDevice; run only reads it to
     * refuse early with a toast.
     */
    public final AtomicBoolean operationRunning = new AtomicBoolean();
    /**
     * Volatile because these are written on one thread and read on another (UI, worker, timeout).
     */
    public volatile Closeable openResource;
    public volatile CancellationSignal cancelSignal;
    /**
     * Runs whenever isReady refuses an action.
     */
    public Runnable onNotReady = new StaticCacheTask(0);
    public static final String[] WEEKDAY_NAMES = {
        "Понедельник", "Вторник", "Среда", "Четверг",
        "Пятница", "Суббота", "Воскресенье"
    };
    /**
     * Exported bytes held between starting a save and onActivityResult, which takes them and
     * clears the field in one step.
     */
    public byte[] pendingBackup;
    /**
     * The Downloads entry created for a direct save; it is passed on to the worker task as its
     * cleanup target.
     */
    public Uri pendingUri;
    /**
     * Once true, canShowDialog returns false, so no dialogs or toasts appear.
     */
    public boolean finished;

    /**
     * The store is built on the activity's private preferences, and the settings are synced
     * straight away so the screen shows stored data from the start.
     */
    public NamePresenter(Activity activity, SettingsState settings, Runnable onChanged, Runnable onApplied) {
        this.activity = activity;
        this.settings = settings;
        this.onChanged = onChanged;
        this.onApplied = onApplied;
        store = new ProfileStore(activity.getPreferences(Context.MODE_PRIVATE));
        syncSettingsToUi();
    }

    public final void run(int operation) {
        if (!isReady()) return;
        // Only refuses; the flag itself is claimed later, when the file work actually starts.
        if (operationRunning.get()) { showToast("Дождитесь завершения работы с файлом"); return; }
        switch (operation) {
            case 4 -> backupToDevice();
            case 0 -> {
                // MediaStore.Downloads and RELATIVE_PATH need API 29, so older devices fall back
                // to the internal copy.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { backupToDevice(); return; }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { showError("Для сохранения нужен доступный системный выбор файлов Android"); return; }
                try {
                    byte[] exported = store.exportProfiles();
                    pendingBackup = exported;
                    ContentValues values = new ContentValues();
                    // Locale.ROOT keeps the digits ASCII whatever the device language, so the name
                    // matches the LIKE pattern used when listing copies.
                    String date = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, "evroZo-" + date + ".ghb");
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.evrozo.backup");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/evroZo");
                    // IS_PENDING=1 keeps the entry hidden from other apps until it is cleared
                    // after writing.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri uri = activity.getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    // A null insert result is treated like any other failure, which leads to the
                    // offer to save internally.
                    if (uri == null) throw new IOException();
                    pendingUri = uri;
                    // The new Uri is passed in as if a picker had returned it with request 80 and
                    // RESULT_OK (-1), so writing, verification and the timeout follow the same
                    // path as a user-picked file; pendingBackup must already be set because
                    // onActivityResult takes it.
                    onActivityResult(80, -1, new Intent().setData(uri));
                } catch (IOException | RuntimeException error) {
                    // Drops the exported bytes so a later picker result cannot write them.
                    pendingBackup = null;
                    if (canShowDialog()) DialogHelper.showMessage(activity, "Загрузки недоступны",
                        "Сохранить копию внутри tvOS HOME на этом ТВ? Она сохранится при обновлении приложения, но удалится вместе с ним. Переносимый файл можно сохранить отдельно через выбор папки.",
                        "Сохранить на этом ТВ", new BackgroundTask2(this, 0));
                }
            }
            // uris and labels are parallel lists; label i describes uri i, and ProfilePicker maps
            // the chosen index back through uris.
            case 1 -> {
                ArrayList<Uri> uris = new ArrayList<>();
                ArrayList<String> labels = new ArrayList<>();
                boolean deviceListUnavailable = false;
                try {
                    // If hasCopy throws, the internal entry is simply left out of the list.
                    if (new BackupFile(activity.getNoBackupFilesDir()).hasCopy()) {
                        // null stands for the internal copy
                        uris.add(null);
                        labels.add("Копия на этом ТВ · внутри tvOS HOME");
                    }
                } catch (IOException ignored) { }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try (Cursor cursor = activity.getContentResolver().query(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Downloads._ID,
                            MediaStore.MediaColumns.DISPLAY_NAME },
                        MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                            + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ? AND "
                            + "owner_package_name=?",
                        new String[] { Environment.DIRECTORY_DOWNLOADS + "/evroZo/",
                            "evroZo-%.ghb", activity.getPackageName() },
                        MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
                        // Newest first because of the DESC order, capped at 32 entries in total,
                        // the internal copy included.
                        while (cursor != null && cursor.moveToNext() && uris.size() < 32) {
                            uris.add(ContentUris.withAppendedId(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                cursor.getLong(0)));
                            String label = cursor.getString(1);
                            // A missing name gets a generic label; longer names are cut to 100
                            // characters.
                            labels.add(label == null ? "Копия tvOS HOME" : label.substring(0, Math.min(100, label.length())));
                        }
                    } catch (RuntimeException error) {
                        // Remembered so that an empty list points the user to unavailable storage
                        // rather than to having no copies.
                        deviceListUnavailable = true;
                    }
                }
                if (uris.isEmpty()) {
                    showError(deviceListUnavailable
                        ? "Загрузки недоступны. Сначала нажмите «Сохранить копию»; при необходимости можно сохранить её внутри tvOS HOME."
                        : "Пока нет сохранённых копий. Нажмите «Сохранить копию». Для переноса с другого ТВ откройте файл .ghb через файловый менеджер.");
                } else {
                    DialogHelper.showList(activity, "Сохранённые копии",
                        "Внутренняя копия переживёт обновление приложения, но удалится вместе с tvOS HOME. Файлы в Загрузках можно перенести на другой ТВ.", labels.toArray(new String[0]), -1,
                        new ProfilePicker(this, uris, 1));
                }
            }
            case 3 -> {
                try {
                    Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    ResolveInfo target = activity.getPackageManager().resolveActivity(request, 0);
                    // A resolved target in the framework stubs package is treated as no picker at
                    // all, so the user gets an error message instead of a dead screen.
                    if (target != null && target.activityInfo != null
                            && !target.activityInfo.packageName.equals("com.google.android.tv.frameworkpackagestubs")) {
                        // The picked file comes back through onActivityResult with request 81.
                        activity.startActivityForResult(request, 81);
                        return;
                    }
                    showError("Системный выбор файла недоступен. Копии этого ТВ можно открыть через «Восстановить сохранённую копию».");
                } catch (ActivityNotFoundException | SecurityException error) {
                    showError("Системный выбор файла не открылся. Копии этого ТВ можно открыть через «Восстановить сохранённую копию».");
                }
            }
            case 2 -> {
                try {
                    // keeps the IOException catch valid whatever store.exportProfiles() declares
                    if (false) throw (IOException) null;
                    Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, "evroZo-Settings.ghb");
                    ResolveInfo target = activity.getPackageManager().resolveActivity(request, 0);
                    if (target != null && target.activityInfo != null
                            && !target.activityInfo.packageName.equals("com.google.android.tv.frameworkpackagestubs")) {
                        // Export happens only once a picker is known to exist, so pendingBackup is
                        // set only when a result is expected.
                        pendingBackup = store.exportProfiles();
                        activity.startActivityForResult(request, 80);
                        return;
                    }
                    showError("Системный выбор папки недоступен. Используйте «Сохранить копию»: на старых ТВ она будет доступна внутри tvOS HOME, на Android 10 и новее — в Загрузках.");
                } catch (IOException | IllegalStateException | ActivityNotFoundException | SecurityException error) {
                    // Clears any bytes exported before the failure so no later result uses them.
                    pendingBackup = null;
                    showError("Системный выбор папки не открылся. Для сохранения в Загрузки / evroZo используйте «Сохранить копию».");
                }
            }
            default -> { }
        }
    }

    /**
     * Lists display values (ParamSet.value) and preselects the entry whose name matches; if none
     * matches, the first entry stays selected. The callback receives a copy of the list, so later
     * store reloads do not shift the indices.
     */
    public final void pickProfile(String selectedProfile, Consumer<String> callback) {
        store.load();
        ArrayList<ParamSet> profiles = new ArrayList<>(((HomeConfig) store.data).profiles);
        String[] names = new String[profiles.size()];
        int selected = 0;
        for (int i = 0; i < profiles.size(); i++) { names[i] = profiles.get(i).value;
            if (profiles.get(i).name.equals(selectedProfile)) selected = i; }
        DialogHelper.showList(activity, "Выберите профиль",
            "Сеть и системные настройки общие для всех профилей.", names, selected,
            new ProfileChooserAction(callback, profiles, 1));
    }

    /**
     * Shows the profile and schedule counts of the incoming data; SettingsTask applies it only if
     * the user confirms.
     */
    public final void confirmRestore(HomeConfig data) {
        DialogHelper.showMessage(activity, "Восстановить настройки?",
            "Профилей: " + data.profiles.size() + ". Расписаний: " + data.schedules.size() + ".\n"
                + "Текущие профили будут заменены.\nФото, видео, сами приложения, пароли и права не копируются.",
            "Восстановить", new SettingsTask(this, data, 0));
    }

    /**
     * Returns true only when the action completes. After it runs, the settings are resynced and
     * onApplied fires; IllegalArgumentException and IllegalStateException become an error dialog
     * showing their message, and other exceptions propagate.
     */
    public final boolean runIfReady(Runnable action) {
        if (!isReady()) return false;
        try {
            action.run(); syncSettingsToUi(); onApplied.run();
            return true;
        } catch (IllegalArgumentException | IllegalStateException error) {
            showError(error.getMessage());
            return false;
        }
    }

    /**
     * A non-premium call triggers onNotReady as a side effect, so callers should not poll this.
     */
    public final boolean isReady() {
        if (settings.premium) return true;
        onNotReady.run();
        return false;
    }

    /**
     * Premium is tested first, so a non-premium user never hits the onNotReady side effect of
     * runIfReady. Nothing is offered while the UI is busy, locked, has pending operations or lacks
     * window focus.
     */
    public final void checkAutoRestore() {
        if (!settings.premium || !canShowDialog() || settings.busy || settings.pendingOps != 0
            || settings.keyLocked || !activity.hasWindowFocus()) return;
        runIfReady(new BackgroundTask2(this, 2));
    }

    public final void showScheduleDialog(ScheduleEntry schedule, boolean existing) {
        store.load();
        // The order of these entries is the index the listener receives. For example, minuteOfDay
        // 545 gives 545/60 = 9 and 545%60 = 5, shown as "09:05".
        String[] choices = {
            "Профиль · " + ((HomeConfig) store.data).findProfile(schedule.title).value,
            "Дни · " + describeDays(schedule.daysMask),
            "Время · " + String.format(Locale.ROOT, "%02d:%02d", schedule.minuteOfDay / 60, schedule.minuteOfDay % 60),
            schedule.enabled ? "Включено ✓" : "Выключено",
            "Сохранить расписание",
            existing ? "Удалить расписание" : "Отменить создание"
        };
        DialogHelper.showList(activity, "Расписание профиля",
            "Применится на главном экране или при возвращении в него. Телевизор не включается самостоятельно. "
                + "Изменения действуют после сохранения.", choices, -1,
            new ScheduleChoiceListener(this, schedule, existing, 1));
    }

    /**
     * Bit 0 is Monday through bit 6 Sunday. 127 sets all seven bits, 31 sets bits 0–4 (weekdays)
     * and 96 sets bits 5–6 (weekend). Any other mask is spelled out: 5 (bits 0 and 2) gives "Пн,
     * Ср", and 0 gives an empty string.
     */
    public static String describeDays(int daysMask) {
        if (daysMask == 127) return "Каждый день";
        if (daysMask == 31) return "Будни";
        if (daysMask == 96) return "Выходные";
        String[] short_names = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 7; i++) if ((daysMask & (1 << i)) != 0) {
            if (result.length() > 0) result.append(", ");
            result.append(short_names[i]);
        }
        return result.toString();
    }

    public final void handleProfileChoice(int choice) {
        if (!isReady()) return;
        store.load();
        // the start-up toggle follows the list, so its position depends on the profile count
        int switchPosition = ((HomeConfig) store.data).profiles.size() > 1 ? 4 : 3;
        if (choice == switchPosition) {
            // Flips the stored flag, reading an absent value as true, then resyncs so the toggle
            // shows its new state.
            activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putBoolean("ask-profile-start", !activity.getPreferences(Context.MODE_PRIVATE)
                    .getBoolean("ask-profile-start", true)).apply();
            syncSettingsToUi();
            onApplied.run();
            return;
        }
        // Switches the active profile through the chooser, preselecting the current one.
        if (choice == 0) { store.load(); pickProfile(((HomeConfig) store.data).activeProfile, new NameSaver(this, 0)); }
        else if (choice == 1) { store.load(); String lastProfile = ((HomeConfig) store.data).activeProfile; store.load();
            // At most 8 profiles; the suggested name uses the count plus one, e.g. "Профиль 3"
            // when two exist.
            if (((HomeConfig) store.data).profiles.size() >= 8) { showError("Можно создать до 8 профилей"); return; }
            store.load(); DialogHelper.showTextInput(activity, "Новый профиль",
                "Начнёт с настроек текущего: обои, часы, панель и виджеты.", "Профиль " + (((HomeConfig) store.data).profiles.size() + 1), 24,
                new SettingsConsumer(this, lastProfile, 2));
        }
        else if (choice == 2) { store.load(); HomeConfig data = (HomeConfig) store.data; DialogHelper.showTextInput(activity, "Имя профиля",
                "Имя хранится только на этом устройстве.", data.findProfile(data.activeProfile).value, 24,
                new NameSaver(this, 1)); }
        else if (choice == 3) { store.load(); if (((HomeConfig) store.data).profiles.size() > 1) { store.load(); String active = ((HomeConfig) store.data).activeProfile;
                DialogHelper.showMessage(activity, "Удалить профиль?",
                    "Удалятся его оформление, список панели и связанные расписания. Установленные приложения и файлы останутся на телевизоре.",
                    "Удалить", new ProfileTask(this, active, 0)); } }
    }

    /**
     * Rebuilds the parallel label/detail arrays at the current schedule count, so entry i of each
     * describes schedule i.
     */
    public final void syncSettingsToUi() {
        store.load();
        HomeConfig data = (HomeConfig) store.data;
        settings.askProfileStart = activity.getPreferences(Context.MODE_PRIVATE)
            .getBoolean("ask-profile-start", true);
        settings.profileName = data.findProfile(data.activeProfile).value;
        settings.multipleProfiles = data.profiles.size() > 1;
        settings.scheduleLabels = new String[data.schedules.size()];
        settings.scheduleDetails = new String[data.schedules.size()];
        for (int i = 0; i < data.schedules.size(); i++) {
            ScheduleEntry schedule = data.schedules.get(i);
            settings.scheduleLabels[i] = describeDays(schedule.daysMask) + " · "
                + String.format(Locale.ROOT, "%02d:%02d",
                schedule.minuteOfDay / 60, schedule.minuteOfDay % 60);
            settings.scheduleDetails[i] = data.findProfile(schedule.title).value
                + (schedule.enabled ? "" : " · Выключено");
        }
    }

    public final boolean canShowDialog() {
        // Also covers the activity being finished or destroyed, where a dialog could not be
        // attached to its window.
        return !finished && !activity.isFinishing() && !activity.isDestroyed();
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes 80 (save) and 81 (open) belong here; anything else is ignored.
        if (requestCode != 80 && requestCode != 81) return;
        // Taken and cleared before any early return, so a cancelled or failed pick leaves no bytes
        // behind for a later request.
        byte[] backup = pendingBackup;
        pendingBackup = null;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Only content URIs are accepted, since they are opened through the ContentResolver.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            showError("Выберите файл через системное окно Android"); return;
        }
        // The flag is claimed here, at the point the work is queued, so two results cannot both
        // start.
        if (!operationRunning.compareAndSet(false, true)) {
            showToast("Дождитесь предыдущей операции"); return;
        }
        Uri cleanupUri = pendingUri;
        pendingUri = null;
        CancellationSignal signal = new CancellationSignal();
        cancelSignal = signal;
        // A completion flag for this operation only, shared by the timeout job and the media task
        // along with the signal.
        AtomicBoolean finished = new AtomicBoolean();
        // After 12 seconds the timeout job runs with the same signal, so a hung provider call can
        // be cancelled.
        ScheduledFuture<?> timeout = scheduler.schedule(
            new ActionRunnable(this, finished, signal, 10), 12L, TimeUnit.SECONDS);
        worker.execute(new MediaTask(this, requestCode, backup, uri, signal, finished, cleanupUri, timeout));
    }

    /**
     * Reads the file back through the cancellable descriptor and compares it byte for byte with
     * what was written; an unreadable file, more than 262144 bytes (256 KiB) or any difference
     * becomes an IOException. The size check runs before each append, so the buffer never grows
     * past the cap.
     */
    public final void verifyReadback(Uri uri, byte[] expected, CancellationSignal signal)
            throws IOException {
        try (ParcelFileDescriptor descriptor = activity.getContentResolver()
            .openFileDescriptor(uri, "r", signal)) {
            if (descriptor == null) throw new IOException("Readback unavailable");
            try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > 262144) throw new IOException("Backup readback too large");
                    output.write(buffer, 0, read);
                }
                if (!Arrays.equals(expected, output.toByteArray()))
                    throw new IOException("Backup readback mismatch");
            }
        }
    }

    public final void onNewIntent(Intent intent) {
        if (!isReady()) return;
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            // Accepted only with a content URI and a read grant, then handled like a picker result
            // with request 81.
            if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                onActivityResult(81, Activity.RESULT_OK, new Intent().setData(uri)); return;
            }
            showError("Откройте копию .ghb через файловый менеджер и разрешите чтение выбранного файла");
        }
    }

    public final void backupToDevice() {
        if (!isReady()) return;
        try {
            // An existing internal copy is replaced only after confirmation; with none, it saves
            // directly.
            if (new BackupFile(activity.getNoBackupFilesDir()).hasCopy()) DialogHelper.showMessage(activity,
                "Обновить копию на этом ТВ?",
                "Предыдущая внутренняя копия будет заменена. Она сохраняется при обновлении tvOS HOME, но удалится вместе с приложением. Для переноса на другой ТВ сохраните отдельный файл.",
                "Сохранить", new BackgroundTask2(this, 4)); else saveCopyOnDevice();
        } catch (IOException error) { showError("Внутреннее хранилище копии недоступно"); }
    }

    public final void showError(String message) {
        // The title says the settings were left unchanged, so every error shown here reports an
        // action that changed nothing.
        if (canShowDialog()) DialogHelper.showMessage(activity,
            "Настройки не изменены", message, "Понятно", new StaticCacheTask(0));
    }

    public final void showToast(String message) {
        if (canShowDialog()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Export runs on the calling thread before the flag is claimed, so an export failure never
     * leaves operationRunning set. The write itself runs on the worker.
     */
    public final void saveCopyOnDevice() {
        if (!isReady()) return;
        byte[] backup;
        try {
            // keeps the IOException catch valid whatever store.exportProfiles() declares
            if (false) throw (IOException) null;
            backup = store.exportProfiles();
        } catch (IOException | RuntimeException error) {
            showError("Не удалось подготовить копию настроек");
            return;
        }
        if (!operationRunning.compareAndSet(false, true)) {
            showToast("Дождитесь завершения работы с файлом");
            return;
        }
        worker.execute(new MultiActionRunnable(this, backup, 11));
    }
}
