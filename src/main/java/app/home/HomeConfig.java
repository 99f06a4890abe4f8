/*
 * Holds a set of home-screen settings profiles plus time schedules, and converts them to and from
 * a checksummed binary backup. load reads a fixed header, a length-prefixed body and a SHA-256 of
 * that body, rebuilds the profiles and schedules, then calls validate; export calls validate and
 * writes the same layout back. validate checks ids, names and schedule clashes, and replaces each
 * profile's params with the output of sanitizeSettings, which merges them over the static defaults
 * map and checks or normalizes each value by key. Both directions pass through validate, so every
 * loaded or exported profile carries the full set of default keys.
 */
package app.home;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public final class HomeConfig {
    /**
     * Matches exactly 32 lowercase hex digits, the shape randomId produces; used for both profile
     * and schedule ids.
     */
    public static final Pattern idPattern = Pattern.compile("[a-f0-9]{32}");
    /**
     * Requires a letter first, then at least one dot-separated segment, so "com.example" matches
     * and a bare "app" does not.
     */
    public static final Pattern packagePattern = Pattern.compile("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+");

    /**
     * Holds every known settings key with its default, in insertion order; sanitizeSettings
     * rejects any other key and starts each result from a copy of this map, and its size caps the
     * number of values a loaded profile may hold.
     */
    public static final Map<String, String> defaults;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("wallpaper", "0");
        map.put("clockFont", "0");
        map.put("clockWeight", "0");
        map.put("clockSize", "2");
        map.put("clockColor", "0");
        map.put("clockPosition", "1");
        map.put("clockLayout", "0");
        map.put("clockDepth", "2");
        map.put("homeStyle", "1");
        map.put("dockSize", "1");
        map.put("night", "false");
        map.put("showAllApps", "true");
        map.put("showDockInputs", "false");
        map.put("showDockSettings", "false");
        map.put("dock", "");
        map.put("cinemaEnabled", "true");
        map.put("cinemaPlacement", "0");
        map.put("cinemaGenres", "comedy,thriller,sciencefiction,drama,adventure");
        map.put("cinemaApp", "");
        map.put("widgets", "");
        map.put("clockVisible", "true");
        map.put("clockOffsetX", "0");
        map.put("clockOffsetY", "0");
        map.put("weatherPlacement", "0");
        map.put("hiddenApps", "");
        map.put("extraWidgetHome", "false");
        map.put("extraTvEnabled", "false");
        map.put("extraTvPackage", "");
        map.put("extraBenchmark", "false");
        map.put("extraAutoStart", "false");
        map.put("extraAutoLast", "false");
        map.put("extraAutoPackage", "");
        map.put("extraMusic", "false");
        map.put("extraWallRotation", "false");
        map.put("extraWallUrls", "");
        map.put("extraWallHours", "6");
        map.put("extraAppClose", "false");
        map.put("extraClosePackages", "");
        map.put("extraPip", "false");
        map.put("extraVpnDirect", "false");
        map.put("extraVpnTunnel", "");
        map.put("extraStatusLayout", "false");
        map.put("extraControlLayout", "false");
        map.put("statusWifiPosition", "0");
        map.put("statusVpnPosition", "0");
        map.put("controlOrder", "");
        defaults = Collections.unmodifiableMap(map);
    }

    /**
     * Must hold 1 to 8 entries with unique ids and case-insensitively unique names once validate
     * has run.
     */
    public final ArrayList<ParamSet> profiles = new ArrayList<>();
    /**
     * At most 16 entries; each refers to a profile by id through its title field.
     */
    public final ArrayList<ScheduleEntry> schedules = new ArrayList<>();
    /**
     * Id, not display name, of a profile that validate requires to be present in profiles.
     */
    public String activeProfile;

    /**
     * Bounds are inclusive; an out-of-range count aborts before any loop can iterate by it.
     */
    public static int readBoundedInt(DataInputStream in, int min, int max) throws IOException {
        int value = in.readInt();
        if (value < min || value > max) throw new IllegalArgumentException("Недопустимое число записей");
        return value;
    }

    public static HomeConfig load(InputStream source) throws IOException {
        DataInputStream in = new DataInputStream(source);
        // The header is a fixed magic int followed by format version 1; anything else is refused
        // before the body is read.
        if (in.readInt() != 0x47485042 || in.readInt() != 1) throw new IllegalArgumentException("Это не поддерживаемая копия tvOS HOME");
        int size = in.readInt();
        // Caps the body allocation at 262100 bytes, the same limit export enforces, so a bad
        // length field cannot force a huge array.
        if (size < 0 || size > 262100) throw new IllegalArgumentException("Копия слишком большая");
        byte[] body = new byte[size]; in.readFully(body);
        byte[] expected = new byte[32]; in.readFully(expected);
        // After the body and its 32-byte digest the stream must be at its end; trailing bytes
        // count as damage.
        if (in.read() != -1) throw new IllegalArgumentException("Копия повреждена");
        byte[] actual;
        try { actual = MessageDigest.getInstance("SHA-256").digest(body); }
        catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
        // The body is parsed only after its SHA-256 matches the stored digest.
        if (!MessageDigest.isEqual(expected, actual)) throw new IllegalArgumentException("Копия повреждена");
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(body));
        HomeConfig result = new HomeConfig();
        // Body layout: active profile id, then profiles, then schedules, each string in DataOutput
        // modified UTF-8.
        result.activeProfile = data.readUTF();
        int profileCount = readBoundedInt(data, 1, 8);
        for (int index = 0; index < profileCount; index++) {
            String name = data.readUTF();
            String profileName = data.readUTF();
            // A profile may store fewer values than there are default keys; sanitizeSettings later
            // fills the rest from defaults.
            int values = readBoundedInt(data, 0, defaults.size());
            LinkedHashMap<String, String> validatedValues = new LinkedHashMap<>();
            for (int j = 0; j < values; j++) {
                String key = data.readUTF();
                String value = data.readUTF();
                // put returns the previous value, so a second occurrence of the same key is caught
                // here instead of silently overwriting the first.
                if (validatedValues.put(key, value) != null) throw new IllegalArgumentException("Повторяющееся поле");
            }
            result.profiles.add(new ParamSet(name, profileName, validatedValues));
        }
        int scheduleCount = readBoundedInt(data, 0, 16);
        for (int index = 0; index < scheduleCount; index++) {
            String name = data.readUTF();
            String scheduledProfileName = data.readUTF();
            int daysMask = data.readInt();
            int minuteOfDay = data.readInt();
            int enabled = data.readUnsignedByte();
            // Only 0 and 1 are accepted as the enabled flag, matching what export writes.
            if (enabled > 1) throw new IllegalArgumentException("Неверное состояние расписания");
            result.schedules.add(new ScheduleEntry(name, scheduledProfileName, daysMask, minuteOfDay, enabled == 1));
        }
        // The body must be consumed exactly; unread bytes mean the counts and contents disagree.
        if (data.read() != -1) throw new IllegalArgumentException("Лишние данные в копии");
        // Parsing above checks counts only; id, name, value and schedule rules are all enforced by
        // validate, which also normalizes params.
        result.validate();
        return result;
    }

    /**
     * A UUID string without hyphens is 32 lowercase hex digits, so the result passes validateId.
     */
    public static String randomId() { return UUID.randomUUID().toString().replace("-", ""); }

    public static void validateId(String id) {
        if (id == null || !idPattern.matcher(id).matches()) throw new IllegalArgumentException("Неверная метка профиля");
    }

    public static void validateName(String name) {
        // Rejects null, leading or trailing whitespace, empty names, and more than 24 code points,
        // so a supplementary character counts once, not twice.
        if (name == null || !name.equals(name.trim()) || name.isEmpty()
                || name.codePointCount(0, name.length()) > 24) {
            throw new IllegalArgumentException("Название: от 1 до 24 символов");
        }
        for (int offset = 0; offset < name.length();) {
            int code = name.codePointAt(offset);
            // Refuses lone surrogates (codePointAt returns an unpaired one as-is), control
            // characters, bidirectional embedding and isolate marks, and the line and paragraph
            // separators; stepping by code point checks a valid surrogate pair as one character.
            if ((code >= 0xd800 && code <= 0xdfff) || Character.isISOControl(code)
                    || (code >= 0x202a && code <= 0x202e) || (code >= 0x2066 && code <= 0x2069)
                    || code == 0x2028 || code == 0x2029) {
                throw new IllegalArgumentException("Недопустимые символы в названии");
            }
            offset += Character.charCount(code);
        }
    }

    /**
     * Returns a new map holding every default key, with each supplied value checked against its
     * key's rule and some rewritten to a canonical form; any bad key or value aborts the whole
     * call with IllegalArgumentException.
     */
    public static LinkedHashMap<String, String> sanitizeSettings(LinkedHashMap<String, String> source) {
        if (source == null || source.size() > defaults.size()) throw new IllegalArgumentException("Недопустимые настройки");
        // Starting from defaults means omitted keys keep their default values, and the map's order
        // follows defaults because put on an existing key keeps its position.
        LinkedHashMap<String, String> result = new LinkedHashMap<>(defaults);
        for (Map.Entry<String, String> entry : source.entrySet()) {
            String key = entry.getKey(), value = entry.getValue();
            // An unknown key, a null value or one over 7000 chars is refused before any per-key
            // parsing.
            if (!defaults.containsKey(key) || value == null || value.length() > 7000) {
                throw new IllegalArgumentException("Недопустимое поле настроек");
            }
            // Flag keys accept only the exact lowercase strings, so "TRUE" or "1" fail.
            if (key.equals("night") || key.equals("showAllApps") || key.equals("showDockInputs")
                    || key.equals("showDockSettings") || key.equals("cinemaEnabled")
                    || key.equals("clockVisible") || key.equals("extraWidgetHome")
                    || key.equals("extraTvEnabled") || key.equals("extraBenchmark")
                    || key.equals("extraAutoStart") || key.equals("extraAutoLast")
                    || key.equals("extraMusic") || key.equals("extraWallRotation")
                    || key.equals("extraAppClose")
                    || key.equals("extraPip") || key.equals("extraVpnDirect")
                    || key.equals("extraStatusLayout") || key.equals("extraControlLayout")) {
                if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException("Неверное логическое значение");
            } else if (key.equals("extraClosePackages")) {
                // Parsed only for checking; the original string is stored once the call returns.
                DrawUtils.parseAppList(value);
            } else if (key.equals("extraVpnTunnel")) {
                // Empty means no tunnel name; otherwise 1 to 15 characters from letters, digits
                // and _=+.-.
                if (!value.isEmpty() && !value.matches("[a-zA-Z0-9_=+.-]{1,15}")) {
                    throw new IllegalArgumentException("Неверное имя туннеля WireGuard");
                }
            } else if (key.equals("extraWallUrls")) {
                // Likewise parsed for checking only, with the value kept as given.
                ImageUrlValidator.parseImageUrls(value);
            } else if (key.equals("extraWallHours")) {
                int hours;
                try { hours = Integer.parseInt(value); }
                catch (NumberFormatException error) { throw new IllegalArgumentException("Неверный интервал обоев"); }
                // Only 1, 3, 6, 12 or 24 hours are accepted.
                if (hours != 1 && hours != 3 && hours != 6 && hours != 12 && hours != 24) {
                    throw new IllegalArgumentException("Неверный интервал обоев");
                }
            } else if (key.equals("hiddenApps")) {
                // The list is rewritten to the comma-joined form returned by the parser, and that
                // rewritten string is parsed again before it is stored.
                value = String.join(",", ColorUtils.parseHiddenApplications(value));
                ColorUtils.parseHiddenApplications(value);
            } else if (key.equals("clockOffsetX") || key.equals("clockOffsetY")) {
                int offset;
                try { offset = Integer.parseInt(value); }
                catch (NumberFormatException error) { throw new IllegalArgumentException("Неверное смещение часов"); }
                int maximum = key.equals("clockOffsetX") ? 1776 : 676;
                // Offsets move in steps of 24 within ±1776 horizontally or ±676 vertically; for
                // example 48 passes, 50 fails the step check and 1800 fails the range.
                if (offset % 24 != 0 || offset < -maximum || offset > maximum) {
                    throw new IllegalArgumentException("Неверное смещение часов");
                }
                // Re-rendering canonicalizes the text, so "+48" or "048" is stored as "48".
                value = Integer.toString(offset);
            } else if (key.equals("controlOrder")) {
                // An empty order stays empty; anything else is parsed and re-encoded, so a
                // non-empty stored order is the output of encodeButtonOrder.
                value = value.isEmpty() ? "" : HomeUtils.encodeButtonOrder(HomeUtils.parseButtonOrder(value));
            } else if (key.equals("widgets")) {
                // Strict parse followed by a stable re-encoding.
                value = HomeModel.decodeWidgetSettings(value).encodeWidgetSettings();
            } else if (key.equals("cinemaApp") || key.equals("extraTvPackage") || key.equals("extraAutoPackage")) {
                // Empty means none chosen; otherwise a package-style name of at most 200 chars.
                if (!value.isEmpty() && (value.length() > 200 || !packagePattern.matcher(value).matches())) {
                    throw new IllegalArgumentException("Неверное приложение кинотеатра");
                }
            } else if (key.equals("cinemaGenres")) {
                HashSet<String> allowed = new HashSet<>(Arrays.asList(
                        "action", "adventure", "animation", "comedy", "crime", "documentary", "drama", "family",
                        "fantasy", "history", "horror", "music", "mystery", "romance", "sciencefiction",
                        "thriller", "war", "western"));
                // split with limit -1 keeps empty tokens, so "drama," yields an empty genre that
                // fails the allow-list check instead of being dropped.
                String[] selected = value.isEmpty() ? new String[0] : value.split(",", -1);
                // An empty value is refused, so at least one genre stays selected; more entries
                // than allowed genres would have to contain a repeat.
                if (selected.length == 0 || selected.length > allowed.size()) {
                    throw new IllegalArgumentException("Выберите хотя бы один жанр");
                }
                HashSet<String> unique = new HashSet<>();
                for (String genre : selected) {
                    // HashSet.add returns false on a repeat, catching duplicate genres in the same
                    // pass as the allow-list check.
                    if (!allowed.contains(genre) || !unique.add(genre)) {
                        throw new IllegalArgumentException("Неверный жанр");
                    }
                }
            } else if (key.equals("dock")) {
                // Unlike genres, an empty dock is allowed; up to 32 distinct package names, with
                // one specific package name excluded.
                String[] selected = value.isEmpty() ? new String[0] : value.split(",", -1);
                if (selected.length > 32) throw new IllegalArgumentException("Слишком много приложений");
                HashSet<String> unique = new HashSet<>();
                for (String item : selected) {
                    if (item.length() > 200 || !packagePattern.matcher(item).matches()
                            || !unique.add(item) || item.equals("ru.evrozo.home")) {
                        throw new IllegalArgumentException("Неверный список приложений");
                    }
                }
            } else {
                // Remaining keys are small indexes from 0 to a per-key maximum; keys without their
                // own bound, such as homeStyle or dockSize, allow 0 to 2.
                int selected;
                try { selected = Integer.parseInt(value); }
                catch (NumberFormatException error) { throw new IllegalArgumentException("Неверное значение настройки"); }
                int maximum;
                if (key.equals("wallpaper")) maximum = 8;
                else if (key.equals("weatherPlacement") || key.equals("clockPosition")) maximum = 3;
                else if (key.equals("clockColor")) maximum = 8;
                else if (key.equals("clockSize")) maximum = 6;
                else if (key.equals("clockFont")) maximum = 5;
                else if (key.equals("statusWifiPosition") || key.equals("statusVpnPosition")) maximum = 5;
                else if (key.equals("cinemaPlacement")) maximum = 1;
                else maximum = 2;
                if (selected < 0 || selected > maximum) throw new IllegalArgumentException("Настройка вне допустимых границ");
                // Stores the canonical form, so "+3" or "03" for wallpaper becomes "3".
                value = Integer.toString(selected);
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * Output is a header of magic, version 1 and body length, then the body, then the body's
     * SHA-256, which is the layout load expects.
     */
    public final byte[] export() {
        try {
            // validate runs first, which both rejects a bad state and replaces each profile's
            // params with the sanitized full map, so the written value counts stay within what
            // load accepts.
            validate();
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(payload);
            out.writeUTF(activeProfile);
            out.writeInt(profiles.size());
            for (ParamSet item : profiles) {
                out.writeUTF(item.name); out.writeUTF(item.value); out.writeInt(item.params.size());
                for (Map.Entry<String, String> entry : item.params.entrySet()) { out.writeUTF(entry.getKey()); out.writeUTF(entry.getValue()); }
            }
            out.writeInt(schedules.size());
            for (ScheduleEntry item : schedules) {
                out.writeUTF(item.name); out.writeUTF(item.title); out.writeInt(item.daysMask);
                out.writeInt(item.minuteOfDay); out.writeByte(item.enabled ? 1 : 0);
            }
            out.flush();
            byte[] body = payload.toByteArray();
            // The same 262100-byte cap as load, so load never refuses an exported backup for its
            // length.
            if (body.length > 262100) throw new IllegalArgumentException("Копия слишком большая");
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            DataOutputStream file = new DataOutputStream(result);
            file.writeInt(0x47485042); file.writeInt(1); file.writeInt(body.length); file.write(body);
            byte[] checksum;
            try { checksum = MessageDigest.getInstance("SHA-256").digest(body); }
            catch (NoSuchAlgorithmException error) { throw new AssertionError(error); }
            file.write(checksum); file.flush();
            return result.toByteArray();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Linear search by id; a missing id throws rather than returning null, which validate relies
     * on to check references.
     */
    public final ParamSet findProfile(String profileId) {
        for (ParamSet item : profiles) if (item.name.equals(profileId)) return item;
        throw new IllegalArgumentException("Профиль не найден");
    }

    /**
     * Also mutates state: each profile's params is replaced by its sanitized copy, so callers see
     * defaults filled in afterwards.
     */
    public final void validate() {
        if (profiles.isEmpty() || profiles.size() > 8 || schedules.size() > 16) {
            throw new IllegalArgumentException("Неверное число профилей или расписаний");
        }
        HashSet<String> ids = new HashSet<>(), names = new HashSet<>();
        for (ParamSet item : profiles) {
            validateId(item.name); validateName(item.value);
            // Ids must be unique, and names unique after lowercasing with Locale.ROOT.
            if (!ids.add(item.name) || !names.add(item.value.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("Повторяющиеся профили");
            item.params = sanitizeSettings(item.params);
        }
        // The active profile id must name an existing profile; findProfile throws otherwise.
        findProfile(activeProfile);
        // A second pass compares every pair of names with equalsIgnoreCase.
        for (int i = 0; i < profiles.size(); i++) for (int j = 0; j < i; j++) {
            if (profiles.get(i).value.equalsIgnoreCase(profiles.get(j).value)) {
                throw new IllegalArgumentException("Повторяющиеся имена профилей");
            }
        }
        HashSet<String> scheduleIds = new HashSet<>();
        for (ScheduleEntry item : schedules) {
            // Each schedule needs a well-formed id and must point at an existing profile id.
            validateId(item.name); findProfile(item.title);
            // daysMask 1 to 127 is a non-empty subset of the seven low bits; minuteOfDay 0 to 1439
            // covers one day, e.g. 1439 is 23:59.
            if (!scheduleIds.add(item.name) || item.daysMask < 1 || item.daysMask > 127
                    || item.minuteOfDay < 0 || item.minuteOfDay >= 1440) {
                throw new IllegalArgumentException("Неверное расписание");
            }
        }
        for (int i = 0; i < schedules.size(); i++) for (int j = 0; j < i; j++) {
            ScheduleEntry first = schedules.get(i), second = schedules.get(j);
            // Two enabled schedules clash when they share a minute and any day bit: masks 3 and 6
            // share bit 2, so they conflict at the same minute, while disabled entries never
            // clash.
            if (first.enabled && second.enabled && first.minuteOfDay == second.minuteOfDay
                    && (first.daysMask & second.daysMask) != 0) {
                throw new IllegalArgumentException("Совпадающие расписания");
            }
        }
    }

    /**
     * Checks a proposed name for the profile with id currentId; that profile's own name is skipped
     * so it can be renamed to a case variant of itself, and an unknown currentId checks against
     * all profiles.
     */
    public final void checkProfileName(String requested, String currentId) {
        validateName(requested);
        for (ParamSet item : profiles) {
            if (!item.name.equals(currentId) && item.value.equalsIgnoreCase(requested)) {
                throw new IllegalArgumentException("Такое имя профиля уже есть");
            }
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
