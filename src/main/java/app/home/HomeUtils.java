/*
 * Static helpers for a TV home screen, in five groups. Drawing routines paint the movie picker,
 * widget cards, top bar and toasts on a PaintSurface, and all of them share one set of
 * text-measuring and text-shortening helpers. License checks run from hasValidLicense through a
 * cache in the static fields to verifyLicenseToken, which needs base64UrlDecode and loadIssuerKey.
 * parseButtonOrder checks a button order against buttonIds, and encodeButtonOrder reuses it.
 * switchToHome hands the system home role to this app through a request object, saving the old
 * home first so it can roll back.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.evrozo.home.ModalBackdrop;

/**
 * Holds only static members and is abstract, so it is never instantiated and is used purely as a
 * namespace.
 */
public abstract class HomeUtils {
/**
 * Labels for picker buttons 0..4; drawMoviePicker reads exactly five entries, so this array must
 * keep at least five.
 */
public static final String[] genreNames = {"Лёгкое и смешное", "Триллер", "Фантастика", "Душевное кино", "Приключения"};
    /**
     * The fifteen accepted button ids; parseButtonOrder only accepts permutations of these and
     * returns a clone of this array for empty input, so ids 13..16 and 18 are rejected.
     */
    public static final int[] buttonIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 17, 19};
    public static final int[] shortOrder = {1, 2, 3, 4, 5, 6, 8, 0};
    /**
     * Same sequence as shortOrder with 9 appended.
     */
    public static final int[] fullOrder = {1, 2, 3, 4, 5, 6, 8, 0, 9};
    /**
     * Indexed by a card's kind in drawCard for non-small cards; shortTitles, iconIndices and
     * accentColors are indexed the same way, so all must keep ten entries for kinds 0..9.
     */
    public static final String[] menuTitles = {"Погода", "Календарь", "Состояние ТВ", "Входы и ТВ", "Профили семьи", "Недавние приложения", "Таймер сна", "Фильм на вечер", "Обратный отсчёт", "Музыка"};
    public static final String[] shortTitles = {"Погода", "Дата", "ТВ", "Входы", "Профиль", "Недавние", "Таймер", "Кино", "Отсчёт", "Музыка"};
    /** Номера встроенных иконок плиток; плитка 7 рисуется отдельно. */
    public static final int[] iconIndices = {4, 16, 2, 8, 15, 10, 5, -1, 16, 14};
    /**
     * Packed ARGB ints, picked by card kind in drawCard for the icon colour when a card is marked
     * duplicate or enabled.
     */
    public static final int[] accentColors = {-10348, -17750, -6039041, -6496268, -2375681, -5191169, -6497537, -16229, -6299446, -3751425};
    public static final String[] cardSizes = {"Малый квадрат", "Большой квадрат", "Широкая карточка"};
    /**
     * Monday-first letters, matching drawCard's calendar offset, which takes
     * getDayOfWeek().getValue() - 1 so Monday lands in column 0.
     */
    public static final String[] weekdayLetters = {"П", "В", "С", "Ч", "П", "С", "В"};
    /**
     * Epoch-second cache state written by hasValidLicense; leaseUntil is the lease end from the
     * last verified token and lastCheckTime is when it was verified.
     */
    public static long leaseUntil, lastCheckTime;
    /**
     * True only after a successful verification; every failure path in hasValidLicense resets it
     * to false.
     */
    public static boolean cacheValid;
    /**
     * Token string that the cached result belongs to; a different stored token forces a fresh
     * verification.
     */
    public static String cachedToken;

    /**
     * Рисует экран выбора жанра фильма и список вечерних вариантов.
     * Координаты и размеры подобраны под экран телевизора 1920×1080.
     */
    public static void drawMoviePicker(PaintSurface canvas, SelectionState selection) {
        // Layers paint back to front: wallpaper, a full-screen tint, then the panel outline and
        // its fill, so the order of these calls decides what covers what.
        ModalBackdrop.wallpaper(canvas);
        canvas.drawBitmap(0.0F, 0.0F, 1920.0F, 1080.0F, 0.0F, -1777330399, 0, 0.0F);
        canvas.drawRoundRect(96.0F, 70.0F, 1728.0F, 928.0F, 40.0F);
        canvas.drawBitmap(96.0F, 70.0F, 1728.0F, 928.0F, 40.0F, -568581074, 1543503871, 1.0F);
        canvas.drawText("Кино на вечер", 146.0F, 161.0F, 58.0F, -657414);
        // Draws genre buttons 0..4; drawMenuItem takes their rectangles from getTileBounds and
        // highlights the one matching selection.lastIndex.
        int topIndex = 0;
        while (topIndex < 5) {
            drawMenuItem(canvas, selection, topIndex, genreNames[topIndex]);
            topIndex++;
        }
        // Item i becomes button i + 5, which places it in getTileBounds' list branch: index 5
        // lands at y 328, index 6 at y 424, with a 96 px pitch.
        for (int itemIndex = 0; itemIndex < selection.items.length; itemIndex++) {
            Entry entry = selection.items[itemIndex];
            int buttonIndex = itemIndex + 5;
            float[] bounds = getTileBounds(buttonIndex);
            boolean active = selection.lastIndex == buttonIndex;
            // Three fills: the focused row, the row equal to selection.count (the entry previewed
            // on the right), and every other row.
            canvas.drawBitmap(bounds[0], bounds[1], bounds[2], bounds[3], 19.0F, active ? -657414 : itemIndex == selection.count ? -13285289 : -13616829, 0, 0.0F);
            int titleSize = 30;
            String title = entry.title;
            // Shrinks the title font one step at a time from 30 down to at least 22 while it is
            // wider than 594 px; whatever is still too wide at 22 is then ellipsized.
            while (titleSize > 22 && canvas.measureText(title, titleSize, 1) > 594.0F) {
                titleSize--;
            }
            drawTextVCentered(canvas, ellipsizeText(594.0F, titleSize, canvas, title), bounds[0] + 24.0F, bounds[1] + 42.0F, titleSize, active ? -15458259 : -657414);
            // Source text starts at x + 647, just past the 594 px title column and the 24 px left
            // padding.
            drawTextVCentered(canvas, entry.source, bounds[0] + 647.0F, bounds[1] + 42.0F, 24, active ? -15458259 : -3945001);
        }
        // Vertical divider at x 943 separating the list from the detail column that starts at x
        // 1000.
        canvas.drawArc(943.0F, 328.0F, 943.0F, 794.0F, 956301311, 1.0F);
        if (selection.items.length > 0) {
            // selection.count is used directly as an index into items, so it must be within range
            // whenever the list is non-empty.
            Entry entry = selection.items[selection.count];
            canvas.drawText(entry.source, 1000.0F, 394.0F, 27.0F, -3945001);
            // drawWrappedText returns the y after its last drawn line, so the description starts
            // 20 px below the title however many lines (up to two) the title took.
            float y = drawWrappedText(canvas, entry.title, 474.0F, 50, 62, 2, -657414);
            drawWrappedText(canvas, entry.description, y + 20.0F, 32, 46, 5, -3945001);
            // names is read in parallel with items by index; a shorter names array gives a fixed
            // fallback label instead of an exception.
            String status = selection.count < selection.names.length ? selection.names[selection.count] : "Без отметки";
            drawTextVCentered(canvas, ellipsizeText(714.0F, 22, canvas, status), 1000.0F, 832.0F, 22, -3945001);
        } else {
            drawWrappedText(canvas, "Для этого настроения нет подходящих фильмов. Попробуйте другие жанры или проверьте отметки «Уже смотрел».", 460.0F, 32, 46, 5, -3945001);
        }
        // Shuffle and settings buttons always appear; the rating button (index 12) only when there
        // is an entry to rate.
        drawMenuItem(canvas, selection, 10, "Перемешать");
        drawMenuItem(canvas, selection, 11, "Настройки");
        if (selection.items.length > 0) drawMenuItem(canvas, selection, 12, "Оценить фильм");
        // filter must be non-null; a non-empty value is shown as one ellipsized line at the bottom
        // of the detail column.
        if (!selection.filter.isEmpty()) drawTextVCentered(canvas, ellipsizeText(714.0F, 23, canvas, selection.filter), 1000.0F, 966.0F, 23, -3945001);
    }

    /** Форматирует размер в мегабайтах. */
    public static String formatMegabytes(long byteCount) {
        // Uses decimal megabytes and Locale.ROOT, so 1_500_000 bytes gives "1.5 МБ" with a dot
        // separator on every device locale.
        return String.format(Locale.ROOT, "%.1f МБ", byteCount / 1_000_000.0);
    }

    /** Повторяет геометрию мозаичного расположения настраиваемых плиток. */
    public static float[] computeTileRect(boolean portrait, int slot, int revision) {
        // Both inputs are clamped to 0..5, so out-of-range values snap to the nearest slot instead
        // of failing.
        int safeSlot = Math.max(0, Math.min(5, slot));
        int safeRevision = Math.max(0, Math.min(5, revision));
        float size = portrait ? 88.0F : 132.0F;
        // A slot counts as mirrored when it equals the clamped revision; mirrored slots in columns
        // 1 and 2 use fixed x values instead of centring or right-aligning.
        boolean mirrored = safeSlot == safeRevision;
        int column = safeSlot % 3;
        float x;
        // Example: landscape, slot 1, revision 0 gives size 132, column 1, not mirrored, so x =
        // 960 - 66 = 894 and y = 72.
        if (column == 0) x = 96.0F;
        else if (column == 1) x = mirrored ? 828.0F : 960.0F - size / 2f;
        else x = mirrored ? 1536.0F : 1800.0F - size;
        // In portrait only, a mirrored slot is shifted a further 144 px to the right.
        if (portrait && mirrored) x += 144.0F;
        // Slots 3..5 form a bottom row at y 720; in the top row, column 2 sits lower (192) than
        // columns 0 and 1 (72).
        float y = safeSlot >= 3 ? 720.0F : column == 2 ? 192.0F : 72.0F;
        // Returns {x, y, width, height}; the height is fixed at 76 whatever the width.
        return new float[] {x, y, size, 76.0F};
    }

    /** Рисует строку, сокращая её до заданной ширины. */
    public static void drawFittedText(PaintSurface canvas, String text, float right, float y, float size, int fontMode, int color, float maxWidth) {
        // A null text is treated as empty, and nothing is drawn for empty text or when less than
        // 12 px is available.
        String value = text == null ? "" : text;
        if (value.isEmpty() || maxWidth < 12) {
            return;
        }
        String fitted = truncateToWidth(canvas, value, size, fontMode, maxWidth);
        float[] bounds = canvas.measureGlyphs(fitted, size, fontMode);
        // Subtracting the left glyph bound puts the first glyph's ink edge exactly at the given x
        // coordinate, not at its advance origin.
        canvas.drawTextShadowed(fitted, right - bounds[0], y, size, color, fontMode);
    }

    /** Рисует круглую кнопку верхней полосы с иконкой и рамкой фокуса. */
    public static void drawIconTile(PaintSurface canvas, float left, boolean editIcon, boolean active) {
        // A 76 px square with radius 38 is a circle; the 32 px icon at +22 leaves 22 px on each
        // side, centring it.
        canvas.drawRoundRect(left, 76.0F, 76.0F, 76.0F, 38.0F);
        if (active) {
            canvas.drawBitmap(left, 76.0F, 76.0F, 76.0F, 38.0F, 872415231, -460037, 2.0F);
        }
        if (editIcon) DrawUtils.settingIcon(canvas, 6, left + 22.0F, 98.0F, 32.0F, -460037);
        else DrawUtils.appPlaceholder(canvas, 22.0F + left, 98.0F, 32.0F, -460037);
    }

    /** Проверяет подпись, привязку к устройству и сроки лицензионного токена. */
    public static JSONObject verifyLicenseToken(Context context, String token, long now) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, CertificateException, InvalidKeySpecException, JSONException {
        // Caps the raw token at 8192 characters before any splitting or decoding work.
        if (token == null || token.length() > 8192) throw new IOException();
        // The -1 limit keeps empty trailing pieces, so "abc." gives two parts with an empty
        // signature, which base64UrlDecode then rejects.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 2) throw new IOException();
        byte[] payload = base64UrlDecode(parts[0]);
        byte[] signature = base64UrlDecode(parts[1]);
        // A window of 60..80 bytes rejects badly sized signatures before verification;
        // SHA256withECDSA in Java expects the DER form, which for a P-256 key is normally around
        // 70–72 bytes.
        if (signature.length < 60 || signature.length > 80) throw new IOException();
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        // The exact decoded payload bytes are verified against the bundled issuer key before any
        // JSON parsing happens.
        verifier.initVerify(loadIssuerKey(context));
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new IOException();
        JSONObject object = new JSONObject(new String(payload, "UTF-8"));
        String subject = null;
        // The expected subject is the lowercase hex SHA-256 of the device key, 64 characters for a
        // 32-byte digest; with no device key the subject stays null and the token is rejected.
        byte[] key = ColorUtils.getOrCreateDeviceKey(false);
        if (key != null) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                out.append(String.format(Locale.ROOT, "%02x", b & 255));
            }
            subject = out.toString();
        }
        // Any missing claim makes the JSONObject getters throw JSONException, which propagates to
        // the caller just like the IOException rejections.
        if (subject == null || object.getInt("v") != 1 || !"ru.evrozo.home".equals(object.getString("aud")) || !"live".equals(object.getString("mode")) || !subject.equals(object.getString("subject"))) throw new IOException();
        JSONArray features = object.getJSONArray("features");
        // Exactly one feature entry with this exact value is accepted; extra features also reject
        // the token.
        if (features.length() != 1 || !"premium_local_v1".equals(features.getString(0))) throw new IOException();
        long issued = object.getLong("issued");
        long leaseUntil = object.getLong("lease_until");
        // A JSON null expires means no hard expiry, represented as Long.MAX_VALUE so the
        // comparisons below still work.
        long expires = object.isNull("expires") ? Long.MAX_VALUE : object.getLong("expires");
        // All times are epoch seconds. issued may be up to 300 s ahead of now; the lease must be
        // in the future, after issued, at most 2_592_000 s (30 days) long, and not past expires.
        // Example: issued 1000 with lease_until 2_593_001 is rejected as one second too long.
        if (issued > now + 300 || leaseUntil <= now || leaseUntil <= issued || leaseUntil - issued > 2_592_000 || expires <= now || leaseUntil > expires) throw new IOException();
        String plan = object.getString("plan");
        Object slots = object.get("slots");
        // Only integral JSON numbers are accepted; a value parsed as Double, such as 2.5, or a
        // string, is rejected.
        if (!(slots instanceof Integer) && !(slots instanceof Long)) throw new IOException();
        long slotValue = ((Number) slots).longValue();
        // plan must be a lowercase identifier of 2..48 characters starting with a letter; slots
        // must lie in 1..10.
        if (!plan.matches("[a-z][a-z0-9_]{1,47}") || slotValue < 1 || slotValue > 10) throw new IOException();
        // Rejects a token issued earlier than the stored "last-issued" value, which defaults to 0
        // when absent.
        if (issued < context.getApplicationContext().getSharedPreferences("license-v1", 0).getLong("last-issued", 0)) throw new IOException();
        if (object.getInt("revision") < 1) throw new IOException();
        if (!object.getString("license").matches("[0-9a-f]{32}")) throw new IOException();
        // Returns the whole verified object; hasValidLicense reads lease_until from it.
        return object;
    }

    /** Сверяет размер и SHA-256 файла с ожидаемыми значениями. */
    public static boolean verifyFileChecksum(FileInputStream in, long expectedSize, String expectedDigest, AtomicBoolean cancelled) throws IOException {
        // Invalid metadata raises IllegalArgumentException rather than IOException; the size cap
        // 100_663_296 is 96 × 1024 × 1024 bytes.
        if (!expectedDigest.matches("[a-f0-9]{64}") || expectedSize < 1 || expectedSize > 100_663_296L || cancelled == null) throw new IllegalArgumentException("Component metadata");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Reads in 32 KiB chunks, so a maximum-size file takes about 3072 reads.
            byte[] data = new byte[32 * 1024];
            long total = 0;
            int read;
            while ((read = in.read(data)) != -1) {
                // Cancellation and thread interruption are checked after every read and abort with
                // InterruptedIOException, which callers can tell apart from a mismatch.
                if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Проверка отменена");
                total += read;
                // Stops as soon as the stream grows past the expected size without reading the
                // rest or hashing the overflow chunk.
                if (total > expectedSize) return false;
                digest.update(data, 0, read);
            }
            StringBuilder value = new StringBuilder();
            for (byte b : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            // Requires both an exact size and the lowercase hex digest; a shorter file returns
            // false here.
            return total == expectedSize && expectedDigest.equals(value.toString());
        } catch (NoSuchAlgorithmException ignored) {
            // The catch turns a missing SHA-256 provider into an IOException so callers only
            // handle I/O failures.
            throw new IOException("Проверка компонента недоступна");
        }
    }

    /** Вычисляет ширину текста по границам глифов. */
    public static float measureTextWidth(float size, int fontMode, PaintSurface canvas, String text) {
        // Width is the ink extent (right minus left glyph bound), not the advance width; the
        // argument order differs from the other helpers and starts with size.
        float[] bounds = canvas.measureGlyphs(text, size, fontMode);
        return bounds[2] - bounds[0];
    }

    /** Переносит текст по словам в колонку шириной 714 и возвращает позицию после последней строки. */
    public static float drawWrappedText(PaintSurface canvas, String text, float y, int size, int lineHeight, int maxLines, int color) {
        // text must be non-null; it is trimmed first and each line is trimmed again after it is
        // consumed.
        String remaining = text.trim();
        for (int line = 0; line < maxLines && !remaining.isEmpty(); line++) {
            String current = remaining;
            // Every line but the last is split at a space; the last line takes all remaining text
            // and relies on ellipsizing.
            if (line < maxLines - 1 && canvas.measureText(remaining, size, 1) > 714) {
                int split = remaining.lastIndexOf(' ');
                while (split > 0 && canvas.measureText(remaining.substring(0, split), size, 1) > 714) split = remaining.lastIndexOf(' ', split - 1);
                current = split > 0 ? remaining.substring(0, split) : remaining.indexOf(' ') >= 0 ? remaining.substring(0, remaining.indexOf(' ')) : remaining;
            }
            // Every line is drawn at x 1000 in a fixed 714 px column, matching the picker's detail
            // area.
            canvas.drawText(ellipsizeText(714, size, canvas, current), 1000.0F, y, size, color);
            // current is always a prefix of remaining, so cutting off its length is enough to
            // advance.
            remaining = remaining.substring(current.length()).trim();
            y += lineHeight;
        }
        // Example: a start at y 474 with lineHeight 62 and two drawn lines returns 598; when
        // nothing is drawn the input y is returned.
        return y;
    }

    /** Обходит дерево в глубину и добавляет узлы в список, дополняя подпись именем родителя. */
    public static void flattenAppTree(InputSource root, LinkedHashMap roots, HashMap children, HashSet seen, ArrayList out) {
        // Used as a stack (push/pop), so the traversal is depth-first starting from root.
        ArrayDeque<InputSource> queue = new ArrayDeque<>();
        queue.push(root);
        while (!queue.isEmpty()) {
            InputSource node = queue.pop();
            // seen is keyed by node.title and is owned by the caller, so a node reached twice, or
            // already emitted by an earlier call, is emitted once.
            if (!seen.add(node.title)) continue;
            String nodeRootId = node.url;
            // node.url holds the id of the node's root in the roots map; a null id or an unknown
            // root leaves the label unchanged.
            InputSource nodeRoot = nodeRootId == null ? null : (InputSource) roots.get(nodeRootId);
            String source = node.label;
            String rootId = node.title;
            // Non-root nodes get "root label · own label", and "Устройство" replaces an own label
            // that repeats the root's label.
            if (nodeRoot != null && !rootId.equals(nodeRootId)) source = nodeRoot.label + " · " + (source.equals(nodeRoot.label) ? "Устройство" : source);
            out.add(new InputSource(rootId, nodeRootId, source));
            List nested = (List) children.get(rootId);
            if (nested != null) {
                // Children are pushed in reverse so they pop, and are emitted, in their original
                // list order.
                for (int index = nested.size() - 1; index >= 0; index--) queue.push((InputSource) nested.get(index));
            }
        }
    }


    /**
     * Draws a 28 px circular badge centred on the point and centres the value text inside it.
     */
    public static void drawBadge(PaintSurface canvas, int centerX, int centerY, String value) {
        canvas.drawBitmap(centerX - 14, centerY - 14, 28.0F, 28.0F, 14.0F, -525828, 0, 0.0F);
        drawCenteredText(canvas, value, centerX, centerY, 18.0F, 21, -15259848);
    }

    /** Назначает tvOS HOME главным экраном и при неудаче возвращает прежний. */
    public static boolean switchToHome(HomeCallback request) throws IOException, InterruptedException {
        // previous must look like package/class; values from the system package android are
        // refused, because they cannot be restored as a home activity.
        String previous = request.currentHomeActivity();
        if (!previous.matches("[A-Za-z0-9_.]+/[A-Za-z0-9_.$]+") || previous.startsWith("android/")) {
            throw new IllegalStateException("Не удалось определить прежний экран");
        }
        boolean previousIsHome = "ru.evrozo.home/ru.evrozo.home.MainActivity".equals(previous);
        // Returns false without touching any state when this app is already the home activity.
        if (previousIsHome) return false;

        boolean googleLauncher = previous.startsWith("com.google.android.tvlauncher/");
        AdbShellClient shell = (AdbShellClient) request.shell;
        // The stock launcher's enabled state is read only when it is the current home; -1 marks
        // "not read". Only 0 (default) or 1 (enabled) allow continuing, as PackageManager numbers
        // these states.
        int googleState = googleLauncher ? shell.getPackageEnabledState("com.google.android.tvlauncher") : -1;
        if (googleLauncher && googleState != 0 && googleState != 1) {
            throw new IllegalStateException("Не подтверждено состояние штатного экрана");
        }
        HomeHandover handover = (HomeHandover) request.handover;
        SharedPreferences.Editor editor = handover.prefs.edit()
                .putString("previous", previous)
                .putBoolean("confirmed", false);
        // The launcher state is stored only when it was read, so a stale value from an earlier run
        // cannot be used by a later restore.
        if (googleState >= 0) editor.putInt("googleState", googleState);
        else editor.remove("googleState");
        // The previous home is committed synchronously with confirmed=false before any change on
        // the TV, so a later restore can find it even if the switch fails midway.
        if (!editor.commit()) throw new IOException("Не удалось сохранить прежний экран");
        // Tracks whether the launcher was disabled, so the rollback knows it must re-enable it.
        boolean disabledGoogle = false;
        try {
            request.setHomeActivity("ru.evrozo.home/ru.evrozo.home.MainActivity");
            String now = request.currentHomeActivity();
            if (!"ru.evrozo.home/ru.evrozo.home.MainActivity".equals(now)) {
                // If the switch did not take and the stock launcher is still home, it is disabled,
                // but only after the device reports both provisioning and user setup as "1".
                if (googleLauncher && previous.equals(now)) {
                    if (!"1".equals(shell.runShell("settings get global device_provisioned"))
                            || !"1".equals(shell.runShell("settings --user 0 get secure user_setup_complete"))) {
                        throw new IllegalStateException("Сначала завершите первоначальную настройку телевизора");
                    }
                    disabledGoogle = true;
                    shell.runShell("pm disable-user --user 0 com.google.android.tvlauncher");
                    // State 3 means disabled by the user; anything else aborts into the rollback
                    // below.
                    if (shell.getPackageEnabledState("com.google.android.tvlauncher") != 3) {
                        throw new IllegalStateException("ТВ не подтвердил отключение штатного главного экрана");
                    }
                    // Sets the home again now that the competing launcher is disabled.
                    request.setHomeActivity("ru.evrozo.home/ru.evrozo.home.MainActivity");
                } else {
                    throw new IllegalStateException("ТВ сохранил другой главный экран; он не отключён");
                }
            }
            // A final check after both paths, so success is reported only when the TV itself
            // confirms this app as home.
            if (!"ru.evrozo.home/ru.evrozo.home.MainActivity".equals(request.currentHomeActivity())) {
                throw new IllegalStateException("ТВ не подтвердил tvOS HOME главным");
            }
            if (!handover.prefs.edit().putBoolean("confirmed", true).commit()) {
                throw new IOException("Не удалось сохранить результат");
            }
            return true;
        } catch (Exception exception) {
            try {
                if (disabledGoogle) {
                    request.restoreLauncherState(googleState);
                    if (shell.getPackageEnabledState("com.google.android.tvlauncher") != googleState) {
                        throw new IllegalStateException("Не подтверждён возврат штатного приложения");
                    }
                }
                request.setHomeActivity(previous);
                if (!previous.equals(request.currentHomeActivity())) {
                    throw new IllegalStateException("Не подтверждён прежний главный экран");
                }
                if (!handover.prefs.edit().clear().commit()) {
                    throw new IOException("Не удалось сохранить возврат");
                }
            } catch (Exception rollback) {
                throw new IllegalStateException("Переключение прервано. Возврат не подтверждён: "
                        + "откройте «Вернуть штатный главный экран» после восстановления подключения.", rollback);
            }
            // Reached only after a confirmed rollback; the original failure's message is appended.
            throw new IllegalStateException("Не удалось назначить tvOS HOME. Прежний экран восстановлен. "
                    + exception.getMessage(), exception);
        }
    }

    /** Смешивает младший канал цвета с фоновым значением по альфе этого цвета. */
    public static int blendAlpha(int background, int overlay) {
        // Weight comes from the overlay's alpha byte; only its lowest byte is blended with
        // background, which is treated as a 0..255 value.
        double weight = (overlay >>> 24) / 255.0;
        // Example: overlay alpha 128 gives weight ≈ 0.502; with a low byte of 200 and background
        // 100, 200·0.502 + 100·0.498 ≈ 150.2, which rounds to 150.
        return (int) Math.round((overlay & 255) * weight + (1 - weight) * background);
    }

    /**
     * Draws a pill-shaped picker button (radius is half the height) from getTileBounds, with
     * separate colours for focused (lastIndex) and dimmed (firstIndex) items; focus wins when both
     * match.
     */
    public static void drawMenuItem(PaintSurface canvas, SelectionState selection, int item, String label) {
        float[] bounds = getTileBounds(item);
        boolean active = selection.lastIndex == item;
        boolean dimmed = item == selection.firstIndex;
        canvas.drawBitmap(bounds[0], bounds[1], bounds[2], bounds[3], bounds[3] / 2f,
                active ? -657414 : dimmed ? -13542270 : -13352627,
                active ? -657414 : dimmed ? -8080162 : 905969663, 1.5f);
        float[] textBounds = canvas.measureGlyphs(label, 27.0F, 1);
        // Centres the label horizontally by its ink width; drawTextVCentered then centres it
        // vertically on the button's mid-line.
        float labelLeft = bounds[0] + (bounds[2] - (textBounds[2] - textBounds[0])) / 2f;
        drawTextVCentered(canvas, label, labelLeft, bounds[1] + bounds[3] / 2f, 27,
                active ? -15458259 : -657414);
    }

    /** Рисует карточку виджета и её содержимое. */
    public static void drawCard(PaintSurface canvas, WidgetSpec spec, CardData card, boolean duplicate, boolean premiumActive) {
        // spec.widget.kind picks the layout: 0 is the compact card, 1 the tall card with the
        // calendar or large-number layout, and any other value the wide card.
        WidgetRect bounds = spec.widget.toInfo();
        boolean smallSize = spec.widget.kind == 0;
        int inset = smallSize ? 16 : 24;
        int iconSize = smallSize ? 27 : 35;
        int left = bounds.left + inset;
        // The base colour is sampled from what is already painted under the card, so the
        // background must be drawn before this call.
        int defaultColor = canvas.getAccentColor(bounds.left, bounds.top, bounds.width, bounds.height);
        int textColor = -1;
        // spec.mode decides how text colour is chosen: mode 1 asks contrastingColor, otherwise
        // text turns black when the flattened colour's luminance is above 0.179 and stays white
        // (-1) when it is not.
        int alpha = spec.mode;
        int strength = spec.opacity;
        if (premiumActive) {
            int base = DrawUtils.withScaledAlpha(defaultColor, strength, alpha);
            int flattened = DrawUtils.blendColor(defaultColor, base, base >>> 24);
            if (alpha == 1) textColor = ColorUtils.contrastingColor(defaultColor, flattened);
            else if (ColorUtils.relativeLuminance(flattened) > 0.179) textColor = 0xFF000000;
        } else {
            int transparent = DrawUtils.makeAppearanceColor(defaultColor, strength, alpha);
            // Without premium the blend weight comes from the strength percent: strength 40 gives
            // 40·255/100 = 102.
            int flattened = DrawUtils.blendColor(defaultColor, transparent, strength * 255 / 100);
            if (alpha == 1) textColor = ColorUtils.contrastingColor(defaultColor, flattened);
            else if (ColorUtils.relativeLuminance(flattened) > 0.179) textColor = 0xFF000000;
        }
        // The extra rounded shape is drawn only for premium cards at strength 20 or more.
        if (premiumActive && strength >= 20) {
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.width, bounds.height, smallSize ? 24.0F : 28.0F);
        }
        // With strength 0 no fill is drawn; below 20 the fill has no outline colour.
        if (strength > 0) {
            canvas.drawBitmap(bounds.left, bounds.top, bounds.width, bounds.height, smallSize ? 24.0F : 28.0F,
                    premiumActive ? DrawUtils.withScaledAlpha(defaultColor, strength, alpha) : DrawUtils.makeAppearanceColor(defaultColor, strength, alpha),
                    strength < 20 ? 0 : 1892145382, 1f);
        }
        // Duplicate cards get a 3 px outline in the text colour on top of the fill.
        if (duplicate) {
            canvas.drawBitmap(bounds.left, bounds.top, bounds.width, bounds.height, smallSize ? 24.0F : 28.0F,
                    0, textColor, 3f);
        }
        int kind = spec.kind;
        int displayColor = textColor;
        // Duplicate or enabled cards show the icon in their kind's accent; on black text that
        // accent is blended toward a dark colour with weight 145 to keep it readable.
        if (duplicate || card.enabled) {
            int highlightedAccent = accentColors[kind];
            displayColor = textColor == 0xFF000000 ? DrawUtils.blendColor(highlightedAccent, -15582629, 145) : highlightedAccent;
        }
        drawTileIcon(canvas, kind, card, left, bounds.top + 17, iconSize, displayColor);
        int titleLeft = left + iconSize + 9;
        // The title starts 9 px after the icon and may run up to the right inset; compact cards
        // use shortTitles.
        drawFittedText(canvas, smallSize ? shortTitles[kind] : menuTitles[kind], titleLeft, bounds.top + (smallSize ? 39 : 43), smallSize ? 20.0F : 23.0F, 11, textColor, bounds.right() - inset - titleLeft);
        String primary = card.host == null ? "" : card.host;
        // card.host, when non-empty, overrides the card title shown in the body.
        String title = primary.isEmpty() ? getTileTitle(card) : card.host;
        // Weather on non-compact cards: if any of the next three days is known, the first hit
        // draws the full forecast and returns; otherwise the code falls through to the generic
        // layouts below.
        if (kind == 0 && !smallSize) {
            long now = System.currentTimeMillis();
            Forecast forecast = card.proxy;
            if (forecast != null) {
                for (int dayOffset = 0; dayOffset < 3; dayOffset++) {
                    if (forecast.findDay(now, dayOffset) == null) continue;
                    // Wide cards (width above height) use a 178 px text column, a divider at +215
                    // and three day columns 132 px apart from +286; other cards stack day rows 43
                    // px apart from top + 185.
                    boolean wideForecast = bounds.width > bounds.height;
                    int availableForecastWidth = wideForecast ? 178 : bounds.width - 48;
                    primary = card.host == null ? "" : card.host;
                    title = primary.isEmpty() ? getTileTitle(card) : card.host;
                    float textLeft = bounds.left + 24;
                    drawFittedText(canvas, title, textLeft, bounds.top + 96, 40.0F, 21, textColor, availableForecastWidth);
                    if (wideForecast) {
                        drawFittedText(canvas, card.password, textLeft, bounds.top + 126, 21.0F, 11, textColor, availableForecastWidth);
                        drawFittedText(canvas, card.uuid, textLeft, bounds.top + 150, 19.0F, 11, textColor, availableForecastWidth);
                        canvas.drawArc(bounds.left + 215, bounds.top + 22, bounds.left + 215,
                                bounds.top + 142, 1426063359, 1f);
                    } else {
                        String weatherSubtitle = card.password == null ? "" : card.password;
                        String location = card.uuid == null ? "" : card.uuid;
                        // On non-wide cards the two subtitle fields share one line joined by " ·
                        // ", and empty parts are dropped.
                        drawFittedText(canvas, !location.isEmpty() ? weatherSubtitle + (!weatherSubtitle.isEmpty() ? " · " : "") + card.uuid : weatherSubtitle, textLeft, bounds.top + 128,
                                21.0F, 11, textColor, availableForecastWidth);
                        canvas.drawArc(textLeft, bounds.top + 143, bounds.right() - 24, bounds.top + 143,
                                1426063359, 1f);
                        drawCenteredText(canvas, "мин", bounds.left + 189, bounds.top + 160, 17.0F, 11, textColor);
                        drawCenteredText(canvas, "макс", bounds.left + 251, bounds.top + 160, 17.0F, 11, textColor);
                    }
                    for (int forecastIndex = 0; forecastIndex < 3; forecastIndex++) {
                        ForecastDay forecastDay = card.proxy.findDay(now, forecastIndex);
                        Forecast dayForecast = card.proxy;
                        // Day 0 is labelled "Сегодня"; other days use the short Russian weekday
                        // from the "EEE" pattern.
                        String dayName = forecastIndex == 0 ? "Сегодня" : dayForecast.dateAt(now, forecastIndex).format(DateTimeFormatter.ofPattern("EEE", new Locale("ru")));
                        // A missing day shows dashes and skips its icon, so the column layout
                        // stays fixed.
                        String minimum = forecastDay == null ? "—" : Forecast.formatTemperature(forecastDay.minTemp);
                        String maximum = forecastDay == null ? "—" : Forecast.formatTemperature(forecastDay.maxTemp);
                        if (wideForecast) {
                            int forecastX = forecastIndex * 132 + (bounds.left + 286);
                            drawCenteredText(canvas, dayName, forecastX, bounds.top + 32, 21.0F,
                                    11, textColor);
                            if (forecastDay != null) {
                                drawWeatherIcon(canvas, forecastDay.conditionCode, true, forecastX - 17,
                                        bounds.top + 49, 34, textColor);
                            }
                            drawCenteredText(canvas, minimum + " / " + maximum, forecastX, bounds.top + 106,
                                    21.0F, 21, textColor);
                            drawCenteredText(canvas, "мин / макс", forecastX, bounds.top + 136, 17.0F,
                                    11, textColor);
                        } else {
                            int forecastY = forecastIndex * 43 + (bounds.top + 185);
                            drawFittedText(canvas, dayName, textLeft, forecastY + 8, 21.0F, 11, textColor, 97.0F);
                            if (forecastDay != null) drawWeatherIcon(canvas, forecastDay.conditionCode, true, bounds.left + 123, forecastY - 14, 28, textColor);
                            drawCenteredText(canvas, minimum, bounds.left + 189, forecastY, 22.0F, 11, textColor);
                            drawCenteredText(canvas, maximum, bounds.left + 251, forecastY, 22.0F, 21, textColor);
                        }
                    }
                    return;
                }
            }
        }
        if (smallSize) {
            // Compact cards use a 47 px body text if it fits between the insets, otherwise 25 px,
            // which is then truncated if still too wide.
            float numberWidth = measureTextWidth(47.0F, 21, canvas, title);
            float maxWidth = bounds.width - inset * 2;
            float compactSize = numberWidth <= maxWidth ? 47.0F : 25.0F;
            drawFittedText(canvas, title, left, bounds.top + 102, compactSize, 21, textColor, maxWidth);
            drawFittedText(canvas, card.password, left, bounds.top + 139, 21.0F, 11, textColor, maxWidth);
        } else if (spec.widget.kind == 1) {
            // The calendar needs a non-empty card.title and a valid date.
            if (kind == 1 && !(card.title == null ? "" : card.title).isEmpty()) {
                LocalDate monthDate;
                // The date is built from card.lastUsed, card.timeout and card.retries as year,
                // month and day; an impossible date gives null and the large-number layout is used
                // instead.
                try { monthDate = LocalDate.of(card.lastUsed, card.timeout, card.retries); }
                catch (DateTimeException ignored) { monthDate = null; }
                if (monthDate != null) {
                    drawFittedText(canvas, card.title, bounds.left + 23, bounds.top + 82, 27.0F,
                            21, textColor, bounds.width - 46);
                    int monthLeft = bounds.left + 35;
                    int monthTop = bounds.top + 111;
                    // Monday-first offset 0..6 of the month's first day. Example: a month starting
                    // on Wednesday has offset 2, so day 10 is cell 11, drawn in column 4 of row 1.
                    int startOffset = (monthDate.withDayOfMonth(1).getDayOfWeek().getValue() - 1);
                    for (int weekday = 0; weekday < 7; weekday++) {
                        drawCenteredText(canvas, weekdayLetters[weekday], monthLeft + weekday * 40, monthTop, 15.0F,
                                11, textColor);
                    }
                    for (int day = 1; day <= monthDate.lengthOfMonth(); day++) {
                        int cell = startOffset + day - 1;
                        int dayX = monthLeft + (cell % 7) * 40;
                        int dayY = bounds.top + 140 + (cell / 7) * 29;
                        // The selected day gets a filled circle in the text colour, with its
                        // number drawn in the opposite shade.
                        if (day == monthDate.getDayOfMonth()) {
                            canvas.drawBitmap(dayX - 14, dayY - 14, 28.0F, 28.0F, 14.0F, textColor, 0, 0.0F);
                        }
                        drawCenteredText(canvas, Integer.toString(day), dayX, dayY, 19.0F, 11,
                                day == monthDate.getDayOfMonth() ? (textColor == 0xFF000000 ? -525828 : -15259848) : textColor);
                    }
                    return;
                }
            }
            // Same fit rule as the compact card with sizes 74 or 34.
            float numberHeight = measureTextWidth(74.0F, 21, canvas, title);
            float maxWidth = bounds.width - inset * 2;
            float largeSize = numberHeight <= maxWidth ? 74.0F : 34.0F;
            drawFittedText(canvas, title, left, bounds.top + 147, largeSize, 21, textColor, maxWidth);
            drawFittedText(canvas, card.password, left, bounds.top + 192, 26.0F, 11, textColor, maxWidth);
            // The divider and the two lower lines are skipped when both card.uuid and card.path
            // are empty.
            if ((card.uuid == null ? "" : card.uuid).isEmpty() && (card.path == null ? "" : card.path).isEmpty()) return;
            canvas.drawArc(left, bounds.top + 211, bounds.right() - inset, bounds.top + 211, 1426063359, 1f);
            // Kind 8 shows card.title on the secondary line, and every other kind shows card.uuid.
            drawFittedText(canvas, kind == 8 ? card.title : card.uuid, left, bounds.top + 250, 25.0F, 11, textColor, maxWidth);
            drawFittedText(canvas, card.path,
                    left, bounds.top + 282, 20.0F, 11, textColor, maxWidth);
        } else {
            boolean hasExtra = !(card.path == null ? "" : card.path).isEmpty();
            // With a non-empty path the left text column shrinks to 300 px, and the path goes into
            // a right column after a divider at +345.
            int lineWidth = hasExtra ? 300 : bounds.width - inset * 2;
            title = getTileTitle(card);
            drawFittedText(canvas, title, left, bounds.top + 99, 34.0F, 21, textColor, lineWidth);
            drawFittedText(canvas, card.uuid, left, bounds.top + 138, 23.0F, 11, textColor, lineWidth);
            if (hasExtra) {
                canvas.drawArc(bounds.left + 345, bounds.top + 24, bounds.left + 345, bounds.top + 140, 1426063359, 1f);
                drawFittedText(canvas, card.path, bounds.left + 367, bounds.top + 94, 24.0F, 11, textColor, bounds.width - 390);
            }
        }
    }

    /** Рисует текст с центром в заданной точке. */
    public static void drawCenteredText(PaintSurface canvas, String text, float centerX, float centerY, float size, int fontMode, int color) {
        // Centres the glyph ink box on the point on both axes and draws with a shadow.
        float[] bounds = canvas.measureGlyphs(text, size, fontMode);
        canvas.drawTextShadowed(text, centerX - (bounds[0] + bounds[2]) / 2f,
                centerY - (bounds[1] + bounds[3]) / 2f, size, color, fontMode);
    }

    /** Рисует текст по оси X и фиксированной baseline. */
    public static void drawCenteredTextX(PaintSurface canvas, String text, float centerX, float baseline, float size, int color) {
        // Centres on x only; the y value is used as the baseline as given, always in font mode 1.
        float[] bounds = canvas.measureGlyphs(text, size, 1);
        canvas.drawTextShadowed(text, centerX - (bounds[0] + bounds[2]) / 2f, baseline, size, color, 1);
    }

    /** Рисует верхнюю полосу кнопок, подсказку к выделенной кнопке и предложение настроить кнопку Home. */
    public static void drawTopBar(PaintSurface canvas, SettingsState state) {
        // First of three 76 px round buttons at x 1510, 1610 and 1710; the same rectangles are
        // hit-tested in findTopBarButton.
        canvas.drawRoundRect(1510.0F, 76.0F, 76.0F, 76.0F, 38.0F);
        // Focus targets are -3, 0, 1 and -4 (the help prompt), the same values findTopBarButton
        // returns.
        if (state.screen == 0 && state.menuActive && state.focusTarget == -3) {
            canvas.drawBitmap(1510.0F, 76.0F, 76.0F, 76.0F, 38.0F, 872415231, -460037, 2.0F);
        }
        canvas.drawBitmap(1544.0F, 106.0F, 2.6666667F, 2.6666667F, 1.3333334F, 0, -460037, 2.2F);
        canvas.drawBitmap(1536.0F, 123.333336F, 2.6666667F, 2.6666667F, 1.3333334F, 0, -460037, 2.2F);
        // Polyline strokes on a 24-unit grid scaled by 1.3333 (24 units become 32 px) and offset
        // to 1532, which centres the icon on the first button's centre at 1548.
        float[][] strokes = {{4.7F, 19.3F, 19.0F, 5.0F}, {21.0F, 3.0F, 18.0F, 4.0F, 20.0F, 6.0F, 21.0F, 3.0F},
                {9.26F, 7.68F, 5.0F, 12.0F, 7.0F, 17.0F}, {10.0F, 14.0F, 15.0F, 16.0F, 18.5F, 12.5F},
                {18.0F, 12.0F, 19.0F, 11.0F, 20.0F, 12.0F, 19.0F, 13.0F, 18.0F, 12.0F}};
        for (int stroke = 0; stroke < 5; stroke++) {
            canvas.drawPolyline(strokes[stroke], 1532.0F, 98.0F, 1.3333334F, -460037, 2.2F);
        }
        drawIconTile(canvas, 1610.0F, false, state.screen == 0 && state.menuActive && state.focusTarget == 0);
        drawIconTile(canvas, 1710.0F, true, state.screen == 0 && state.menuActive && state.focusTarget == 1);
        if (state.screen == 0 && state.menuActive) {
            int focused = state.focusTarget;
            if (focused == -3 || focused == 0 || focused == 1) {
                String label;
                if (focused == -3) {
                    label = "Файлы";
                } else if (focused == 0) {
                    label = "Все приложения";
                } else {
                    label = "Панель управления";
                }
                // Tooltip centres are the button centres (left + 38); the pill is the label width
                // plus 36 px and sits above the buttons at y 22.
                float center = focused == -3 ? 1548.0F : focused == 0 ? 1648.0F : 1748.0F;
                float[] textBounds = canvas.measureGlyphs(label, 22.0F, 1);
                float width = textBounds[2] - textBounds[0] + 36.0F;
                float labelLeft = center - width / 2.0F;
                canvas.drawRoundRect(labelLeft, 22.0F, width, 42.0F, 13.0F);
                ButtonNames.drawCenteredLabel(canvas, label, labelLeft, 22.0F, width, 42.0F, 22.0F, -460037);
            }
        }
        if (!state.hideHomeHelp) {
            // The prompt rectangle must match the one hit-tested in findTopBarButton; its top
            // follows state.clockBottom.
            float[] prompt = {1380.0F, state.clockBottom, 430.0F, 132.0F};
            canvas.drawRoundRect(prompt[0], prompt[1], prompt[2], prompt[3], 36.0F);
            if (state.screen == 0 && state.menuActive && state.focusTarget == -4) {
                canvas.drawBitmap(prompt[0], prompt[1], prompt[2], prompt[3], 36.0F, 872415231, -460037, 3.0F);
            }
            drawCenteredTextX(canvas, "Кнопка Home открывает", prompt[2] / 2.0F + prompt[0], prompt[1] + 34.0F, 23.0F, -460037);
            drawCenteredTextX(canvas, "старый экран?", prompt[2] / 2.0F + prompt[0], prompt[1] + 65.0F, 23.0F, -460037);
            drawCenteredTextX(canvas, "Настроить tvOS HOME", prompt[2] / 2.0F + prompt[0], prompt[1] + 106.0F, 22.0F, -856886540);
        }
    }

    /** Проверяет, лежит ли точка внутри прямоугольника. */
    public static boolean isInside(float x, float y, int left, int top, int width, int height) {
        // Half-open test: the left and top edges are inside, the right and bottom edges are not.
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    /** Декодирует base64url без дополнения, отвергая неканоническую запись. */
    public static byte[] base64UrlDecode(String value) throws IOException {
        // Rejects null, empty, overlong input and anything outside the unpadded URL alphabet,
        // including '=' padding and the '+' and '/' characters.
        if (value == null || value.length() > 8192 || !value.matches("[A-Za-z0-9_-]+")) {
            throw new IOException();
        }
        byte[] decoded = Base64.getUrlDecoder().decode(value);
        // The round trip rejects non-canonical text such as non-zero unused trailing bits; an
        // impossible length like 5 characters makes Java's decoder throw IllegalArgumentException,
        // which is passed on without conversion.
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(value)) {
            throw new IOException();
        }
        return decoded;
    }

    /** Рисует иконку погоды по коду состояния. */
    public static void drawWeatherIcon(PaintSurface canvas, int code, boolean daytime, int x, int y, int size, int color) {
        int icon;
        // Codes for which Forecast.isPrecipitationCode returns false get a fixed fallback icon;
        // the later branches pick icons for recognised codes, and only codes 0..2 depend on
        // daytime.
        if (!Forecast.isPrecipitationCode(code)) {
            icon = 25;
        } else if (code == 0) {
            icon = daytime ? 4 : 23;
        } else {
            icon = 18;
            if (code <= 2) {
                icon = daytime ? 24 : 18;
            } else if (code != 3) {
                icon = code != 45 && code != 48 ? code >= 95 ? 22 : code >= 71 && code <= 77 || code == 85 || code == 86 ? 19 : 20 : 21;
            }
        }
        canvas.clipCircle(icon, x, y, size, color);
    }

    /** Проверяет наличие действительной разовой премиум-лицензии. */
    public static synchronized boolean hasValidLicense(Context context) {
        // The method is synchronized, so the static cache fields are read and written under the
        // class lock.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("license-v1", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        long now = System.currentTimeMillis() / 1000L;
        if (token == null) return false;
        // Cache hit: same token, now within [lastCheckTime, leaseUntil), and fewer than 60 s since
        // the last full check.
        if (cacheValid && token.equals(cachedToken) && now >= lastCheckTime && now < leaseUntil && now - lastCheckTime < 60) return true;
        // If the clock reads more than 300 s earlier than the stored "last-time", the license is
        // refused without verification. Example: last-time 10_000 and now 9_600 gives 9_900 <
        // 10_000, so it returns false.
        if (now + 300 < prefs.getLong("last-time", 0)) {
            cacheValid = false;
            return false;
        }
        try {
            JSONObject license = verifyLicenseToken(context, token, now);
            cachedToken = token;
            lastCheckTime = now;
            leaseUntil = license.getLong("lease_until");
            cacheValid = true;
            // "last-time" only ever moves forward because of max; apply writes it asynchronously.
            prefs.edit().putLong("last-time", Math.max(now, prefs.getLong("last-time", 0))).apply();
            return true;
        } catch (Exception ignored) {
            cacheValid = false;
            return false;
        }
    }

    /** Собирает порядок кнопок в строку и проверяет его. */
    public static String encodeButtonOrder(int[] order) {
        StringJoiner out = new StringJoiner(",");
        for (int button : order) out.add(Integer.toString(button));
        String value = out.toString();
        // Parses its own output only to validate it, so an invalid order throws
        // IllegalArgumentException instead of being returned.
        parseButtonOrder(value);
        return value;
    }

    /** Корректно сокращает текст по кодовым точкам, не разрывая суррогатную пару. */
    public static String ellipsizeText(float maxWidth, int size, PaintSurface canvas, String text) {
        // Measures in font mode 1 only, and returns the text unchanged when it already fits.
        if (canvas.measureText(text, size, 1) <= maxWidth) return text;
        String suffix = "…";
        int end = text.length();
        while (end > 0) {
            // Removes one code point per step from the end, so a surrogate pair is never split;
            // each step measures again, so the cost grows with the text length.
            end = text.offsetByCodePoints(end, -1);
            String candidate = text.substring(0, end) + suffix;
            if (canvas.measureText(candidate, size, 1) <= maxWidth) return candidate;
        }
        // When even one code point plus the ellipsis does not fit, the ellipsis alone is returned,
        // even if it is wider than maxWidth.
        return suffix;
    }

    /** Сокращает строку двоичным поиском по кодовым точкам до заданной ширины. */
    public static String truncateToWidth(PaintSurface canvas, String text, float size, int fontMode, float maxWidth) {
        if (measureTextWidth(size, fontMode, canvas, text) <= maxWidth) {
            return text;
        }
        // Searches over code point counts, not chars, so prefixes never end inside a surrogate
        // pair.
        int codePointCount = text.codePointCount(0, text.length());
        int low = 0;
        int high = codePointCount;
        while (low < high) {
            // Rounding the midpoint up keeps the loop progressing: low = midpoint always moves low
            // forward. Invariant: a prefix of low code points plus the ellipsis fits, with 0
            // assumed to fit.
            int midpoint = (low + high + 1) / 2;
            String prefix = text.substring(0, text.offsetByCodePoints(0, midpoint));
            if (measureTextWidth(size, fontMode, canvas, prefix + "…") <= maxWidth) {
                low = midpoint;
            } else {
                high = midpoint - 1;
            }
        }
        // Example: 10 code points where 6 fit tries 5, then 8, then 6, then 7, and ends with low =
        // 6.
        return text.substring(0, text.offsetByCodePoints(0, low)) + "…";
    }

    /** Определяет кнопку верхней полосы под точкой нажатия. */
    public static int findTopBarButton(SettingsState state, float x, float y) {
        // Taps are ignored while edit mode, a dialog, or a pending redraw is active.
        if (!state.editMode && !state.dialogShown && !state.needsRedraw) {
            // The help prompt is tested first, so it wins wherever it overlaps the buttons.
            if (!state.hideHomeHelp && ButtonNames.contains(new float[]{1380.0F, state.clockBottom, 430.0F, 132.0F}, x, y)) {
                return -4;
            }
            if (y >= 76.0F && y < 152.0F) {
                if (x >= 1510.0F && x < 1586.0F) {
                    return -3;
                }
                if (x >= 1610.0F && x < 1686.0F) {
                    return 0;
                }
                if (x >= 1710.0F && x < 1786.0F) {
                    return 1;
                }
            }
        }
        // Integer.MIN_VALUE means no button was hit; it cannot clash with the focus values -4..1.
        return Integer.MIN_VALUE;
    }

    /** Рисует иконку плитки. */
    public static void drawTileIcon(PaintSurface canvas, int index, CardData card, int x, int y, int size, int color) {
        if (index == 0) {
            // Weather tiles take the condition code and day flag from card.port and card.secure.
            drawWeatherIcon(canvas, card.port, card.secure, x, y, size, color);
            return;
        }
        if (index == 7) {
            DrawUtils.movieIcon(canvas, x, y, size, color);
            return;
        }
        // Every other kind indexes iconIndices, so index must stay in 0..9 (7 never reaches here).
        canvas.clipCircle(iconIndices[index], x, y, size, color);
    }

    /** Загружает открытый ключ выдачи лицензий из ресурсов приложения. */
    public static ECPublicKey loadIssuerKey(Context context) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // The key is read from the APK assets on every call and is not cached.
        try (InputStream input = context.getAssets().open("license-issuer.der")) {
            byte[] data = new byte[256];
            int read;
            while ((read = input.read(data)) >= 0) {
                // The 256-byte buffer size doubles as the size limit: a larger asset is rejected,
                // which is ample for a P-256 key in SubjectPublicKeyInfo DER form (91 bytes).
                if (encoded.size() + read > data.length) throw new IOException();
                encoded.write(data, 0, read);
            }
        }
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded.toByteArray()));
        if (!(key instanceof ECPublicKey)) throw new IOException();
        ECPublicKey publicKey = (ECPublicKey) key;
        // Only EC keys over a 256-bit field are accepted, matching SHA256withECDSA verification in
        // verifyLicenseToken.
        if (publicKey.getParams().getCurve().getField().getFieldSize() != 256) throw new IOException();
        return publicKey;
    }

    /** Рисует текст от левого края, центрируя его по вертикали. */
    public static void drawTextVCentered(PaintSurface canvas, String text, float x, float y, int size, int color) {
        float[] bounds = canvas.measureGlyphs(text, size, 1);
        // Puts the left ink edge at x and the ink box's vertical centre at y; unlike
        // drawCenteredText it draws without a shadow.
        canvas.drawText(text, x - bounds[0], y - (bounds[1] + bounds[3]) / 2f, size, color);
    }

    /** Преобразует компоненту sRGB в линейное значение для корректной оценки яркости. */
    public static double srgbToLinear(int channel) {
        double value = channel / 255.0;
        // sRGB transfer curve: channel 255 gives 1.0, while channel 10 gives 0.0392, which is at
        // or below 0.04045 and is divided by 12.92 to about 0.00304.
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    /** Рисует всплывающее уведомление по центру экрана. */
    public static void drawToast(PaintSurface canvas, String message, int top) {
        // Messages are truncated to 1630 px, so with 48 px padding the toast never exceeds the
        // 1920 px screen width.
        String value = truncateToWidth(canvas, message, 23.0F, 11, 1630.0F);
        int width = (int) Math.ceil(measureTextWidth(23.0F, 11, canvas, value)) + 48;
        // Centred horizontally: text 300 px wide gives a toast 348 px wide starting at x 786; its
        // height is 43 px with text centred at top + 21.
        canvas.drawBitmap((1920 - width) / 2f, top, width,
                43.0F, 18.0F, -182834629,
                -2000761381, 1f);
        drawCenteredText(canvas, value, 960.0F, top + 21,
                23.0F, 11, -525828);
    }

    /** Проверяет метаданные компонента и возвращает имя файла из хеша и расширения. */
    public static String buildFileName(String digest, String extension, long byteSize) {
        // Uses the same digest and size rules as verifyFileChecksum and allows only three
        // extensions; the result, such as 64 hex digits plus ".apk", has a fixed shape.
        if (!digest.matches("[a-f0-9]{64}")
                || !(".mp4".equals(extension) || ".jpg".equals(extension) || ".apk".equals(extension))
                || byteSize < 1 || byteSize > 100_663_296L) throw new IllegalArgumentException("Component metadata");
        return digest + extension;
    }

    /** Разбирает порядок кнопок; пустая строка даёт порядок по умолчанию. */
    public static int[] parseButtonOrder(String value) {
        // Null or empty input yields a clone of buttonIds, so callers cannot change the shared
        // defaults.
        int[] ids = buttonIds;
        if (value != null && !value.isEmpty()) {
            // The 80-character limit is well above a full valid order, which is 34 characters (20
            // digits and 14 commas).
            if (value.length() > 80) {
                throw new IllegalArgumentException("Неверный порядок кнопок");
            }
            // The -1 limit keeps empty trailing fields, so a trailing comma gives 16 parts and is
            // rejected by the count check.
            String[] parts = value.split(",", -1);
            if (parts.length != 15) {
                throw new IllegalArgumentException("Неверное число кнопок");
            }
            int count = parts.length;
            int[] order = new int[count];
            HashSet<Integer> seen = new HashSet<>();
            for (int index = 0; index < count; index++) {
                int button;
                try {
                    button = order[index] = Integer.parseInt(parts[index]);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Неверная кнопка");
                }
                int position = -1;
                for (int known = 0; known < 15; known++) {
                    if (ids[known] == button) {
                        position = known;
                        break;
                    }
                }
                // Each value must be a known id and appear only once; with exactly 15 values from
                // 15 ids, the result is always a permutation of buttonIds.
                if (position < 0 || !seen.add(order[index])) {
                    throw new IllegalArgumentException("Повторяющаяся или неизвестная кнопка");
                }
            }
            return order;
        }
        return ids.clone();
    }

    /** Возвращает заголовок карточки или заглушку, если его нет. */
    public static String getTileTitle(CardData card) {
        String title = card.title;
        // Null and empty titles both produce the "Нет данных" placeholder.
        return (title == null ? "" : title).isEmpty() ? "Нет данных" : card.title;
    }

    /** Возвращает прямоугольник кнопки экрана выбора фильма. */
    public static float[] getTileBounds(int index) {
        // Indices 0..4 form the genre row at y 210 with a 328 px pitch (312 px wide plus a 16 px
        // gap); index 3 starts at x 1130.
        if (index < 5) {
            return new float[]{index * 328 + 146, 210.0F, 312.0F, 70.0F};
        }
        if (index < 10) {
            // Indices 5..9 are list rows at x 146, starting at y 328 with a 96 px pitch.
            return new float[]{146.0F, (index - 5) * 96 + 328, 744.0F, 84.0F};
        }
        // Index 10 and 11 are the bottom-left buttons; every other index, 12 included, gets the
        // wide right-hand button ending at x 1770, level with genre button 4's right edge.
        return index == 10 ? new float[]{146.0F, 864.0F, 358.0F, 78.0F}
                : index == 11 ? new float[]{522.0F, 864.0F, 368.0F, 78.0F} : new float[]{1000.0F, 864.0F, 770.0F, 78.0F};
    }

}
