/*
 * Checks, offers and tidies up an optional companion package named after the app's own package
 * plus ".depth". isDepthInstalled vets that package against the app's own signing certificate and
 * a set of manifest properties. signatureHash turns the app's single signing certificate into a
 * hex SHA-256 string. offerInstall passes that string, the package name and the supported ABIs to
 * ColorUtils.findNativeLibrary to pick a downloadable asset. offerInstall and showError both go
 * through canShowUi, so no dialog appears once finished is set or the activity is finishing or
 * destroyed. completePendingInstall clears a pending-install record kept in the
 * "optional-components-install-v1" preferences.
 */
package app.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.evrozo.home.PremiumUi;
import ru.evrozo.home.UpdateFile;

public final class DepthComponentInstaller {
    public final Activity activity;
    public MultiActionRunnable task;
    /**
     * Once true, canShowUi returns false, so offerInstall and showError show nothing.
     */
    public boolean finished;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * offerInstall does nothing unless this is still null; it starts out null.
     */
    public AtomicBoolean installing;

    public DepthComponentInstaller(Activity activity) {
        this.activity = activity;
    }

    /**
     * Throws IOException unless the package reports exactly one signature, so no hash exists for
     * an app with zero or several signers. The result is the SHA-256 digest of that certificate in
     * lowercase hex: the 32 digest bytes give 64 characters.
     */
    public static String signatureHash(Context context)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 64);
        Signature[] signatures = packageInfo.signatures;
        if (signatures == null || signatures.length != 1) {
            throw new IOException();
        } else {
            byte[] signatureBytes = MessageDigest.getInstance("SHA-256").digest(packageInfo.signatures[0].toByteArray());
            StringBuilder builder = new StringBuilder();

            int length = signatureBytes.length;

            for (int i = 0; i < length; i++) {
                byte value = signatureBytes[i];
                String format = "%02x";
                // Locale.ROOT keeps the hex digits ASCII whatever the device locale is.
                Locale locale = Locale.ROOT;
                Object[] args = new Object[1];
                // Masking turns the signed byte into 0..255, so a byte of -1 is formatted from 255
                // and gives "ff".
                args[0] = (value & 0xff);
                builder.append(String.format(locale, format, args));
            }

            return builder.toString();
        }
    }

    /**
     * For example, an app package "a.b" gives "a.b.depth".
     */
    public static String depthPackage(Context context) {
        return context.getPackageName() + ".depth";
    }

    /**
     * Returns true only when every check passes. The companion must report versionCode 1. The app
     * must have exactly one signature, and the companion's signature array must equal it. The
     * companion application must be enabled and request no permissions. Its named service must be
     * enabled and exported, have bit 0x2 set in its flags, and be guarded by the app package plus
     * ".permission.DEPTH". Any lookup failure, such as the companion or its service being absent,
     * is caught and reported as false.
     */
    public static boolean isDepthInstalled(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo ownInfo = packageManager.getPackageInfo(context.getPackageName(), 64);
            PackageInfo depthInfo = packageManager.getPackageInfo(depthPackage(context), 4160);
            ServiceInfo serviceInfo = packageManager.getServiceInfo(new ComponentName(depthPackage(context)
                    , "ru.evrozo.home.PhotoDepthService"), 0);
            if (depthInfo.versionCode == 1 && depthInfo.signatures != null && ownInfo.signatures != null && ownInfo.signatures.length == 1 && Arrays.equals(ownInfo.signatures, depthInfo.signatures) && depthInfo.applicationInfo.enabled && (depthInfo.requestedPermissions == null || depthInfo.requestedPermissions.length == 0) && serviceInfo.enabled && serviceInfo.exported && (serviceInfo.flags & 0x2) != 0) {
                if ((context.getPackageName() + ".permission.DEPTH").equals(serviceInfo.permission)) return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Acts only when the stored "pending" hash equals asset.sha256 and the stored byte count
     * equals asset.sizeBytes; otherwise it returns with nothing changed.
     */
    public final void completePendingInstall(AssetEntry asset) throws IOException, NoSuchAlgorithmException {
        Context context = this.activity;
        SharedPreferences preferences = context.getSharedPreferences("optional-components-install-v1", Context.MODE_PRIVATE);
        if (asset.sha256.equals(preferences.getString("pending", ""))) {
            if (asset.sizeBytes == preferences.getLong("bytes", 0L)) {
                // The snapshot for this hash is discarded first, before the file checks, and stays
                // discarded even if a later step throws.
                UpdateFile.discardSnapshot(context, asset.sha256);
                File installedFile = null;
                try {
                    File candidateFile = new File(DrawUtils.getComponentDir(context), HomeUtils.buildFileName(asset.sha256, ".apk", asset.sizeBytes));

                    // A symlink, a non-regular file or a file whose length differs from sizeBytes
                    // is treated as absent. It is then neither validated nor deleted, and the
                    // record is simply cleared.
                    if (!Files.isSymbolicLink(candidateFile.toPath()) && candidateFile.isFile()) {
                        if (candidateFile.length() == asset.sizeBytes) installedFile = candidateFile;
                    }
                } catch (IOException | IllegalArgumentException ignored) {

                }
                // A present file must pass validation and then be deleted. If either step fails,
                // IOException is thrown and the pending record stays for a later call.
                if (installedFile == null || (DrawUtils.isValidComponent(installedFile, asset.sizeBytes, asset.sha256, new AtomicBoolean()) && installedFile.delete())) {
                    // commit is synchronous and reports failure, so a lost write surfaces as
                    // IOException here instead of passing silently.
                    if (!preferences.edit().remove("pending").remove("bytes").commit()) {
                        throw new IOException();
                    }
                } else {
                    throw new IOException();
                }
            }
        }
    }

    /**
     * Without a valid license it only shows an acknowledge dialog whose text depends on
     * PremiumUi.enabled(). With a license it looks up an asset, and either a lookup exception or a
     * null result ends in showError. Otherwise the confirmation dialog's wording depends on
     * whether the companion is already installed and includes the asset's download size. Its
     * action runs a ComponentInstaller for that asset.
     */
    public final void offerInstall() {
        if (this.canShowUi() && this.installing == null) {
            Activity activity = this.activity;

            if (!HomeUtils.hasValidLicense(activity)) {
                String str = !PremiumUi.enabled()
                        ? "\u041e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0430 \u0433\u043b\u0443\u0431\u0438\u043d\u044b \u0434\u043b\u044f \u0441\u0432\u043e\u0438\u0445 \u0444\u043e\u0442\u043e \u0441\u0435\u0439\u0447\u0430\u0441 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430."
                        : "\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u044d\u0444\u0444\u0435\u043a\u0442 \u0433\u043b\u0443\u0431\u0438\u043d\u044b \u0434\u043b\u044f \u0441\u0432\u043e\u0438\u0445 \u0444\u043e\u0442\u043e \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u0432 Premium.";

                DialogHelper.showAcknowledge(activity, "\u041e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0430 \u0441\u0432\u043e\u0438\u0445 \u0444\u043e\u0442\u043e", str);
            } else {
                // Checked before the asset lookup; the result only selects the dialog title and
                // leading text.
                boolean depthInstalled = isDepthInstalled(activity);

                AssetEntry manifest;
                try {
                    String packageName = activity.getPackageName();
                    String hash = signatureHash(activity);
                    manifest = ColorUtils.findNativeLibrary(packageName, hash, Build.SUPPORTED_ABIS);
                } catch (Exception loadError) {
                    this.showError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0432\u0435\u0440\u0441\u0438\u044e \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f");
                    return;
                }

                if (manifest == null) {
                    this.showError("\u0414\u043b\u044f \u044d\u0442\u043e\u0439 \u0432\u0435\u0440\u0441\u0438\u0438 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0438\u043b\u0438 \u0430\u0440\u0445\u0438\u0442\u0435\u043a\u0442\u0443\u0440\u044b \u043a\u043e\u043c\u043f\u043e\u043d\u0435\u043d\u0442 \u0435\u0449\u0451 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d");
                } else {
                    String title;
                    String str;

                    if (depthInstalled) {
                        title = "\u041f\u0435\u0440\u0435\u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0443 \u0444\u043e\u0442\u043e?";
                        str = "\u041a\u043e\u043c\u043f\u043e\u043d\u0435\u043d\u0442 \u0443\u0436\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d. \u0415\u0433\u043e \u043c\u043e\u0436\u043d\u043e \u043f\u0435\u0440\u0435\u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c, \u0435\u0441\u043b\u0438 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0430 \u0444\u043e\u0442\u043e \u043d\u0435 \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442.\n";
                    } else {
                        title = "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0443 \u0444\u043e\u0442\u043e?";
                        str = "";
                    }
                    str = str + "\u0420\u0430\u0437\u043c\u0435\u0440 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438: " + HomeUtils.formatMegabytes(manifest.sizeBytes)
                            + ".\n\u041f\u043e\u0441\u043b\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443 \u043d\u0430 \u0442\u0435\u043b\u0435\u0432\u0438\u0437\u043e\u0440\u0435. \u041a\u043e\u043c\u043f\u043e\u043d\u0435\u043d\u0442 \u043e\u0431\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u0435\u0442 \u0444\u043e\u0442\u043e \u043d\u0430 \u0422\u0412 \u0438 \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0430\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443. \u041e\u0441\u0442\u0430\u043b\u044c\u043d\u044b\u0435 \u0447\u0430\u0441\u044b \u0438 \u043e\u0431\u043e\u0438 \u0440\u0430\u0431\u043e\u0442\u0430\u044e\u0442 \u0431\u0435\u0437 \u043d\u0435\u0433\u043e.";

                    DialogHelper.showMessage(activity, title, str, "\u0421\u043a\u0430\u0447\u0430\u0442\u044c \u0438 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c", new ComponentInstaller(this, manifest, 0));
                }
            }
        }
    }

    /**
     * Returns false if finished is set or the activity is finishing or destroyed; callers then
     * skip all UI.
     */
    public final boolean canShowUi() {

        if (finished) return false;

        Activity activity = this.activity;
        if (activity.isFinishing()) return false;

        if (this.activity.isDestroyed()) return false;

        return true;

    }

    /**
     * Does nothing when canShowUi is false. A null message is replaced by a default text before
     * the acknowledge dialog is shown.
     */
    public final void showError(String message) {
        if (!this.canShowUi()) {
            return;
        }
        Activity activity = this.activity;

        if (message == null) {
            message = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043a\u043e\u043c\u043f\u043e\u043d\u0435\u043d\u0442";
        }

        DialogHelper.showAcknowledge(activity, "\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u043a\u043e\u043c\u043f\u043e\u043d\u0435\u043d\u0442\u044b", message);

    }
}
