/*
 * Fetches a signed film catalogue payload, checks it strictly and turns it into an AmbientListener
 * of Snapshot entries. It also hands weather requests to a single background executor. In
 * loadCinemaCatalogue every validation failure surfaces as an IOException, so a caller gets either
 * a fully checked catalogue or an exception. isReady gates weather requests on a valid license and
 * a loadable issuer key. requestWeather reports refusals straight to its callback and passes
 * accepted requests, with this loader, to ApiRequestTask.
 */
package app.home;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.evrozo.home.PremiumUi;

public final class ContentLoader {
    public final Activity activity;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single-thread executor runs weather requests one at a time, in the order they were
     * submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * While set, requestWeather refuses new requests; volatile makes a value written on another
     * thread visible to the check.
     */
    public volatile boolean loading;
    public AmbientListener result;

    public long timestamp;

    public ContentLoader(Activity activity) {
        this.activity = activity;
    }

    public final AmbientListener loadCinemaCatalogue() throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException,
            JSONException {
        // The license is checked before any network call is made.
        if (!HomeUtils.hasValidLicense(activity)) throw new IOException();
        JSONObject payload = new HomeModel(activity).signedPost("cinema", new JSONObject(), false);
        String mode = payload.getString("source"), generated = payload.getString("generated");
        // The payload must be format version 1, name one of three known source modes, and carry a
        // generated date shaped like yyyy-mm-dd with a year from 2000 to 2099.
        if (payload.getInt("v") != 1 || (!mode.equals("deepseek-ranked") && !mode.equals("deepseek-hybrid")
                && !mode.equals("catalogue")) || !generated.matches("20[0-9]{2}-[0-9]{2}-[0-9]{2}"))
            throw new IOException();
        // Catalogues older than a week are rejected; older ranked ones are marked as cached
        long age = ChronoUnit.DAYS.between(LocalDate.parse(generated), LocalDate.now(ZoneOffset.UTC));
        // Age is counted in whole UTC days, and a date in the future (negative age) is rejected as
        // well; for example, a date one day before today's UTC date gives age 1, which is
        // accepted.
        if (age < 0 || age > 7) throw new IOException();
        if (age > 0 && mode.startsWith("deepseek-")) mode = "deepseek-cached";

        JSONArray filmsJson = payload.getJSONArray("films");
        JSONObject rankings = payload.getJSONObject("rankings");
        // The catalogue needs 1 to 125 films and exactly five ranking keys; the loop reads keys
        // "0" to "4", so any other key name makes getJSONArray throw JSONException.
        if (filmsJson.length() < 1 || filmsJson.length() > 125 || rankings.length() != 5) throw new IOException();
        // Maps each film id to its position in every bucket that lists it; a bucket that does not
        // list the id has no entry for it.
        Map<String, Map<Integer, Integer>> ranks = new HashMap<>();
        for (int bucket = 0; bucket < 5; bucket++) {
            JSONArray list = rankings.getJSONArray(Integer.toString(bucket));
            // Each bucket holds at most 25 ids, and 5 × 25 = 125 matches the cap on films.
            if (list.length() > 25) throw new IOException();
            Set<String> local = new HashSet<>();
            for (int pos = 0; pos < list.length(); pos++) {
                String id = list.getString(pos);
                // An id must match one of two prefixed numeric forms with no leading zero and may
                // appear only once within a bucket, but the same id may recur in several buckets.
                if (!id.matches("(?:kp:[1-9][0-9]{0,9}|wd:Q[1-9][0-9]{0,11})") || !local.add(id))
                    throw new IOException();
                if (!ranks.containsKey(id)) ranks.put(id, new HashMap<>());
                ranks.get(id).put(bucket, pos);
            }
        }

        List<Snapshot> films = new ArrayList<>();
        // titles stores title plus year, so two films may share a title only when their years
        // differ.
        Set<String> titles = new HashSet<>(), identifiers = new HashSet<>();
        Set<String> knownGenres = new HashSet<>(Arrays.asList(FilmCatalog.genreKeys));
        for (int index = 0; index < filmsJson.length(); index++) {
            JSONObject item = filmsJson.getJSONObject(index);
            String id = item.getString("id"), title = getBoundedString(item, "title", 160),
                    description = getBoundedString(item, "description", 600);
            int year = item.getInt("year");
            // The year must run from 1895 up to the current year in the device's default calendar,
            // and each film id must be unique and ranked.
            if (year < 1895 || year > Calendar.getInstance().get(Calendar.YEAR)
                    || !titles.add(title + "|" + year) || !identifiers.add(id)
                    || !ranks.containsKey(id)) throw new IOException();
            JSONArray genresJson = item.getJSONArray("genres");
            if (genresJson.length() < 1 || genresJson.length() > 18)
                throw new IOException();
            Set<String> genres = new HashSet<>();
            for (int genreIndex = 0; genreIndex < genresJson.length(); genreIndex++) {
                String genre = genresJson.getString(genreIndex);
                // Genres must come from FilmCatalog.genreKeys and may not repeat within one film.
                if (!knownGenres.contains(genre) || !genres.add(genre)) throw new IOException();
            }
            String kinopoisk = item.optString("kinopoisk", "");
            // A missing or empty value stays empty; any other value must be 1 to 10 digits with no
            // leading zero.
            if (!kinopoisk.isEmpty() && !kinopoisk.matches("[1-9][0-9]{0,9}")) throw new IOException();
            films.add(new Snapshot(new Entry(title, Integer.toString(year), description), genres, ranks.get(id),
                    kinopoisk));
        }
        // Every ranked id must belong to some film; together with the per-film check above, the
        // two id sets end up equal.
        if (!identifiers.equals(ranks.keySet())) throw new IOException();
        return new AmbientListener(films, mode);
    }

    public final boolean isReady() {
        if (!HomeUtils.hasValidLicense(activity)) return false;
        try {
            // Only success matters here; any exception while loading the key counts as not ready.
            HomeUtils.loadIssuerKey(activity.getApplicationContext());
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Reads a required string and throws IOException if it is blank, longer than max UTF-16 chars,
     * or contains any ISO control character such as a newline or tab.
     */
    public static String getBoundedString(JSONObject json, String key, int max) throws IOException, JSONException {
        String value = json.getString(key);
        if (value.trim().isEmpty() || value.length() > max) throw new IOException();
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) throw new IOException();
        }
        return value;
    }

    public final void requestWeather(String endpoint, JSONObject request, ResultCallback2 callback) {
        // Refusals go to the callback at once on the calling thread; the message depends on
        // PremiumUi.enabled().
        if (loading || !isReady()) {
            callback.onResult(null, PremiumUi.enabled()
                    ? "Для погоды нужен активный Premium" : "Погода сейчас недоступна.");
            return;
        }
        // Only three endpoint names are accepted.
        if (!endpoint.equals("weather") && !endpoint.equals("weather_search")
                && !endpoint.equals("weather_nearest")) {
            callback.onResult(null, "Не удалось получить погоду");
            return;
        }
        JSONObject copy;
        try {
            // Serializing and reparsing gives the queued task its own JSONObject, so later edits
            // to request by the caller do not reach it.
            copy = new JSONObject(request.toString());
        } catch (JSONException error) {
            callback.onResult(null, "Не удалось получить погоду");
            return;
        }
        // ApiRequestTask receives this loader, the endpoint, the copy and the callback; that task
        // decides how and where the callback runs.
        executor.execute(new ApiRequestTask(this, endpoint, copy, callback));
    }

}
