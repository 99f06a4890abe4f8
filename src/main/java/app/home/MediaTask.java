/*
 * Runs one of three jobs, chosen by the constructor used. One writes or reads a backup file on a
 * content URI. Another requests a RUTUBE video search, then posts a mode-2 task that shows either
 * a message or a pick list from the parsed results. The backup job finalizes any pending entry,
 * releases the NamePresenter's operation state and posts a BackgroundTask with the outcome. The
 * cancelled flag passed in by the creator decides whether and how results are used.
 */
package app.home;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class MediaTask implements Runnable {
    /**
     * 0 is the backup file job, 1 the search request and 2 the search result handling; run()
     * branches on this value.
     */
    public final int mode;
    /**
     * These fields are typed Object because each mode stores different values in them, and run()
     * casts them back by its constructor's layout, so a constructor and its branch must change
     * together.
     */
    public final Object owner;
    public final Object payload;
    public final int code;
    public final Object arg;
    /**
     * The backup job treats a set flag as a timeout. Mode 2 claims it with compareAndSet so that
     * only one path handles the search outcome.
     */
    public final AtomicBoolean cancelled;
    public final Object signal;
    public final Object uri;
    public final Object future;

    public MediaTask(NamePresenter backup, int generation, byte[] payload, Uri file, CancellationSignal signal, AtomicBoolean cancelled, Uri pending, ScheduledFuture<?> cleanup) {
        this.mode = 0;
        this.owner = backup;
        this.code = generation;
        this.payload = payload;
        this.arg = file;
        this.signal = signal;
        this.cancelled = cancelled;
        this.uri = pending;
        this.future = cleanup;
    }

    public MediaTask(SearchClient owner, Entry entry, BackgroundTask runnable, int generation, String query, AtomicBoolean cancelled, ActionRunnable unlock, ActivityCallback callback) {
        this.mode = 1;
        this.owner = owner;
        this.payload = entry;
        this.arg = runnable;
        this.code = generation;
        this.uri = query;
        this.cancelled = cancelled;
        this.signal = unlock;
        this.future = callback;
    }

    public MediaTask(SearchClient owner, BackgroundTask runnable, int generation, String query, AtomicBoolean cancelled, ArrayList<ActivityResult> results, ActionRunnable unlock, ActivityCallback callback) {
        this.mode = 2;
        this.owner = owner;
        this.payload = runnable;
        this.code = generation;
        this.arg = query;
        this.cancelled = cancelled;
        this.uri = results;
        this.signal = unlock;
        this.future = callback;
    }

    @Override
    public final void run() { if (mode == 2) {
            SearchClient self = (SearchClient)owner;
            // Removes the payload runnable from the handler first, so it will not also run for
            // this search.
            self.mainHandler.removeCallbacks((Runnable)payload);
            int currentGeneration = code;
            String currentQuery = (String)arg;
            // A result for a stale query or generation is dropped, as is one arriving after the
            // flag was set elsewhere. Winning the compareAndSet makes this call the only handler.
            if (!self.isCurrent(currentQuery, currentGeneration) || !cancelled.compareAndSet(false, true)) return;
            Runnable onCancel = self.onCancel;
            self.onCancel = null;
            // The hook is cleared before it runs, so it fires at most once.
            if (onCancel != null) onCancel.run();
            @SuppressWarnings("unchecked") List<ActivityResult> results = (List<ActivityResult>)uri;
            // A null list means the request failed in any way: network error, non-200 status, size
            // limit or parse error. An empty list means nothing usable came back. Both cases offer
            // the ordinary search, with different messages and gate values.
            if (results == null) {
                self.promptOpenSearch(new GatedRunnable(self, currentGeneration, currentQuery, (ActionRunnable)signal, 1), "Не удалось получить ответ поиска RUTUBE");
            } else if (results.isEmpty()) {
                self.promptOpenSearch(new GatedRunnable(self, currentGeneration, currentQuery, (ActionRunnable)signal, 2), "Подходящих длинных записей в ответе RUTUBE нет");
            } else {
                // One extra slot after the results holds the ordinary-search entry, so with 3
                // results it sits at index 3.
                String[] labels = new String[results.size() + 1];
                for (int i = 0; i < results.size(); i++) {
                    ActivityResult row = results.get(i);
                    // Integer division gives whole minutes, so 2759 seconds shows as 45.
                    labels[i] = row.title + " \u00b7 " + (row.durationSeconds / 60) + " мин";
                }
                labels[results.size()] = "Открыть обычный поиск RUTUBE";
                DialogHelper.showList(self.activity, "Результаты RUTUBE", "Выберите подходящую запись. Названия и доступность определяет RUTUBE. Здесь показаны видео от 40 минут; воспроизведение откроется в выбранном приложении.", labels, -1, new ItemCallback(self, currentGeneration, currentQuery, (ArrayList<ActivityResult>)results, (ActionRunnable)signal, (ActivityCallback)future));
            }
            return;
        }
        if (mode == 1) {
            SearchClient self = (SearchClient)owner;
            Entry entry = (Entry)payload;
            AtomicReference<HttpURLConnection> holder = self.connection;
            HttpURLConnection connection = null;
            ArrayList<ActivityResult> result = null;
            try {
                // Queries by the entry's formatted title, asking for the first page with 12 items
                // per page.
                Uri target = new Uri.Builder().scheme("https").authority("rutube.ru").appendPath("api").appendPath("search").appendPath("video").appendPath("").appendQueryParameter("query", MediaLibrary.formatTitle(entry)).appendQueryParameter("page", "1").appendQueryParameter("per_page", "12").build();
                connection = (HttpURLConnection)new java.net.URL(target.toString()).openConnection();
                // Redirects are not followed, so a 3xx answer fails the status check below.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "evroZo/0.48");
                // The connection is stored in the shared holder while in use, so other code can
                // reach the active connection.
                holder.set(connection);
                // An interrupt before the request starts throws InterruptedIOException, which the
                // catch below treats as a failure.
                if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
                if (connection.getResponseCode() != 200) throw new IOException("RUTUBE unavailable");
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) break;
                        // The body is capped at 512 KiB and interruption is rechecked for each
                        // chunk; either condition ends with a null result.
                        if (Thread.currentThread().isInterrupted() || body.size() + read > 512 * 1024) throw new IOException("Search response limit");
                        body.write(buffer, 0, read);
                    }
                }
                result = SearchClient.parseResults(body.toByteArray());
            } catch (Exception ignored) {
            } finally {
                // The loop clears the holder only while it still refers to this connection, so a
                // newer connection stored by another request is left in place.
                if (connection != null) {
                    while (!holder.compareAndSet(connection, null) && holder.get() == connection);
                    connection.disconnect();
                }
            }
            ((SearchClient)owner).mainHandler.post(new MediaTask((SearchClient)owner, (BackgroundTask)arg, code, (String)uri, cancelled, result, (ActionRunnable)signal, (ActivityCallback)future));
            // The post just above hands the result, null on any failure, to a mode-2 task with the
            // same generation, query, flag and callbacks.
            return;
        }
        NamePresenter backup = (NamePresenter)owner;
        int generation = code;
        byte[] bytes = (byte[])payload;
        Uri file = (Uri)arg;
        CancellationSignal operationSignal = (CancellationSignal)signal;
        Uri pending = (Uri)uri;
        ScheduledFuture<?> cleanup = (ScheduledFuture<?>)future;
        // Stays null unless a read parses successfully; it is passed on with the result.
        HomeConfig parsedConfig = null;
        // This default survives when confirming the pending entry fails; null means no error.
        String error = "Не удалось подтвердить сохранение копии";
        boolean failed = false;
        try {
            // A code equal to BREWING writes the export bytes; any other value reads and parses a
            // configuration file.
            if (generation == BREWING) {
                if (bytes == null) throw new IOException("Missing export");
                ContentResolver resolver = backup.activity.getContentResolver();
                // Mode wt truncates existing content, and the signal lets the provider call be
                // cancelled.
                try (ParcelFileDescriptor output = resolver.openFileDescriptor(file, "wt", operationSignal)) {
                    if (output == null || cancelled.get()) throw new IOException("No descriptor or timeout");
                    try (OutputStream stream = new ParcelFileDescriptor.AutoCloseOutputStream(output)) {
                        // The open stream is exposed on the presenter while in use and cleared
                        // when the job ends.
                        backup.openResource = stream;
                        stream.write(bytes);
                        stream.flush();
                        // sync() forces the bytes to storage before verifyReadback runs on a
                        // pending entry.
                        output.getFileDescriptor().sync();
                    }
                }
                if (pending != null) backup.verifyReadback(file, bytes, operationSignal);
            } else {
                try (ParcelFileDescriptor source = backup.activity.getContentResolver().openFileDescriptor(file, "r", operationSignal)) {
                    // A missing descriptor, a job already flagged cancelled, or a file over 262144
                    // bytes (256 KiB) is refused before any reading.
                    if (source == null || cancelled.get() || source.getStatSize() > 262144L) throw new IOException("File size");
                    try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(source)) {
                        backup.openResource = input;
                        parsedConfig = HomeConfig.load(input);
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Ordinary failures are recorded and handled after this block; only other throwables
            // take the path below.
            failed = true;
        } catch (Throwable fatal) {
            // For an Error, the pending entry is still finalized and the shared operation state
            // released before rethrowing, so the presenter is not left marked as running.
            if (pending != null) {
                try {
                    if (cancelled.get()) backup.activity.getContentResolver().delete(pending, null, null);
                    else {
                        ContentValues ready = new ContentValues();
                        ready.put("is_pending", 0);
                        if (backup.activity.getContentResolver().update(pending, ready, null, null) != 1) throw new IOException();
                    }
                } catch (IOException | RuntimeException cleanupError) {
                    /* The original failure is rethrown below. */
                }
            }
            // cancel(false) stops the scheduled cleanup without interrupting it if it has already
            // started.
            cleanup.cancel(false); backup.openResource = null; backup.cancelSignal = null; backup.operationRunning.set(false);
            throw fatal;
        }
        try {
            if (failed) {
                String message = generation == BREWING
                        ? "Не удалось записать копию. Выберите доступную папку."
                        : "Копия повреждена, слишком большая или создана неподдерживаемой версией tvOS HOME.";
                // A failed job discards its pending entry.
                if (pending != null) backup.activity.getContentResolver().delete(pending, null, null);
                error = message;
            } else {
                if (pending != null) {
                    // A cancelled job also discards the entry. Otherwise clearing is_pending
                    // publishes it, and any count other than one updated row keeps the default
                    // error.
                    if (cancelled.get()) backup.activity.getContentResolver().delete(pending, null, null);
                    else {
                        ContentValues ready = new ContentValues();
                        ready.put("is_pending", 0);
                        if (backup.activity.getContentResolver().update(pending, ready, null, null) != 1) throw new IOException();
                    }
                }
                error = null;
            }
        } catch (IOException | RuntimeException cleanupError) {
            /* The provider may still expose IS_PENDING; the confirmation error is reported instead. */
        }
        // This is the same release as on the fatal path, done for every other outcome.
        cleanup.cancel(false); backup.openResource = null; backup.cancelSignal = null; backup.operationRunning.set(false);
        // A set flag overrides any outcome with the timeout message, even a successful write whose
        // pending entry was then deleted.
        String result = cancelled.get() ? "Источник файлов не ответил вовремя. Повторите с локальной памятью или USB." : error;
        // A null result carries no error message.
        backup.mainHandler.post(new BackgroundTask(backup, result, pending, generation, parsedConfig));
    }

    /**
     * The code value that selects the write path in the backup job.
     */
    private static final int BREWING = 80;

}
