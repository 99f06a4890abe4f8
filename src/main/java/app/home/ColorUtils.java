/*
 * Static helpers for a TV home-screen app: drawing routines that place pills, control slots and a
 * centred 16:9 frame on a PaintSurface; colour math that picks readable text colours from sRGB
 * luminance; validators for titles, hidden-application lists and hex tokens; and lookups over
 * constant asset tables. It also keeps an EC signing key in the Android keystore, copies streams
 * under a size cap, and hands home duty back to the system launcher after saving preferences that
 * allow the change to be undone. The class keeps no mutable state of its own. prepareBounds caches
 * its wrapper in the SettingsState it is given, and returnToSystemHome depends on the preference
 * keys declared near the end.
 */
package app.home;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.evrozo.home.LauncherEntryActivity;
import ru.evrozo.home.MainActivity;

/**
 * Holds only static members and is never instantiated here; callers use it through the class name.
 */
public abstract class ColorUtils {
    /**
     * Returns a TranslatingCanvas shifted by the clock offsets in state, with its bounding box
     * reset so each frame measures fresh extents.
     */
    public static TranslatingCanvas prepareBounds(PaintSurface canvas, SettingsState state) {
        TranslatingCanvas context = state.renderContext;
        // The identity check means a new PaintSurface gets a new wrapper, while repeated calls
        // with the same surface reuse the one cached in state.renderContext.
        if (context == null || context.delegate != canvas) {
            context = new TranslatingCanvas(canvas);
            state.renderContext = context;
        }
        int frameWidth = state.clockOffsetX;
        int frameHeight = state.clockOffsetY;
        context.offsetX = frameWidth;
        context.offsetY = frameHeight;
        // Minimums start at positive infinity and maximums at negative infinity, which marks the
        // bounds as empty before anything is recorded.
        context.minY = Float.POSITIVE_INFINITY;
        context.minX = Float.POSITIVE_INFINITY;
        context.maxY = Float.NEGATIVE_INFINITY;
        context.maxX = Float.NEGATIVE_INFINITY;
        return context;
    }

