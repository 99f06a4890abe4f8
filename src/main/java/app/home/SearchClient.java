/*
 * Manages one search session for an activity: a single-thread executor, the in-flight HTTP
 * connection and a generation counter. cancel advances the generation, drops the connection and
 * pending task, runs the stored cancel callback and clears queued main-thread work. isCurrent
 * checks that a snapshot generation, the activity, the liveness check and the current query are
 * all still valid before a result is used. parseResults turns a raw JSON response into at most 8
 * validated results.
 */
package app.home;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchClient {
    public final Activity activity;
    public final BooleanSupplier isAlive;
    public final Supplier querySupplier;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Kept in an AtomicReference so cancel can take and disconnect it from any thread;
     * getAndSet(null) keeps two cancels from both getting the same connection.
     */
    public final AtomicReference<HttpURLConnection> connection = new AtomicReference<>();

    public Future searchTask;
    /**
     * Advanced by each cancel; work that captured an older value fails isCurrent.
     */
    public int generation;
    public boolean released;
    public MultiActionRunnable onCancel;

    public SearchClient(Activity activity, ReadyCheck isAlive,
                 LazySupplier querySupplier) {
        this.activity = activity;
        this.isAlive = isAlive;
        this.querySupplier = querySupplier;
    }

    public static ArrayList<ActivityResult> parseResults(byte[] raw) throws IOException, JSONException {
        // A null body, or one over 512 KiB, is rejected; more than 30 entries fails the whole
        // response and is not truncated.
        if (raw == null || raw.length > 512 * 1024) {
            throw new IOException("Search response size");
        }
        JSONArray array = new JSONObject(new String(raw, StandardCharsets.UTF_8)).getJSONArray("results");
        if (array.length() > 30) {
            throw new IOException("Search response count");
        }
        ArrayList<ActivityResult> results = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String id = item.optString("id", "");
            String title = item.optString("title", "");
            int duration = item.optInt("duration", 0);
            // An item is skipped when its id is not 32 lowercase hex characters or repeats an
            // earlier id, its duration is outside 2400 to 43200, its video_url is not exactly the
            // URL built from the id, or its title is empty or over 300 characters. The id is
            // recorded before the later checks, so a repeat of a rejected id is also skipped.
            if (!id.matches("[a-f0-9]{32}") || !ids.add(id) || duration < 2_400 || duration > 43_200
                    || !item.optString("video_url", "").equals("https://rutube.ru/video/" + id + "/")
                    || title.isEmpty() || title.length() > 300) {
                continue;
            }
            // заголовки с управляющими и bidi-символами отбрасываются
            boolean unsafe = false;
            for (int n = 0; n < title.length(); n++) {
                char c = title.charAt(n);
                if (Character.isISOControl(c) || c == '\u202e' || c == '\u202d'
                        || (c >= '\u2066' && c <= '\u2069')) {
                    unsafe = true;
                }
            }
            if (!unsafe) {
                results.add(new ActivityResult(id, duration, title));
                // Items after the eighth accepted result are not examined.
                if (results.size() == 8) {
                    break;
                }
            }
        }
        return results;
    }

    public final void cancel() {
        // Advancing the generation first makes any result still holding the old snapshot fail
        // isCurrent.
        generation++;
        HttpURLConnection active = connection.getAndSet(null);
        if (active != null) {
            active.disconnect();
        }
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        // The field is cleared before the callback runs, so the callback runs at most once even if
        // it calls cancel again.
        MultiActionRunnable cancelCallback = onCancel;
        onCancel = null;
        if (cancelCallback != null) {
            cancelCallback.run();
        }
        // A null token removes every pending post on this handler, including results already
        // queued for the main thread.
        mainHandler.removeCallbacksAndMessages(null);
    }

    public final boolean isCurrent(String query, int snapshot) {
        // Every condition must hold; a query that differs from the current text makes a late
        // result count as stale.
        return !released && snapshot == generation && !activity.isFinishing()
                && !activity.isDestroyed() && isAlive.getAsBoolean()
                && query.equals(querySupplier.get());
    }

    public final void promptOpenSearch(Runnable onOpen, String reason) {
        // Confirming runs MultiActionRunnable kind 21 with the given onOpen action.
        DialogHelper.showMessage(activity, "Поиск RUTUBE", reason.concat(". Открыть поиск в приложении?"),
                "Открыть поиск", new MultiActionRunnable(this, onOpen, 21));
    }
}
