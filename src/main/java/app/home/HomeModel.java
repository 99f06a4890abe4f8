/*
 * Holds one of three roles, chosen by the constructor: a widget list, the film marks or a client
 * of the app's server. The fields of the other roles stay null, so a method of another role fails
 * on them with NullPointerException. The widget list is stored as ";"-separated records whose
 * decoder accepts only text that re-encodes to exactly the same string. Film marks are JSON,
 * oldest first, capped at 32768 bytes; setFilmMark returns a trimmed copy and never changes this
 * model. Server calls build a signed request in signedPost, send it through post under one
 * deadline, and storeLicense saves a verified token.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Три роли одного класса: список виджетов профиля (state), отметки фильмов профиля (marks) и
 * клиент собственного сервера приложения (context) с подписанными POST-запросами.
 * Адрес сервера задаёт системное свойство {@link #API_PROPERTY}; без него запросы не выполняются.
 */
public final class HomeModel {
    /** Системное свойство с базовым адресом сервера, например "https://host/api/". */
    public static final String API_PROPERTY = "evrozo.api.base";

    /**
     * Unmodifiable copy, non-null only for the widget constructor; at most 10 entries and each
     * kind at most once.
     */
    public final List<WidgetSpec> state;
    /**
     * Insertion order is age: setFilmMark depends on the first key being the oldest mark.
     */
    public final LinkedHashMap<String, FilmMark> marks;
    /**
     * Used only by storeLicense, to verify and save a license.
     */
    public final Context context;

    /** Список виджетов: не больше 10 и не больше одного каждого вида. Пересечения допустимы. */
    public HomeModel(List<WidgetSpec> widgets) {
        // A null list and a list of 11 or more both fail here, before any element is read.
        if (widgets == null || widgets.size() > 10) throw new IllegalArgumentException("Invalid widgets");
        HashSet<Integer> kinds = new HashSet<>();
        for (WidgetSpec spec : widgets) {
            // A null element and the second widget of a kind both fail here; HashSet.add returns
            // false for the repeat.
            if (spec == null || !kinds.add(spec.kind)) throw new IllegalArgumentException("Duplicate widget");
        }
        // The copy keeps later changes to the caller's list out of this model.
        state = Collections.unmodifiableList(new ArrayList<>(widgets));
        marks = null;
        context = null;
    }

    /** Отметки фильмов по ключу "название|год", от старых к новым. */
    public HomeModel(LinkedHashMap<String, FilmMark> filmMarks) {
        state = null;
        // Copied, so the caller's map and this model never share entries.
        marks = new LinkedHashMap<>(filmMarks);
        context = null;
    }

    /** Клиент сервера приложения. */
    public HomeModel(Context context) {
        state = null;
        marks = null;
        this.context = context;
    }

    // ---- Widgets ----

    public WidgetSpec findWidget(int kind) {
        // The constructor allows one widget per kind, so the first match is the only one; null
        // when the kind is absent.
        for (WidgetSpec spec : state) if (spec.kind == kind) return spec;
        return null;
    }

    /** Копия списка, где виджет того же вида заменён, а если его не было, добавлен в конец. */
    public HomeModel replaceWidget(WidgetSpec replacement) {
        // The replacement keeps the old position: kinds [1,3] with a new kind 3 give [1,3'], with
        // kind 5 give [1,3,5].
        ArrayList<WidgetSpec> result = new ArrayList<>();
        boolean replaced = false;
        for (WidgetSpec spec : state) {
            if (spec.kind == replacement.kind) {
                result.add(replacement);
                replaced = true;
            } else {
                result.add(spec);
            }
        }
        if (!replaced) result.add(replacement);
        // Building a new HomeModel runs the size and duplicate checks again.
        return new HomeModel(result);
    }