    // Copies at most cap bytes, aborting when cancelled or interrupted; an empty source is an error.
    public static void copyLimited(InputStream input, FileOutputStream output, long cap, AtomicBoolean cancel) throws IOException {
        // Data moves in 64 KiB chunks, so the cap is enforced per chunk rather than per byte.
        byte[] buffer = new byte[65536];
        long total = 0;
        int length;
        while ((length = input.read(buffer)) != -1) {
            // Cancellation is checked after every read and before the write, so a chunk read after
            // cancelling is never written.
            if (cancel.get() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (length == 0) continue;
            // Comparing against the remaining room avoids computing total + length. With cap 100,
            // total 90 and a 20-byte chunk, 20 > 10 throws before writing, so the output never
            // exceeds cap.
            if (length > cap - total) throw new IOException("Файл превышает допустимый размер");
            output.write(buffer, 0, length);
            total += length;
        }
        // Catches a cancel that arrives during the final read, which returned -1 and ended the
        // loop without the inner check.
        if (cancel.get()) throw new InterruptedIOException();
        if (total == 0) throw new IOException("Файл пуст");
    }

    /**
     * Returns {left, top, right, bottom} of the largest 16:9 box centred in width × height. For
     * 2560×1080, the ratio 2.37 exceeds 1.78, giving a 1920×1080 box from x 320 to 2240. For
     * 1920×1200, the box is 1920×1080 from y 60 to 1140.
     */
    public static float[] fitSixteenNineRect(int width, int height) {
        float targetWidth;
        float targetHeight;
        float ratio = 16f / 9f;
        if ((float) width / height > ratio) {
            targetWidth = height * ratio;
            targetHeight = height;
        } else {
            targetWidth = width;
            targetHeight = width / ratio;
        }
        float left = (width - targetWidth) / 2;
        float top = (height - targetHeight) / 2;
        float right = (width + targetWidth) / 2;
        float bottom = (height + targetHeight) / 2;
        return new float[]{left, top, right, bottom};
    }

    /**
     * Linear scan by id that returns null when nothing matches, including for a null name, because
     * equals(null) is false.
     */
    public static AssetEntry findWallpaperPack(String name) {
        for (AssetEntry candidate : wallpaperPacks) if (candidate.id.equals(name)) return candidate;
        return null;
    }

    /**
     * Draws a 76-high pill whose corner radius of 38 is half the height, so the ends are fully
     * round. The premium flag adds a second layer with the same geometry.
     */
    public static void drawPill(PaintSurface canvas, boolean premium, String text, float x, float y, float width) {
        canvas.drawRoundRect(x, y, width, 76, 38);
        if (premium) canvas.drawBitmap(x, y, width, 76, 38, 0x33ffffff, 0xfff5f8fb, 2);
        // The same size and the same 21 are passed to both measureGlyphs and drawTextShadowed, so
        // the measured bounds describe the text that is actually drawn.
        float textSize = 27;
        float[] bounds = canvas.measureGlyphs(text, textSize, 21);
        // Centre the text's measured bounds inside the pill.
        canvas.drawTextShadowed(text,
                width / 2 + x - (bounds[0] + bounds[2]) / 2,
                38 + y - (bounds[1] + bounds[3]) / 2,
                textSize, 0xfff5f8fb, 21);
    }

    /**
     * ABIs are tried in the caller's order in the outer loop, so an earlier ABI wins over a later
     * one. A match needs the fixed package name, an entry whose id equals sourceDir exactly, and a
     * title equal to the ABI. A null or non-matching input gives null.
     */
    public static AssetEntry findNativeLibrary(String packageName, String sourceDir, String[] abis) {
        if (abis == null) return null;
        for (String abi : abis) {
            for (AssetEntry candidate : nativeLibraries) {
                if ("ru.evrozo.home".equals(packageName) && candidate.id.equals(sourceDir) && candidate.title.equals(abi)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    public static void drawPremiumPill(PaintSurface canvas, boolean active) {
        // The pill's position and width are fixed screen coordinates: x 1180, y 76, width 276.
        drawPill(canvas, active, "PREMIUM", 1180, 76, 276);
    }

    public static boolean isMd5Hex(String value) {
        // matches() tests the whole string, so only exactly 32 lowercase hex digits pass.
        // Uppercase, shorter or longer strings and null all return false.
        return value != null && value.matches("[a-f0-9]{32}");
    }

    // Picks a tint of the average colour that reaches a 4.5:1 contrast ratio against the backdrop.
    public static int contrastingColor(int average, int backdrop) {
        // Only the RGB bytes are read, so any alpha in average is ignored.
        int red = average >> 16 & 255, green = average >> 8 & 255, blue = average & 255;
        int high = Math.max(red, Math.max(green, blue)), low = Math.min(red, Math.min(green, blue));
        // A spread below 8 is treated as grey and has no hue to keep. The 0.179 threshold is the
        // luminance at which contrast against black equals contrast against white, since
        // (L+.05)/.05 = 1.05/(L+.05) gives L ≈ 0.179.
        if (high - low < 8) return relativeLuminance(backdrop) > .179 ? 0xff101820 : 0xfff1f7ff;
        // Stretches the channels so the smallest becomes 0 and the largest 255, saturating the
        // hue. For example, (100,150,200) becomes (0,127,255).
        int normalizedRed = 0xff000000 | ((red - low) * 255 / (high - low)) << 16;
        int normalizedGreen = ((green - low) * 255 / (high - low)) << 8;
        int normalizedBlue = (blue - low) * 255 / (high - low);
        int candidate = normalizedRed | normalizedGreen | normalizedBlue;
        int color = relativeLuminance(backdrop) <= .179 ? 0xffffffff : 0xff000000;
        // Blends the saturated colour toward white or black from weight 75 up to 255 in steps of
        // 5, returning the first blend that reaches 4.5:1, which is the least-shifted passing
        // tint. At 255, blendColor returns the target exactly.
        for (int blend = 75; blend <= 255; blend += 5) {
            int blended = blendColor(candidate, color, blend);
            double foreground = relativeLuminance(blended), background = relativeLuminance(backdrop);
            if ((Math.max(foreground, background) + .05) / (Math.min(foreground, background) + .05) >= 4.5) {
                return blended;
            }
        }
        return relativeLuminance(backdrop) <= .179 ? 0xffffffff : 0xff000000;
    }

    /**
     * Produces a single-line display title of at most 64 code points, falling back to the fixed
     * default for null or for input that ends up empty.
     */
    public static String sanitizeTitle(String input) {
        if (input == null) return "Медиа";
        StringBuilder builder = new StringBuilder();
        int index = 0;
        // The 64 limit is counted before trim, so a title that ends in spaces can come out shorter
        // than 64 code points.
        while (index < input.length() && builder.codePointCount(0, builder.length()) < 64) {
            int value = input.codePointAt(index);
            index += Character.charCount(value);
            // Drops control characters, format characters such as zero-width and bidi marks, line
            // and paragraph separators, and unpaired surrogates, which codePointAt returns as
            // their raw surrogate value.
            if (!Character.isISOControl(value) && Character.getType(value) != Character.FORMAT && value != 0x2028 && value != 0x2029 && (value < 0xd800 || value > 0xdfff)) {
                builder.appendCodePoint(value);
            }
        }
        String result = builder.toString().trim();
        return result.isEmpty() ? "Медиа" : result;
    }

    /**
     * Applies the sRGB transfer function to turn an 8-bit channel into linear light. For example,
     * 10 becomes 0.0392 and lies in the linear segment (÷12.92), while 255 becomes 1.0.
     */
    public static double linearizeChannel(int value) {
        double color = value / 255.0;
        return color <= .04045 ? color / 12.92 : Math.pow((color + .055) / 1.055, 2.4);
    }

    /**
     * Computes relative luminance from the linearised channels using the standard sRGB/WCAG
     * weights. White gives 1.0 and black gives 0, and alpha is ignored.
     */
    public static double relativeLuminance(int color) {
        return .2126 * linearizeChannel(color >> 16 & 255)
                + .7152 * linearizeChannel(color >> 8 & 255)
                + .0722 * linearizeChannel(color & 255);
    }

    /**
     * alpha weights the background, so 0 returns foreground and 255 returns background. Adding 127
     * rounds to the nearest value: red 200 over 0 at alpha 75 gives (200·180+127)/255 = 141. The
     * result is always opaque.
     */
    public static int blendColor(int foreground, int background, int alpha) {
        int inverse = 255 - alpha;
        int deep = (background >> 16 & 255) * alpha + (foreground >> 16 & 255) * inverse + 127;
        int mid = (background >> 8 & 255) * alpha + (foreground >> 8 & 255) * inverse + 127;
        int shallow = (background & 255) * alpha + (foreground & 255) * inverse + 127;
        return 0xff000000 | (deep / 255 << 16) | (mid / 255 << 8) | (shallow / 255);
    }

    /**
     * All-or-nothing: any bad entry throws, and no partial set is returned. The LinkedHashSet
     * keeps the input order.
     */
    public static LinkedHashSet parseHiddenApplications(String value) {
        if (value == null || value.length() > 7000) {
            throw new IllegalArgumentException("Invalid hidden applications");
        }
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        if (value.isEmpty()) {
            return packages;
        }
        // The -1 limit keeps empty pieces, so inputs such as "a.b," or "a.b,,c.d" produce an empty
        // entry that fails the pattern and throws.
        for (String entry : value.split(",", -1)) {
            // An entry must start with a letter and contain at least one dot. It must not be this
            // app's own package and must not repeat an earlier one. The size is checked after add,
            // so the 65th distinct entry throws.
            if (entry.length() > 200 || !entry.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")
                    || entry.equals(HIDDEN_MANAGEMENT_PACKAGE)
                    || !packages.add(entry) || packages.size() > 64) {
                throw new IllegalArgumentException("Invalid hidden applications");
            }
        }
        return packages;
    }

    /**
     * synchronized on the class, so two concurrent callers cannot both see the alias missing and
     * both generate a key.
     */
    public static synchronized byte[] getOrCreateDeviceKey(boolean forceCreate) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("evrozo-license-device-v1")) {
            // When forceCreate is false and no key exists, the method returns null and leaves the
            // keystore unchanged.
            if (!forceCreate) return null;
            // Creates a P-256 EC key pair for signing and verifying with SHA-256. The private key
            // stays inside the Android keystore, and only its certificate's public key is read
            // back.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder("evrozo-license-device-v1", KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            generator.generateKeyPair();
            // A fresh KeyStore instance is loaded before the certificate of the new entry is read.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        }
        // getEncoded on the public key yields its standard X.509 (SubjectPublicKeyInfo) encoding.
        return keyStore.getCertificate("evrozo-license-device-v1").getPublicKey().getEncoded();
    }

    /**
     * The four values act as left, top, width and height: columns 284 apart hold cells 268 wide.
     * In the regular layout, slot 5 sits at x 1536 and y 152 + 2·138 = 428.
     */
    public static float[] controlSlotBounds(boolean compact, int slot) {
        // The regular layout has 10 slots: eight in a two-column grid and two short ones at y 706.
        // The compact layout has 15: eight grid cells, five 104-wide tiles in one row, and two
        // full-width bars.
        int slotCount = compact ? 15 : 10;
        if (slot < 0 || slot >= slotCount) throw new IllegalArgumentException("Invalid control slot");
        if (!compact) {
            return slot >= 8
                    ? new float[]{1252 + (slot % 2) * 284, 706, 268, 80}
                    : new float[]{1252 + (slot % 2) * 284, 152 + (slot / 2) * 138, 268, 124};
        }
        if (slot < 8) {
            return new float[]{1248 + (slot % 2) * 290, 116 + (slot / 2) * 98, 278, 88};
        }
        if (slot < 13) {
            // Slots 8 to 12 are placed 116 apart from x 1248. Slot 12 ends at 1248 + 4·116 + 104 =
            // 1816, the same right edge as the 568-wide bars below.
            return new float[]{1248 + (slot - 8) * 116, 516, 104, 106};
        }
        return new float[]{1248, 636 + (slot - 13) * 86, 568, 76};
    }

    // Disables this launcher's home activity and hands over to the system home, rolling back on failure.
    public static void returnToSystemHome(HomeReturnController role) {
        // Refuses to start unless another home activity is already enabled, so disabling this one
        // cannot leave the device without a home.
        if (!role.hasEnabledCandidate()) {
            throw new IllegalStateException("Сначала нужно включить штатный главный экран");
        }
        Intent launcher = role.packageManager.getLeanbackLaunchIntentForPackage(role.activity.getPackageName());
        // The app's leanback launch entry must resolve to LauncherEntryActivity, so the app stays
        // reachable from the apps list after MainActivity is disabled.
        if (launcher == null || launcher.getComponent() == null || !launcher.getComponent().getClassName().equals(LauncherEntryActivity.class.getName())) {
            throw new IllegalStateException("Не подтверждён доступ к tvOS HOME из списка приложений");
        }
        ComponentName returnHome = new ComponentName(role.activity, MainActivity.class);
        int previousHome = role.packageManager.getComponentEnabledSetting(returnHome);
        boolean previousFallback = role.controlPrefs.getBoolean(PREF_ALLOW_NON_HOME, true);
        // The prior component state, the prior preference value and the checkpoint flag are
        // committed synchronously before anything changes. If that commit fails, the method throws
        // with nothing altered.
        if (!role.returnPrefs.edit().putInt(RETURN_PREVIOUS_HOME, previousHome).putBoolean(RETURN_PREVIOUS_FALLBACK, previousFallback).putBoolean(RETURN_CHECKPOINT, true).commit()) {
            throw new IllegalStateException("Не удалось сохранить возврат");
        }
        try {
            if (!role.controlPrefs.edit().putBoolean(PREF_ALLOW_NON_HOME, false).commit()) {
                throw new IllegalStateException("Не удалось изменить перехват Home");
            }
            // DONT_KILL_APP keeps the process alive, so this method can still start the system
            // home and finish the activity after disabling it.
            role.packageManager.setComponentEnabledSetting(new ComponentName(role.activity, MainActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            if (!role.hasEnabledCandidate()) throw new IllegalStateException("Android не подтвердил возврат штатного экрана");
            ResolveInfo resolved = role.packageManager.resolveActivity(HomeReturnController.homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
            // Requires the default HOME intent to resolve to a different package, confirming that
            // the system would not route HOME back here.
            if (resolved == null || resolved.activityInfo == null || role.activity.getPackageName().equals(resolved.activityInfo.packageName)) {
                throw new IllegalStateException("Android не подтвердил возврат штатного экрана");
            }
            role.activity.startActivity(HomeReturnController.homeIntent());
            // Handed over: the checkpoint is cleared so the next resume does not roll the return back.
            role.returnPrefs.edit().putBoolean(RETURN_CHECKPOINT, false).putBoolean("returned", true).commit();
            role.activity.finish();
        } catch (Exception failure) {
            try {
                // Rollback restores the recorded component state and preference separately. A
                // failure in either step is attached as suppressed, so the original error is the
                // one reported.
                role.packageManager.setComponentEnabledSetting(new ComponentName(role.activity, MainActivity.class), previousHome, PackageManager.DONT_KILL_APP);
            } catch (Exception alsoFailure) {
                failure.addSuppressed(alsoFailure);
            }
            try {
                if (!role.controlPrefs.edit().putBoolean(PREF_ALLOW_NON_HOME, previousFallback).commit()) {
                    throw new IllegalStateException("Не удалось изменить перехват Home");
                }
            } catch (Exception alsoFailure) {
                failure.addSuppressed(alsoFailure);
            }
            // Rethrowing the caught Exception needs no throws clause, because the try block can
            // only throw unchecked exceptions. The saved values and the checkpoint flag are left
            // in returnPrefs.
            throw failure;
        }
    }

    public static boolean isAmbientToken(String value) {
        // Accepts the literal "ambient" or any 32-digit lowercase hex token.
        return "ambient".equals(value) || isMd5Hex(value);
    }

    /**
     * PREF_ALLOW_NON_HOME lives in controlPrefs and defaults to true when read. The three RETURN_
     * keys live in returnPrefs and hold the values needed to undo returnToSystemHome.
     */
    static final String PREF_ALLOW_NON_HOME = "allow-intercept";
    static final String RETURN_PREVIOUS_HOME = "home-before";
    static final String RETURN_PREVIOUS_FALLBACK = "fallback-before";
    static final String RETURN_CHECKPOINT = "checkpoint";
    /**
     * The same package name that findNativeLibrary requires; parseHiddenApplications refuses to
     * hide it.
     */
    static final String HIDDEN_MANAGEMENT_PACKAGE = "ru.evrozo.home";

    /**
     * Paired by index with sectionDescriptions. Both arrays have six entries, so an index valid
     * for one is valid for the other.
     */
    public static final String[] sectionTitles = {
            "Кино на вечер",
            "Профили",
            "Дополнительные часы и глубина",
            "Видеообои и заставки",
            "Собственные локальные виджеты",
            "Расширенная панель управления"
    };
    public static final String[] sectionDescriptions = {
            "Ежедневные ИИ-подборки, ваши жанры и оценки.",
            "Свои часы, обои и приложения для каждого.",
            "Новые варианты часов и перекрытие цифр пейзажем.",
            "Видео без звука и слайдшоу из своих фотографий.",
            "Календарь, состояние ТВ, события и другие карточки.",
            "Таймер сна, яркость и другие доступные на ТВ действия."
    };

    /**
     * Eight entries: two distinct ids, each paired with the same four ABIs. findNativeLibrary
     * matches on the id and on the ABI stored as the title.
     */
    public static final AssetEntry[] nativeLibraries = {
            new AssetEntry("52fe2ef7b6bc0f291e247f701dd19c9c3052a0baa54e7af285d7e0f30532dce7", "armeabi-v7a", "e1465fd41dea62d2e4912e9019fabac6a5e4f491cd4111f76de4ad19e302a545", 16323144L),
            new AssetEntry("52fe2ef7b6bc0f291e247f701dd19c9c3052a0baa54e7af285d7e0f30532dce7", "arm64-v8a", "b35e2dbdc7c51ed42052deb42dcc7f080bfc99b5b94fad37b157879c650f324c", 17576516L),
            new AssetEntry("52fe2ef7b6bc0f291e247f701dd19c9c3052a0baa54e7af285d7e0f30532dce7", "x86", "2ee5d34074346b9d25aabd14f55c14000fcd35dedfe4188cb87b696a642f8b08", 19812920L),
            new AssetEntry("52fe2ef7b6bc0f291e247f701dd19c9c3052a0baa54e7af285d7e0f30532dce7", "x86_64", "86c151ff42ea9117ca525fec240160c7ec42fa1218f9d4da813fd496ffc3a2a9", 19677758L),
            new AssetEntry("483f2951bc1b918d9cb23b01e47fba84d86605ffa08a51d288f7fcddde462505", "armeabi-v7a", "051098b1110eef802e4c5a8d7e9a5e6b0852801546fccbf63a9eac25f8730274", 16319048L),
            new AssetEntry("483f2951bc1b918d9cb23b01e47fba84d86605ffa08a51d288f7fcddde462505", "arm64-v8a", "a07d32d59654b523204515c0f321b04f504fa5aa454f2789c62ba622e24df53f", 17572420L),
            new AssetEntry("483f2951bc1b918d9cb23b01e47fba84d86605ffa08a51d288f7fcddde462505", "x86", "c1df0a8944f1e40a2bdd2aec73023317abcd942e9a38b900cadd5bf19eb38692", 19808824L),
            new AssetEntry("483f2951bc1b918d9cb23b01e47fba84d86605ffa08a51d288f7fcddde462505", "x86_64", "4dd9f40fd9ec1274d66e65fbddd318a3fef81db7ae16b7001846d7bedc4b07dc", 19673662L)
    };

    /**
     * Eight entries looked up by id through findWallpaperPack. The argument order differs from
     * nativeLibraries because AssetEntry is built through a second constructor here.
     */
    public static final AssetEntry[] wallpaperPacks = {
            new AssetEntry("neon-coast-1", "GTA 6 · Неоновый закат", 159836L, "cdad5ad1cf63c41c3cae963466d5d5c37d2c5229a2d65493604ca2bd22704631"),
            new AssetEntry("neon-coast-2", "GTA 6 · Пальмовый бульвар", 179452L, "9bd14532c1032b99e860bb6bd3625eea58fa93507ed2bd1b77c18b4b1ce6e55f"),
            new AssetEntry("neon-coast-3", "GTA 6 · Прогулка на катере", 173639L, "589ccc571efc9b14efbc46ba8bc3011a97c681f5fb42ae8bb9a99594635fe5ec"),
            new AssetEntry("neon-coast-4", "GTA 6 · Ночной мегаполис", 192283L, "5549ef7c6f3e576d2af790e9b6f641f5413a3e9807a77ce0baa279d057d03466"),
            new AssetEntry("neon-coast-5", "GTA 6 · Лунная пристань", 198237L, "278d9c34c7a05758f6cdd89575c0f6a9a85508562e52dc7e192ecfd51683647d"),
            new AssetEntry("neon-coast-6", "GTA 6 · Закат на побережье", 167809L, "52184ecdf45deabeb01252cbfa41ed9dc092f5064b3fb429d7ef97c41567b50d"),
            new AssetEntry("neon-coast-7", "GTA 6 · Тропические болота", 200671L, "fcd9cebb99e329192980931584be977ee436ba1761c07429ed01171fa4e2ea7e"),
            new AssetEntry("neon-coast-8", "GTA 6 · Солнечный Майами", 183412L, "a1634d3cf3b49812148c559c84ef154567a5f6e545edccb4f079aaa422023141")
    };
}
