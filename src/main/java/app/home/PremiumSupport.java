/*
 * Decides whether the support QR dialog may appear, and shows it either once as a welcome or on
 * request. Both paths need PremiumUi enabled, canShow true, a live activity and busy false. They
 * also need a link and a stored Base64 image whose SHA-256 hex digests equal fixed constants, and
 * the image must be 370 by 370 pixels. On request, each failure is explained in a dialog. The
 * welcome stays silent and is marked shown only after a dialog actually opens.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import ru.evrozo.home.PremiumUi;

/** Shows the Premium support-group QR, either as a welcome or on request. */
public final class PremiumSupport {
    /**
     * Private preferences holding welcome-pending, welcome-shown and the Base64 image.
     */
    private static final String PREFS = "premium-support-v1";
    private static final String LINK_DIGEST =
            "3fcbcb73fce933f0ced1c834d220e426111129b5a056cc9a24983e0b27e8ed7c";
    private static final String IMAGE_DIGEST =
            "82142f88a3b550657190ae81b50fda19284c190fd3d66a76da2d64355634b726";

    public final Activity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BooleanSupplier canShow;
    public final Supplier<String> linkSupplier;
    public boolean welcomeScheduled;
    public boolean busy;

    public PremiumSupport(Activity owner, BooleanSupplier openAllowed,
                          Supplier<String> linkSupplier) {
        activity = owner;
        canShow = openAllowed;
        this.linkSupplier = linkSupplier;
    }

    public void scheduleWelcome() {
        // welcomeScheduled blocks a second post while one is still waiting.
        if (busy || welcomeScheduled) return;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean("welcome-pending", false)
                || prefs.getBoolean("welcome-shown", false) || !canShow.getAsBoolean()) return;
        welcomeScheduled = true;
        handler.postDelayed(() -> {
            // Cleared first, so a failed check below lets a later call schedule again.
            welcomeScheduled = false;
            if (!canShow.getAsBoolean()) {
                return;
            }
            // Rechecked because the flags or preferences can change during the 500 ms delay.
            if (busy || prefs.getBoolean("welcome-shown", false)
                    || !prefs.getBoolean("welcome-pending", false)) return;
            // A welcome that fails to show leaves welcome-shown false, so it can be retried.
            if (showSupport(true)) {
                prefs.edit().putBoolean("welcome-shown", true).apply();
            }
        }, 500);
    }

    public boolean showSupport(boolean welcome) {
        if (!PremiumUi.enabled()) return false;
        if (busy || !canShow.getAsBoolean() || activity.isFinishing() || activity.isDestroyed()) return false;
        if (!isInviteLink(linkSupplier.get())) {
            if (!welcome) {
                DialogHelper.showAcknowledge(activity, "Поддержка Premium",
                        "Ссылка пока недоступна. Подключитесь к интернету и откройте Premium ещё раз.");
            }
            return false;
        }
        try {
            Bitmap qr = loadQrBitmap(activity);
            if (qr == null) {
                if (!welcome) {
                    DialogHelper.showAcknowledge(activity, "Премиум-группа",
                            "Подключитесь к интернету и откройте этот раздел ещё раз, чтобы получить QR группы.");
                }
                return false;
            }
            return DialogHelper.showPremiumQr(activity,
                    welcome ? "Добро пожаловать в Premium" : "Группа поддержки Premium",
                    qr, welcome ? "Продолжить" : "Закрыть");
        } catch (Exception ignored) {
            if (!welcome) {
                DialogHelper.showAcknowledge(activity, "Поддержка Premium",
                        "Не удалось показать QR. Повторите позже.");
            }
            return false;
        }
    }

    public static Bitmap loadQrBitmap(Context context) {
        String encoded = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("image", "");
        // Validation already decodes and hashes the bytes; they are decoded again here to build
        // the bitmap.
        if (!isValidImage(encoded)) return null;
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass reads the size without building pixels, so anything other than
        // exactly 370 by 370 is rejected before a full decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth != 370 || options.outHeight != 370) return null;
        options.inJustDecodeBounds = false;
        // With inScaled off, the result keeps its 370 pixel size whatever the screen density.
        options.inScaled = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public static boolean isValidImage(String encoded) {
        // The 12,000 character cap applies before decoding and the 8,192 byte cap after it.
        if (encoded == null || encoded.length() > 12_000 || encoded.isEmpty()) return false;
        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            if (bytes.length > 8_192) return false;
            // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
            // differing byte.
            return MessageDigest.isEqual(sha256Hex(bytes).getBytes(StandardCharsets.US_ASCII),
                    IMAGE_DIGEST.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isInviteLink(String value) {
        // String.matches must cover the whole value: the fixed invite prefix followed by 16 to 32
        // letters, digits, '_' or '-'.
        if (value == null || !value.matches("https://t[.]me/[+][A-Za-z0-9_-]{16,32}")) {
            return false;
        }
        try {
            String hash = sha256Hex(value.getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(hash.getBytes(StandardCharsets.US_ASCII),
                    LINK_DIGEST.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String sha256Hex(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder output = new StringBuilder();
        // Masking with 0xff makes each byte unsigned and gives two lowercase hex digits per byte.
        // A 32-byte digest therefore becomes 64 characters, the same length as the constants, and
        // Locale.ROOT keeps the digits ASCII.
        for (byte item : digest) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return output.toString();
    }
}