    /**
     * One widget per ";"-separated record: kind,column,row,shape,opacity,mode,target,extra, where
     * target is Base64url without padding. An empty list encodes as "".
     */
    public String encodeWidgetSettings() {
        StringBuilder out = new StringBuilder();
        for (WidgetSpec spec : state) {
            if (out.length() > 0) out.append(';');
            OwnWidget w = spec.widget;
            // Field order is mirrored by decodeWidgetSettings, which reads the first four numbers
            // into OwnWidget and the next two as opacity and mode; the Base64url target can never
            // contain ',' or ';'.
            out.append(w.ownWidget).append(',').append(w.column).append(',').append(w.row).append(',')
                    .append(w.kind).append(',').append(spec.opacity).append(',').append(spec.mode).append(',')
                    .append(Base64.encodeToString(spec.target.getBytes(StandardCharsets.UTF_8),
                            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))
                    .append(',').append(spec.extra);
        }
        return out.toString();
    }

    /** Строгий разбор: любая ошибка даёт IllegalArgumentException. */
    public static HomeModel decodeWidgetSettings(String value) {
        ArrayList<WidgetSpec> result = new ArrayList<>();
        // The length cap applies before any splitting.
        if (value == null || value.length() > 7000) throw new IllegalArgumentException("Invalid widgets");
        // Needed: splitting "" would give one empty record, and that would fail the eight-field
        // check.
        if (value.isEmpty()) return new HomeModel(result);
        // Limit -1 keeps trailing empty records, so "…;" fails instead of dropping its last record
        // silently.
        for (String record : value.split(";", -1)) {
            String[] fields = record.split(",", -1);
            // Field 6 must use the Base64url alphabet; field 7 must be empty (the alternative
            // before '|') or date-shaped, though its date is not checked further here.
            if (fields.length != 8 || !fields[6].matches("[A-Za-z0-9_-]*") || !fields[7].matches("|[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                throw new IllegalArgumentException("Invalid widget record");
            }
            int[] numbers = new int[6];
            for (int i = 0; i < 6; i++) {
                // At most five digits, so parseInt cannot overflow: "-99999" passes, "100000" is
                // rejected.
                if (!fields[i].matches("-?[0-9]{1,5}")) throw new IllegalArgumentException("Invalid widget number");
                numbers[i] = Integer.parseInt(fields[i]);
            }
            // Malformed Base64 throws IllegalArgumentException from Base64.decode, which is the
            // error this method promises.
            String target = new String(Base64.decode(fields[6], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                    StandardCharsets.UTF_8);
            result.add(new WidgetSpec(new OwnWidget(numbers[0], numbers[1], numbers[2], numbers[3]), target, fields[7], numbers[4], numbers[5]));
        }
        // The constructor also rejects 11 or more records or a repeated kind. The round trip below
        // rejects non-canonical text, for example "007", which parses to 7 and re-encodes as "7".
        HomeModel model = new HomeModel(result);
        // The text must be the canonical form, so decode then encode is stable.
        if (!model.encodeWidgetSettings().equals(value)) throw new IllegalArgumentException("Invalid widget text");
        return model;
    }

    /** Название события: до 32 символов, без управляющих, bidi-символов и разделителей строк. */
    public static void validateEventName(String name) {
        // Code points are counted, so a surrogate pair counts once toward the 32.
        if (name == null || name.codePointCount(0, name.length()) > 32) {
            throw new IllegalArgumentException("Invalid event name");
        }
        for (int offset = 0; offset < name.length();) {
            int code = name.codePointAt(offset);
            // codePointAt returns an unpaired surrogate as itself, which lands in the d800–dfff
            // range; ISO controls, bidi embeddings and overrides (202a–202e), isolates (2066–2069)
            // and the line and paragraph separators are rejected as well.
            if ((code >= 0xd800 && code <= 0xdfff) || Character.isISOControl(code)
                    || (code >= 0x202a && code <= 0x202e) || (code >= 0x2066 && code <= 0x2069)
                    || code == 0x2028 || code == 0x2029) {
                throw new IllegalArgumentException("Invalid event name");
            }
            offset += Character.charCount(code);
        }
    }

    /** Дата ГГГГ-ММ-ДД с годом от 2000 до 2200. */
    public static LocalDate parseDate(String value) {
        // The pattern pins the exact shape before parsing, so no other form LocalDate.parse might
        // accept gets through.
        if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) throw new IllegalArgumentException("Invalid date");
        LocalDate date;
        try {
            // A shape-valid but impossible day, such as day 30 of month 02, fails here and is
            // rethrown as IllegalArgumentException.
            date = LocalDate.parse(value);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid date", e);
        }
        // Both year bounds are inclusive.
        if (date.getYear() < 2000 || date.getYear() > 2200) throw new IllegalArgumentException("Invalid date");
        return date;
    }

    // ---- Film marks ----

    public static boolean isValidFilmIdentity(String title, String year) {
        // The title must be non-blank after trimming and at most 160 UTF-16 units; the year must
        // be exactly four digits.
        if (title == null || year == null || title.trim().isEmpty() || title.length() > 160 || !year.matches("[0-9]{4}")) {
            return false;
        }
        // Only controls are checked here; bidi characters are not rejected, unlike in isSafeText.
        for (int i = 0; i < title.length(); i++) {
            if (Character.isISOControl(title.charAt(i))) return false;
        }
        return true;
    }

    /** Непустой текст до 300 символов без управляющих и bidi-символов. */
    public static boolean isSafeText(String text) {
        // The limit counts UTF-16 units, not code points as in validateEventName.
        if (text == null || text.isEmpty() || text.length() > 300) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isISOControl(c) || (c >= '\u202a' && c <= '\u202e') || (c >= '\u2066' && c <= '\u2069')) {
                return false;
            }
        }
        return true;
    }

    public static String markKey(String title, String year) {
        // The title is trimmed, so "Film " and "Film" of one year share a key; no validation is
        // done here.
        return title.trim() + "|" + year;
    }

    public Iterable<FilmMark> getFilmMarks() {
        // Read-only view of the live map, not a snapshot.
        return Collections.unmodifiableCollection(marks.values());
    }

    public FilmMark getFilmMark(String title, String year) {
        // An invalid title or year gives null instead of throwing.
        if (!isValidFilmIdentity(title, year)) return null;
        return marks.get(markKey(title, year));
    }

    /** Фильмы без отметок «Уже смотрел» и «Не понравился», в прежнем порядке. */
    public Entry[] filterUnmarked(Entry[] items) {
        ArrayList<Entry> result = new ArrayList<>();
        for (Entry entry : items) {
            FilmMark mark = getFilmMark(entry.title, entry.source);
            // Kept when unmarked, or when not watched and not disliked: rating 1 unwatched stays,
            // rating -1 or watched goes.
            if (mark == null || (!mark.watched && mark.rating >= 0)) result.add(entry);
        }
        return result.toArray(new Entry[0]);
    }

    /** Последние 50 отметок, новые первыми. */
    public List<FilmMark> recentMarks() {
        // Marks are stored oldest first, so reversing puts the newest first; the cap copies the
        // first 50.
        ArrayList<FilmMark> result = new ArrayList<>(marks.values());
        Collections.reverse(result);
        return result.size() > 50 ? new ArrayList<>(result.subList(0, 50)) : result;
    }

    public String describe(String title, String year) {
        FilmMark mark = getFilmMark(title, year);
        if (mark == null) return "Без отметки";
        // Only the sign of rating matters: above 0 liked, below 0 disliked, 0 no rating text.
        String rating = mark.rating > 0 ? "Понравился" : mark.rating < 0 ? "Не понравился" : "";
        if (!mark.watched) return rating;
        return rating.isEmpty() ? "Уже смотрел" : rating + " · уже смотрел";
    }

    public String getMarkLabel(String title, String year) {
        return describe(title, year);
    }

    /**
     * A copy with the mark set; rating 0 without watched removes it. The changed mark becomes the
     * newest, and the oldest marks are dropped while the encoding exceeds 32768 bytes.
     */
    public HomeModel setFilmMark(String title, String year, int rating, boolean watched) {
        // Working on a copy leaves this model unchanged.
        LinkedHashMap<String, FilmMark> copy = new LinkedHashMap<>(marks);
        if (!isValidFilmIdentity(title, year)) throw new IllegalArgumentException("Invalid film mark");
        String key = markKey(title, year);
        // Removing before putting moves an existing key to the end, since LinkedHashMap.put on a
        // present key keeps its old position.
        copy.remove(key);
        // Rating 0 and not watched makes the call a pure removal.
        if (rating != 0 || watched) copy.put(key, new FilmMark(title, year, rating, watched));
        HomeModel result = new HomeModel(copy);
        // Re-encodes after each removal, dropping the oldest key first; the loop ends because an
        // empty list encodes far below the cap.
        while (result.encodeFilmMarks().length > 32768) {
            result.marks.remove(result.marks.keySet().iterator().next());
        }
        return result;
    }

    /** JSON {"v":1,"marks":[[title,year,rating,watched],…]}, oldest first, UTF-8. */
    public byte[] encodeFilmMarks() {
        // Only in-memory values are put, so a JSONException is wrapped as unchecked.
        try {
            JSONArray list = new JSONArray();
            for (FilmMark mark : marks.values()) {
                // mark.source holds the year, matching the [title, year, rating, watched] layout.
                list.put(new JSONArray().put(mark.title).put(mark.source).put(mark.rating).put(mark.watched));
            }
            return new JSONObject().put("v", 1).put("marks", list).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static HomeModel decodeFilmMarks(byte[] data) throws IOException {
        try {
            // The same 32768-byte cap that setFilmMark keeps to, so anything it produces can be
            // read back.
            if (data.length > 32768) throw new IOException("Film marks too large");
            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (root.getInt("v") != 1) throw new IOException("Film marks version");
            JSONArray list = root.getJSONArray("marks");
            LinkedHashMap<String, FilmMark> result = new LinkedHashMap<>();
            for (int i = 0; i < list.length(); i++) {
                JSONArray item = list.getJSONArray(i);
                if (item.length() != 4) throw new IOException("Invalid film mark");
                FilmMark mark = new FilmMark(item.getString(0), item.getString(1), item.getInt(2), item.getBoolean(3));
                // put returns the previous value, so two entries whose titles trim to the same key
                // are rejected.
                if (result.put(markKey(mark.title, mark.source), mark) != null) throw new IOException("Duplicate film mark");
            }
            return new HomeModel(result);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid film marks", e);
        }
    }

    // ---- Server API ----

    /** Базовый адрес сервера из настройки; пустой адрес означает, что сервер не настроен. */
    public static String apiBase() throws IOException {
        // The empty default means no server is set, and every request stops here.
        String base = System.getProperty(API_PROPERTY, "");
        if (base.isEmpty()) throw new IOException("Server address not set");
        // A base without a trailing slash gets one, so the action name is appended as a path
        // segment.
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * Signed POST to &lt;base&gt;&lt;action&gt;. The request carries the body, a fresh random token,
     * the device key id (SHA-256 of the device public key), the public key and the device-key
     * signature of DrawUtils.buildLicenseProof(action, token, keyId). createKey allows creating the
     * device key when there is none yet; otherwise a missing key fails the request.
     */
    public JSONObject signedPost(String action, JSONObject body, boolean createKey) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, JSONException {
        // With createKey false this can come back null, which ends the request.
        byte[] publicKey = ColorUtils.getOrCreateDeviceKey(createKey);
        if (publicKey == null) throw new IOException("No device key");
        String keyId = DrawUtils.sha256Hex(publicKey);
        // 32 random bytes give a 43-character Base64url token without padding.
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        String token = base64Url(nonce);
        // An AndroidKeyStore instance has to be loaded with null before keys can be read.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign((PrivateKey) keyStore.getKey("evrozo-license-device-v1", null));
        // The signed bytes come from the action, the fresh token and the key id, so each request
        // carries its own signature.
        signer.update(DrawUtils.buildLicenseProof(action, token, keyId));
        JSONObject request = new JSONObject()
                .put("action", action)
                .put("body", body)
                .put("token", token)
                .put("key_id", keyId)
                .put("public_key", base64Url(publicKey))
                .put("signature", base64Url(signer.sign()));
        // The action is sent both in the URL path and in the request JSON.
        return post(apiBase() + action, request);
    }

    /** Статус оплаты по хешу ссылки; выданная сервером лицензия сохраняется. */
    public JSONObject fetchStatus(String linkHash) throws Exception {
        // The result of storeLicense is ignored here, so a reply without a token is still
        // returned.
        JSONObject reply = signedPost("refresh", new JSONObject().put("link", linkHash), false);
        storeLicense(reply);
        return reply;
    }

    /** Запрашивает у сервера свежую лицензию этого устройства и сохраняет её после проверки. */
    public void refreshLicense(JSONObject extra) throws Exception {
        JSONObject reply = signedPost("refresh", extra == null ? new JSONObject() : extra, false);
        if (!storeLicense(reply)) throw new IOException("No license in reply");
    }

    /**
     * Saves reply.token into prefs license-v1 once HomeUtils.verifyLicenseToken accepts it.
     * Returns false when the reply has no token.
     */
    public boolean storeLicense(JSONObject reply) throws Exception {
        // An absent token becomes "", which means no license in this reply.
        String token = reply.optString("token", "");
        if (token.isEmpty()) return false;
        // Checked against the current Unix time in seconds; an exception from the check stops the
        // method before anything is saved.
        JSONObject license = HomeUtils.verifyLicenseToken(context, token, System.currentTimeMillis() / 1000L);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("license-v1", Context.MODE_PRIVATE);
        // commit writes the token and its issue time together, and a false result becomes an
        // IOException.
        if (!prefs.edit().putString("token", token).putLong("last-issued", license.getLong("issued")).commit()) {
            throw new IOException("License not saved");
        }
        return true;
    }

    /** Тарифы с сервера: {"id":64 hex,"enabled":bool,"tariffs":[{"plan","price","months","devices"}…]}. */
    public static TariffCatalog getPriceCatalog() throws Exception {
        // Unsigned request with an empty JSON body, unlike the license calls.
        JSONObject reply = post(apiBase() + "tariffs", new JSONObject());
        JSONArray items = reply.getJSONArray("tariffs");
        ArrayList<Tariff> tariffs = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // A missing or mistyped field in any tariff makes the whole catalogue fail with
            // JSONException.
            tariffs.add(new Tariff(item.getString("plan"), item.getLong("price"), item.getInt("months"), item.getInt("devices")));
        }
        return new TariffCatalog(reply.getString("id"), reply.getBoolean("enabled"), tariffs);
    }

    /**
     * POSTs JSON within one 25 s RequestDeadline. Redirects are not followed; only HTTP 200 with
     * a JSON object body of at most 262144 bytes is accepted.
     */
    public static JSONObject post(String address, JSONObject request) throws IOException, JSONException {
        // Encoded up front, because setFixedLengthStreamingMode needs the exact byte count.
        byte[] payload = request.toString().getBytes(StandardCharsets.UTF_8);
        try (RequestDeadline deadline = new RequestDeadline()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                // With redirects off, a 3xx reply reaches the status check and fails as a non-200
                // code.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setFixedLengthStreamingMode(payload.length);
                // Both timeouts take whatever is left of the one shared deadline rather than a
                // fixed span each.
                connection.setConnectTimeout(deadline.remainingTimeout());
                connection.setReadTimeout(deadline.remainingTimeout());
                // Closing the stream finishes sending the body before the response code is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
                if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1;) {
                        // Checked before writing, so the buffered body never passes 262144 bytes.
                        if (body.size() + n > 262144) throw new IOException("Reply too large");
                        body.write(buffer, 0, n);
                        // Called after each chunk for the deadline's own check; the returned value
                        // is not used.
                        deadline.remainingTimeout();
                    }
                }
                // A reply that is valid JSON but not an object fails here with JSONException.
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                // Runs on success and on every failure path.
                connection.disconnect();
            }
        }
    }

    public static String base64Url(byte[] data) {
        // The same URL-safe, unpadded, single-line flags used for widget targets.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
