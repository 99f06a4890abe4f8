/*
 * Runs one of four jobs chosen by kind, with each constructor fixing kind and mapping its
 * arguments onto the shared source, extra, key, code and payload fields. Kind 0 queries the
 * children of a document-tree folder and posts the listing, or an error text, to the opener's
 * handler. Kind 1 reports the outcome of a settings backup or restore. Kind 2 shows benchmark
 * results, and the last kind acts as a search timeout. Kinds 1 to 3 first check that their owner
 * still accepts the result, so late runs do nothing.
 */
package app.home;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundTask implements Runnable {
    public final Object source;
    public final Object extra;
    public final String key;
    public final Object payload;
    public final int code;
    public final int kind;

    public BackgroundTask(FileOpener fileOpener, Uri uri, String key, int code, List payload) {
        this.kind = 0;
        source = fileOpener;
        extra = uri;
        this.key = key;
        this.code = code;
        this.payload = payload;
    }

    public BackgroundTask(NamePresenter settingsBackup, String value, Uri uri, int resultCode, HomeConfig config) {
        this.kind = 1;
        this.source = settingsBackup;
        key = value;
        extra = uri;
        code = resultCode;
        payload = config;
    }

    public BackgroundTask(BenchmarkHost menu, AtomicBoolean cancelled, int version, String path, TimeRatio payload) {
        this.kind = 2;
        this.source = menu;
        this.extra = cancelled;
        this.code = version;
        this.key = path;
        this.payload = payload;
    }

    /**
     * payload is an ActionRunnable that the timeout branch hands on to a GatedRunnable.
     */
    public BackgroundTask(SearchClient searchClient, int code, String value, AtomicBoolean cancelled, ActionRunnable runnable) {
        this.kind = 3;
        this.source = searchClient;
        this.code = code;
        this.key = value;
        this.extra = cancelled;
        this.payload = runnable;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                FileOpener fileOpener = (FileOpener) this.source;
                fileOpener.getClass();
                ArrayList<DocumentEntry> entries = new ArrayList();
                Uri uri = (Uri) this.extra;
                String docId = this.key;
                Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, docId);
                // The projection order fixes the cursor indexes below: name gets column 0
                // (document_id), id gets column 1 (_display_name), then the MIME type and the
                // flags.
                String[] projection = new String[]{"document_id", "_display_name", "mime_type", "flags"};
                // error starts as the failure text and is cleared only after the query and sort
                // finish, so any exception, including a null cursor, keeps it set while entries
                // may hold a partial list.
                String error = "Не удалось прочитать папку. Выберите её заново и разрешите доступ.";

                try {
                    try (Cursor cursor = fileOpener.activity.getContentResolver().query(children, projection, null, null, null)) {
                        if (cursor == null) {
                            throw new IOException();
                        }

                        // At most 500 rows are kept, and rows with a null or over-8192-character
                        // column 0 are skipped without counting; for example, 600 valid rows give
                        // 500 entries.
                        while (cursor.moveToNext() && entries.size() < 500) {
                            DocumentEntry entry = new DocumentEntry();
                            entry.name = cursor.getString(0);
                            if (entry.name != null && entry.name.length() <= 8192) {
                                entry.id = cursor.getString(1);
                                entry.mimeType = cursor.getString(2);
                                entry.flags = cursor.getInt(3);
                                if (entry.id == null) {
                                    // A missing display name gets a placeholder, and one over 200
                                    // characters is cut to 200 plus an ellipsis, 201 characters in
                                    // all.
                                    entry.id = "Без названия";
                                }
                                if (entry.id.length() > 200) {
                                    entry.id = entry.id.substring(0, 200) + "…";
                                }
                                entries.add(entry);
                            }
                        }
                        // The sort runs inside the try, so a failure there also leaves the error
                        // set.
                        Collections.sort(entries, new SortComparator2(0));
                    }
                    error = null;
                } catch (Exception ex) {
                }

                // code and payload pass through unchanged with the tree uri and folder id, and the
                // listing is posted even on error.
                fileOpener.handler.post(new FileListTask(fileOpener, this.code, error, (List)this.payload, entries, uri, docId));
                break;
            }
            case 1: {
                NamePresenter backup = (NamePresenter) this.source;
                // key carries an error text and extra an optional location. An error with a uri
                // offers to save a local copy, and an error without one is shown directly. No
                // error means success: code 80 shows a saved toast whose text depends on uri, and
                // any other code offers to restore payload.
                if (backup.canShowDialog()) {
                    String value = this.key;
                    Uri uri = (Uri) this.extra;
                    if (value != null) {
                        if (uri != null) {
                            if (backup.canShowDialog()) {
                                BackgroundTask2 action = new BackgroundTask2(backup, 0);
                                DialogHelper.showMessage(
                                        backup.activity,
                                        "Загрузки недоступны",
                                        "Сохранить копию внутри tvOS HOME на этом ТВ? Она сохранится при обновлении приложения, но удалится вместе с ним. Переносимый файл можно сохранить отдельно через выбор папки.",
                                        "Сохранить на этом ТВ",
                                        action
                                );
                            }
                        } else {
                            backup.showError(value);
                        }
                    } else if (this.code == 80) {
                        backup.showToast(uri == null
                                ? "Копия сохранена"
                                : "Копия сохранена: Загрузки / evroZo");
                    } else {
                        HomeConfig config = (HomeConfig) this.payload;
                        if (config != null) {
                            backup.confirmRestore(config);
                        }
                    }
                }
                break;
            }
            case 2: {
                BenchmarkHost menu = (BenchmarkHost) this.source;
                AtomicBoolean cancelled = (AtomicBoolean) this.extra;
                // Results are dropped if the host is unusable, the run was cancelled, menu.version
                // no longer equals code, or readBoolean for extraBenchmark returns false.
                if (menu.isUsable() && !cancelled.get() && menu.version == this.code && BenchmarkHost.readBoolean(menu.prefs, true, "extraBenchmark")) {
                    com.google.zxing.qrcode.encoder.ProfileStore store = menu.profiles;
                    store.load();
                    // They are also dropped unless the active profile, after reloading the store,
                    // still equals key.
                    if (((HomeConfig) store.data).activeProfile.equals(this.key)) {
                        MultiActionRunnable action = menu.onCancel;
                        // onCancel is cleared before it runs, so it runs at most once.
                        menu.onCancel = null;
                        if (action != null) {
                            action.run();
                        }
                        TimeRatio ratio = (TimeRatio)this.payload;
                        // The Russian locale fixes number formatting, and %.0f rounds each ratio
                        // to a whole number; for example, 1234.6 prints as 1235.
                        String msg = String.format(
                                Locale.forLanguageTag("ru"),
                                "Обработка блока 8 КБ: %.0f операций/с\nКопирование памяти: %.0f МиБ/с\n\nЭто короткий локальный тест. Он не оценивает видеокарту, диск или скорость интернета.",
                                ratio.ratioA, ratio.ratioB
                        );
                        DialogHelper.showAcknowledge(menu.activity, "Результат проверки", msg);
                    }
                }
                break;
            }
            default: {
                SearchClient client = (SearchClient) this.source;
                // Acts only while this query and code are still current and the shared flag can be
                // claimed; compareAndSet means a path that set the flag first suppresses this
                // branch.
                if (client.isCurrent(this.key, this.code) && ((AtomicBoolean)this.extra).compareAndSet(false, true)) {
                    MultiActionRunnable action = client.onCancel;
                    client.onCancel = null;
                    if (action != null) {
                        action.run();
                    }
                    // getAndSet(null) takes the connection out of the shared reference, so it is
                    // disconnected here once.
                    HttpURLConnection connection = client.connection.getAndSet(null);
                    if (connection != null) {
                        connection.disconnect();
                    }
                    Future searchTask = client.searchTask;
                    if (searchTask != null) {
                        searchTask.cancel(true);
                        client.searchTask = null;
                    }
                    // The prompt's action is a GatedRunnable carrying the same code, query and
                    // payload.
                    client.promptOpenSearch(new GatedRunnable(client, this.code, this.key, (ActionRunnable) this.payload, 0), "RUTUBE не ответил вовремя");
                }
            }
        }
    }
}
