/*
 * Keeps a premium weather label up to date. It reads a saved city and cached weather JSON from the
 * activity's private preferences, validates both, and publishes the result as state.clock on the
 * shared SettingsState, calling onChanged after each rebuild. Dialogs, toasts and refreshes are
 * all gated by canShowDialog. A refresh puts in a placeholder entry and hands the city to
 * ContentLoader, with the refreshing and searching flags keeping requests from overlapping.
 * onResume reloads state and may start a silent refresh, throttled by cache age and by the time of
 * the last fetch.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.Toast;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherController {
    public final Activity activity; public final SettingsState state; public final SharedPreferences prefs;
    public final ContentLoader apiClient; public final LocationFinder locator; public final Runnable onChanged;
    public final IntConsumer callback; public final PrefsChangeListener prefsListener;
    /**
     * A non-empty statusNote makes onResume reload with forced set, which marks parsed weather as
     * stale, and it is shown in the weather menu unless the city's region needs fixing.
     */
    public String statusNote = ""; public boolean active, paused, resumed, refreshing, searching, refreshQueued;
    /**
     * Taken from elapsedRealtime, so device clock changes do not affect the throttle; 0 means no
     * fetch has started since construction.
     */
    public long lastFetchTime;
    /** A location permission result that arrived while paused; onResume replays it. */
    public boolean permissionPending;

    public WeatherController(Activity activity, SettingsState state, Runnable onChanged, IntConsumer callback) {
        this.callback = callback; this.activity = activity; this.state = state; this.onChanged = onChanged; prefs = activity.getPreferences(Context.MODE_PRIVATE);
        apiClient = new ContentLoader(activity); locator = new LocationFinder(activity); prefsListener = new PrefsChangeListener(this);
        // Loading at construction fills state.clock before any dialog or refresh reads it.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener); loadState(false);
    }
    /**
     * Picks a status for state.clock: 1 when weather is not needed, 2 when there is no city or its
     * region needs fixing, 6 when the cache fails parseWeather, otherwise the 4 or 5 from
     * parseWeather.
     */
    public final void loadState(boolean forced) {
        state.showWeather = state.premium && prefs.getBoolean("weather-enabled", false);
        JSONObject place = loadCity();
        if (!isWeatherNeeded()) state.clock = new TextEntry("", 1);
        else if (place == null || needsRegionFix(place)) state.clock = new TextEntry(place == null ? "" : place.optString("name"), 2);
        else try { state.clock = parseWeather(new JSONObject(prefs.getString("weather-data", "")), place, forced); }
        catch (Exception error) { state.clock = new TextEntry(place.optString("name"), 6); }
        // Runs on every branch, including the caught parse failure, so observers always see the
        // new entry.
        onChanged.run();
    }
    public final void showCityDialog() {
        if (!canShowDialog()) return;
        SearchInputConsumer consumer = new SearchInputConsumer(this, 1);
        // The 80-character input limit matches the name limit validatePlace enforces through
        // getSafeText.
        DialogHelper.showTextInput(activity, "Город для погоды", "Введите город. Затем выберите населённый пункт и регион.", "", 80, consumer);
    }
    /**
     * Weather counts as needed for premium users when the clock label is enabled or the decoded
     * widget settings contain a widget found by findWidget(0); an undecodable widgets string
     * counts as not needed.
     */
    public final boolean isWeatherNeeded() {
        if (!state.premium) return false;
        if (prefs.getBoolean("weather-enabled", false)) return true;
        try { return HomeModel.decodeWidgetSettings(prefs.getString("widgets", "")).findWidget(0) != null; }
        catch (RuntimeException ignored) { return false; }
    }
    /**
     * Besides dialogs, this also gates toasts, refreshes and search results, so nothing runs while
     * the activity is paused, finishing or destroyed.
     */
    public final boolean canShowDialog() { return resumed && !paused && state.premium && !activity.isFinishing() && !activity.isDestroyed(); }
    public final void showCityPrompt(String intro) {
        if (!canShowDialog()) return;
        String message = intro + "\nМожно выбрать город вручную.";
        String[] options = new String[]{"Выбрать город", "Назад"};
        WeatherActionHandler callback = new WeatherActionHandler(this, 5);
        DialogHelper.showList(activity, "Выбор города", message, options, -1, callback);
    }
    public final void showWeatherMenu() {
        if (!canShowDialog()) return;
        JSONObject place = loadCity();
        String image = place == null ? "Выберите город вручную — геолокация не нужна" : place.optString("name") + "\n" + place.optString("region");
        boolean needsFix = needsRegionFix(place);
        if (needsFix) image += "\nСохранённый город нужно выбрать заново. Проверьте регион или выберите ближайший город.";
        image += "\nПогода обновляется, пока включена подпись у часов или виджет. Чтобы выключить её полностью, скройте подпись и удалите виджет погоды.";
        TextEntry weather = state.clock;
        if (weather != null && !weather.subtitle.isEmpty()) {
            String temperatureText = WeatherFormatter.formatTemperature(weather, System.currentTimeMillis());
            // When formatTemperature returns an empty string, only the subtitle and the separator
            // are appended.
            image += "\n" + weather.subtitle + " · " + (temperatureText.isEmpty() ? "" : weather.text + " " + temperatureText);
        }
        if (!needsFix && !statusNote.isEmpty()) image += "\n" + statusNote;
        // The forecast lines are shown only if at least one of the next three days is known
        boolean hasForecast = false;
        if (weather != null) {
            long checkTime = System.currentTimeMillis();
            // Stops at the first of the three offsets that has a forecast day.
            for (int offset = 0; offset < 3 && !hasForecast; offset++) hasForecast = weather.style.findDay(checkTime, offset) != null;
        }
        if (hasForecast) for (int offset = 0; offset < 3; offset++) {
            ForecastDay forecastDay = weather.style.findDay(System.currentTimeMillis(), offset);
            if (forecastDay == null) continue;
            long now = System.currentTimeMillis();
            // Offset 0 is labelled as today; later offsets use the Russian abbreviated weekday of
            // the date from dateAt.
            String label = offset == 0 ? "Сегодня" : weather.style.dateAt(now, offset).format(DateTimeFormatter.ofPattern("EEE", new Locale("ru")));
            image += "\n" + label + ": " + Forecast.formatTemperature(forecastDay.minTemp) + " / " + Forecast.formatTemperature(forecastDay.maxTemp);
        }
        String[] options = new String[]{(prefs.getBoolean("weather-enabled", false) ? "Скрыть рядом с часами" : "Показывать рядом с часами"), "Определить город автоматически", needsFix ? "Выбрать город заново" : "Выбрать город вручную", "Обновить", "Расположение возле часов", "Источники данных"};
        WeatherActionHandler callback = new WeatherActionHandler(this, 1);
        DialogHelper.showList(activity, "Погода", image, options, -1, callback);
    }
    public final void refreshWeather(boolean manual) {
        if (!canShowDialog() || !isWeatherNeeded()) return;
        JSONObject place = loadCity();
        if (place == null) return;
        if (needsRegionFix(place)) {
            if (manual) showCityDialog();
            return;
        }
        // While a request is in flight, a manual refresh is remembered in refreshQueued and an
        // automatic one is dropped.
        if (refreshing || searching) { if (manual) refreshQueued = true; return; }
        refreshing = true;
        if (manual) showToast("Обновляю погоду");
        // Recorded when the request starts, so onResume's five-minute throttle counts from here
        // and not from the response.
        lastFetchTime = SystemClock.elapsedRealtime();
        String placeJson = place.toString();
        TextEntry current = state.clock;
        // The placeholder keeps the previous score, subtitle, timestamp, flags, visibility and
        // forecast and changes only the name and the status (3), so the label stays filled during
        // loading; with no previous entry it uses empty defaults.
        state.clock = new TextEntry(place.optString("name"), current == null ? null : current.score, current == null ? "" : current.subtitle, current == null ? 0L : current.timestamp, 3, current == null ? -1 : current.flags, current == null || current.visible, current == null ? Forecast.EMPTY : current.style);
        onChanged.run();
        // The city is captured as a JSON string at request time and passed to the callback with
        // mode 9.
        IndicatorDialogListener callback = new IndicatorDialogListener(this, placeJson, 9);
        apiClient.requestWeather("weather", place, callback);
    }
    public final void onCitySearchResult(JSONObject payload) {
        if (!canShowDialog()) return;
        try {
            // More than six results is treated as malformed, and the catch below turns it into a
            // toast.
            JSONArray results = payload.getJSONArray("results"); if (results.length() > 6) throw new JSONException("Invalid count");
            ArrayList<JSONObject> values = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>();
            // One invalid entry throws and rejects the whole list, not just that entry.
            for (int i = 0; i < results.length(); i++) { JSONObject value = validatePlace(results.getJSONObject(i)); values.add(value); labels.add(value.getString("name") + "\n" + value.getString("region")); }
            if (values.isEmpty()) { showCityPrompt("Город не найден. Попробуйте ближайший крупный город"); return; }
            DialogHelper.showList(activity, "Выберите населённый пункт", "Проверьте регион", labels.toArray(new String[0]), -1, new IndicatorDialogListener(this, values, 10));
        } catch (Exception error) { showToast("Не удалось прочитать список городов"); }
    }
    public static JSONObject validatePlace(JSONObject place) throws JSONException {
        // Exactly four keys are required, so a place carrying any extra field is rejected.
        if (place.length() != 4) throw new JSONException("Invalid place");
        String name = getSafeText(place, "name", 80), region = place.getString("region");
        if (region.length() > 160) throw new JSONException("Invalid region");
        for (int i = 0; i < region.length(); i++) if (Character.isISOControl(region.charAt(i))) throw new JSONException("Invalid region");
        double latitude = place.getDouble("latitude"), longitude = place.getDouble("longitude");
        // Example: latitude 95 or a NaN longitude is rejected, while latitude -90 and longitude
        // 180 pass.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) throw new JSONException("Invalid coordinates");
        // The place is rebuilt with only the four fields in a fixed order, so two validated places
        // can be compared by their toString output in parseWeather.
        return new JSONObject().put("name", name).put("region", region).put("latitude", latitude).put("longitude", longitude);
    }
    public static String getSafeText(JSONObject object, String field, int maxLength) throws JSONException {
        // Whitespace-only text and text longer than maxLength are rejected before the character
        // scan.
        String value = object.getString(field); if (value.length() > maxLength || value.trim().isEmpty()) throw new JSONException("Invalid text");
        // Control characters and bidirectional embedding/isolate marks are rejected
        for (int i = 0; i < value.length(); i++) { char current = value.charAt(i); if (Character.isISOControl(current) || current >= 0x202A && current <= 0x202E || current >= 0x2066 && current <= 0x2069) throw new JSONException("Invalid text"); }
        return value;
    }
    public static TextEntry parseWeather(JSONObject payload, JSONObject place, boolean forced) throws JSONException {
        JSONObject storedPlace = validatePlace(payload.getJSONObject("place"));
        // The cache is used only if its stored place serializes exactly like the current city and
        // its source is exactly "MET Norway".
        if (!storedPlace.toString().equals(place.toString()) || !"MET Norway".equals(payload.getString("source"))) throw new JSONException("Wrong city");
        Object temperatureValue = payload.get("temperature");
        if (!(temperatureValue instanceof Number) || temperatureValue instanceof Boolean) throw new JSONException("Invalid temperature");
        double temperature = ((Number) temperatureValue).doubleValue(); long observedAt = payload.getLong("observedAt"), age = System.currentTimeMillis() - observedAt, fetchedAt = payload.getLong("fetchedAt");
        // fetchedAt may lie up to 300,000 ms (five minutes) in the future to allow for clock
        // differences.
        if (fetchedAt <= 0 || fetchedAt > System.currentTimeMillis() + 300_000) throw new JSONException("Invalid fetch time");
        // Temperature must be between -100 and 70, and the observation no more than five minutes
        // ahead or 24 hours old; for example, 25 hours gives an age of 90,000,000 ms, which
        // exceeds 86,400,000 and is rejected.
        if (!Double.isFinite(temperature) || temperature < -100 || temperature > 70 || observedAt <= 0 || age < -300_000 || age > 86_400_000) throw new JSONException("Invalid weather time");
        // Weather codes map to Russian condition names, and any unlisted code yields null and is
        // rejected below.
        String condition = switch (payload.getInt("code")) { case 0 -> "Ясно"; case 1 -> "Преимущественно ясно"; case 2 -> "Переменная облачность"; case 3 -> "Пасмурно"; case 45,48 -> "Туман"; case 51,53,55 -> "Морось"; case 56,57,66,67 -> "Ледяные осадки"; case 61,63,65 -> "Дождь"; case 71,73,75,77 -> "Снег"; case 80,81,82 -> "Ливень"; case 85,86 -> "Снегопад"; case 95,96,99 -> "Гроза"; default -> null; };
        if (condition == null) throw new JSONException("Invalid weather code");
        // 4 marks fresh data, 5 stale data
        int ageState = forced || payload.optBoolean("stale", false) || age > 90 * 60_000L ? 5 : 4, weatherCode = payload.getInt("code"); boolean day = payload.optInt("day", 1) == 1;
        Forecast style;
        try {
            // The forecast must have one to three entries, and any forecast failure falls back to
            // Forecast.EMPTY without rejecting the current weather.
            JSONArray forecastArray = payload.getJSONArray("forecast"); if (forecastArray.length() < 1 || forecastArray.length() > 3) throw new JSONException("Invalid count"); ArrayList<ForecastDay> values = new ArrayList<>();
            // Each day needs exactly four keys and an Integer code, so a code stored as a
            // floating-point number fails the whole forecast.
            for (int i = 0; i < forecastArray.length(); i++) { JSONObject item = forecastArray.getJSONObject(i); Object minimum = item.get("low"), maximum = item.get("high"); Object code = item.get("code"); if (item.length() != 4 || !(minimum instanceof Number) || !(maximum instanceof Number) || !(code instanceof Integer) || !(item.get("date") instanceof String)) throw new JSONException("Invalid forecast"); values.add(new ForecastDay(item.getString("date"), ((Number) minimum).doubleValue(), ((Number) maximum).doubleValue(), (int) code)); }
            style = new Forecast(getSafeText(payload, "timezone", 64), fetchedAt, values);
        } catch (Exception ignored) { style = Forecast.EMPTY; }
        return new TextEntry(place.getString("name"), temperature, condition, observedAt, ageState, weatherCode, day, style);
    }
    /**
     * A missing, malformed or invalid saved city all return null.
     */
    public final JSONObject loadCity() { try { return validatePlace(new JSONObject(prefs.getString("weather-city", ""))); } catch (Exception error) { return null; } }
    // Saved places need a region of the form "XX · Name"
    public static boolean needsRegionFix(JSONObject place) { return place != null && !place.optString("region").matches("[A-Z]{2} · .+"); }
    /**
     * Returns at once while paused, and reloads with forced set whenever a status note is present.
     */
    public final void onResume() {
        // Each loadCity call re-reads and re-validates the preference.
        if (paused) return; loadState(!statusNote.isEmpty()); if (!isWeatherNeeded() || loadCity() == null || needsRegionFix(loadCity())) return;
        long realtimeNow = SystemClock.elapsedRealtime();
        // A valid cache fetched less than 30 minutes ago suppresses the refresh; a negative age,
        // from a fetchedAt in the future, does not.
        try { JSONObject payload = new JSONObject(prefs.getString("weather-data", "")); parseWeather(payload, loadCity(), false); long age = System.currentTimeMillis() - payload.getLong("fetchedAt"); if (age >= 0 && age < 30 * 60_000L) return; } catch (Exception ignored) {}
        // Without a fresh cache, a silent refresh starts only if no fetch has been recorded or the
        // last one began more than five minutes ago.
        if (lastFetchTime == 0 || realtimeNow - lastFetchTime > 5 * 60_000L) refreshWeather(false);
    }
    public final void showToast(String message) { if (canShowDialog()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
}
