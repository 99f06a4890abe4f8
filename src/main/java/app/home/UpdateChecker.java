/*
 * Drives self-update: checks run on background threads, and progress is persisted as a
 * PendingUpdate whose phase moves through values such as "permission", "installing" and
 * "deferred". Downloads are hashed with SHA-256 under a size cap and a deadline, and a stored APK
 * snapshot is reused only after its hash, version, package name and signer match the installed
 * app. Installation starts the system installer under request code 89; onInstallResult handles 89,
 * and 88 resumes the update. The flags checkRunning, installPending, paused and resumeStarted,
 * plus the static updateInProgress, keep checks, resumes and installs from overlapping.
 */
package app.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.evrozo.home.ModalBackdrop;
import ru.evrozo.home.UpdateFile;

public final class UpdateChecker {
    /**
     * Shared across all instances, so a run in one activity blocks resumes started from another.
     */
    public static final AtomicBoolean updateInProgress = new AtomicBoolean();
    /**
     * Minimum gap between automatic checks; user-initiated checks ignore it.
     */
    private static final long CHECK_INTERVAL = 15 * 60_000L;
    private static final long DOWNLOAD_DEADLINE = 3 * 60_000L;
    /**
     * System property with the base address of the update manifests and APKs, so a run or a test
     * can point it at another server; without it the app's own address is used.
     */
    public static final String UPDATE_BASE_PROPERTY = "evrozo.update.base";
    public final Activity activity;
    /**
     * Set by code elsewhere; it is not read in this class.
     */
    public PendingUpdate updateRecord;
    public boolean resumeStarted;
    public boolean installPending;
    public boolean paused;
    public boolean checkRunning;
    /**
     * Compared with SystemClock.elapsedRealtime, so it is unaffected by wall-clock changes but
     * resets across reboots.
     */
    public long nextCheckTime;
    public int retryCount;
    
    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }
    public final void checkForUpdate(boolean userInitiated) {
        PendingUpdate pending = PendingUpdate.loadPending(this.activity);
        // Any stored update in a phase other than "deferred" is resumed instead of starting a new
        // check.
        if (pending != null && !pending.phase.equals("deferred")) {
            resumeUpdate(userInitiated);
            return;
        }
        // A deferred update resumes only when the user asks; automatic checks leave it alone.
        if (pending != null && userInitiated) {
            resumeUpdate(true);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Automatic checks also need the interval to have passed and the activity to be visible;
        // user checks bypass only those two conditions.
        if (this.paused || this.installPending || this.checkRunning || !userInitiated && (now < this.nextCheckTime || !isVisible())) {
            return;
        }
        this.checkRunning = true;
        // The next slot is set before the thread starts, so a failed check still waits: a check at
        // 1 000 000 ms schedules the next for 1 900 000 ms.
        this.nextCheckTime = now + CHECK_INTERVAL;
        new Thread(new UpdateCheckRunnable(this, userInitiated, 2), "home-update-check").start();
    }
    public final void recordCheckpoint(PendingUpdate checkpoint) throws IOException, NoSuchAlgorithmException {
        // Acts only if the checkpoint still matches the stored one, then deletes its snapshot
        // before clearing the record.
        Activity a = this.activity; if (!checkpoint.sameAs(PendingUpdate.loadPending(a))) return; UpdateFile.discardSnapshot(a, checkpoint.hash);
        // A failed clear is raised as an IOException so callers can treat it like any other I/O
        // failure.
        if (!PendingUpdate.clearPending(a, checkpoint)) throw new IOException("Checkpoint");
    }
    public final PackageInfo getOwnPackageInfo() throws PackageManager.NameNotFoundException {
        Context context = this.activity;
        // GET_SIGNATURES fills the signatures field that signatureDigest and getVerifiedApk
        // compare.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    }
    public final void installUpdate(PendingUpdate phase) {
        if (!isVisible()) return;
        Activity a = this.activity;
        // The phase must still be the stored one and valid at the current Unix time in seconds,
        // taking the license state into account.
        if (!phase.sameAs(PendingUpdate.loadPending(a)) || !phase.isValidAt(System.currentTimeMillis() / 1_000L, HomeUtils.hasValidLicense(a))) return;
        try {
            if (getOwnPackageInfo().versionCode >= phase.version) {
                // The installed version already reaches the target, so the flow goes straight to
                // the install-result path.
                onInstallResult(89);
                return;
            }
            if (a.getPackageManager().canRequestPackageInstalls()) {
                // The phase is saved before the installer starts; a failed save throws and ends in
                // the deferred branch below.
                if (!PendingUpdate.changePhase(a, phase, "installing")) throw new IOException();
                // RETURN_RESULT routes the outcome back under 89, and FLAG_GRANT_READ_URI_PERMISSION
                // lets the installer read the snapshot URI.
                a.startActivityForResult(new Intent("android.intent.action.INSTALL_PACKAGE").setDataAndType(UpdateFile.uri(phase.hash), "application/vnd.android.package-archive").putExtra("android.intent.extra.RETURN_RESULT", true).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 89);
                return;
            }
            if (!PendingUpdate.changePhase(a, phase, "permission")) throw new IOException();
            // installPending blocks new checks and resumes while the permission dialog is showing;
            // the dialog's buttons, cancel and dismiss listeners receive this checker and the
            // phase.
            this.installPending = true; Dialog dialog = new AlertDialog.Builder(a).setTitle("\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f").setMessage("\u0412 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 Android \u0440\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439 \u0434\u043b\u044f tvOS HOME, \u0437\u0430\u0442\u0435\u043c \u0432\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u0441\u044e\u0434\u0430. \u0421\u043a\u0430\u0447\u0430\u043d\u043d\u044b\u0439 \u0444\u0430\u0439\u043b \u0431\u0443\u0434\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d.").setNegativeButton("\u041f\u043e\u0437\u0436\u0435", new UpdateDialogListener(this, phase, 0)).setPositiveButton("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", new UpdateDialogListener(this, phase, 3)).create(); dialog.setOnCancelListener(new DeferredCancelListener(this, phase, 1)); dialog.setOnDismissListener(new DialogDismissListener2(this, 2)); ModalBackdrop.showAlert(dialog);
        } catch (Exception ignored) {
            // Any failure parks the update as deferred, so only a user-initiated check resumes it.
            PendingUpdate.changePhase(a, phase, "deferred");
            showToast("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043d\u0435 \u043d\u0430\u0447\u0430\u043b\u0430\u0441\u044c. \u0424\u0430\u0439\u043b \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d; \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u043c\u043e\u0436\u043d\u043e \u0447\u0435\u0440\u0435\u0437 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439");
        }
    }
    public final void showToast(String message) {
        Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
    }
    public static String toHex(byte[] bytes) {
        // Masking with 0xFF makes negative bytes positive, so -1 becomes "ff"; each byte always
        // yields two lowercase digits.
        StringBuilder result = new StringBuilder(); for (byte b : bytes) result.append(String.format(Locale.ROOT, "%02x", b & 0xFF)); return result.toString();
    }
    public static byte[] downloadAndHash(String fileName, int maxSize, OutputStream output) throws IOException, NoSuchAlgorithmException {
        // With redirects disabled, a 3xx reply fails the 200 check below instead of being
        // followed.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(UPDATE_BASE_PROPERTY, "https://app-host.example/updates/") + fileName).openConnection(); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setRequestProperty("Cache-Control", "no-cache"); connection.setConnectTimeout(10_000); connection.setReadTimeout(30_000);
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); long deadline = SystemClock.elapsedRealtime() + DOWNLOAD_DEADLINE;
        AtomicBoolean deadlineStopped = new AtomicBoolean();
        // The watchdog cuts the connection once the deadline has passed.
        Timer watchdog = new Timer("home-update-deadline", true);
        // Time is checked both here and in the read loop, so a stalled read and a slow but steady
        // transfer both end at the deadline.
        watchdog.schedule(new DisconnectTask(deadlineStopped, connection), DOWNLOAD_DEADLINE);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[32_768]; int size = 0;
                for (int read; (read = input.read(buffer)) != -1;) {
                    // The size is counted before writing, so the chunk that crosses maxSize is
                    // never written: with a cap of 100 000, reads totalling 98 304 plus 32 768
                    // throw.
                    size += read;
                    if (deadlineStopped.get() || SystemClock.elapsedRealtime() > deadline) throw new IOException("Download deadline");
                    if (size > maxSize) throw new IOException("Size");
                    digest.update(buffer, 0, read); output.write(buffer, 0, read);
                }
            }
            // Checked again after the stream ends, because a disconnect from the watchdog can look
            // like a normal end of stream.
            if (deadlineStopped.get() || SystemClock.elapsedRealtime() > deadline) throw new IOException("Download deadline");
            return digest.digest();
        } finally {
            // Cancelled in finally so the daemon timer never outlives the call; the caller's
            // output stream is left open.
            watchdog.cancel();
            connection.disconnect();
        }
    }
    public static String signatureDigest(PackageInfo packageInfo) throws IOException, NoSuchAlgorithmException {
        Signature[] signatures = packageInfo.signatures;
        // Exactly one signer is required; none or several are rejected.
        if (signatures == null || signatures.length != 1) throw new IOException("Signer");
        // Produces 64 hex characters: the SHA-256 of the first certificate's bytes.
        return toHex(MessageDigest.getInstance("SHA-256").digest(packageInfo.signatures[0].toByteArray()));
    }
    public final ECPublicKey loadIssuerKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException,
            InvalidParameterSpecException {
        try (InputStream assetInput = this.activity.getAssets().open("update-issuer.der"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[256]; for (int read; (read = assetInput.read(buffer)) != -1;) {
                // The key asset is capped at 256 bytes, so a larger file fails before parsing.
                if (output.size() + read > 256) throw new IOException("Update issuer size"); output.write(buffer, 0, read);
            }
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(output.toByteArray()));
            if (!(key instanceof ECPublicKey)) throw new IOException("Update issuer");
            AlgorithmParameters expectedParam = AlgorithmParameters.getInstance("EC"); expectedParam.init(new ECGenParameterSpec("secp256r1")); ECParameterSpec expected = expectedParam.getParameterSpec(ECParameterSpec.class); ECParameterSpec actual = ((ECPublicKey) key).getParams();
            // Order and generator are compared with those of secp256r1, so keys on other curves
            // are rejected.
            if (!expected.getOrder().equals(actual.getOrder()) || !expected.getGenerator().equals(actual.getGenerator())) throw new IOException("Update issuer curve");
            return (ECPublicKey) key;
        } catch (FileNotFoundException ignored) {
            // A missing asset yields null, so callers must handle the absence of a key.
            return null;
        }
    }
    public final void onInstallResult(int requestCode) {
        // Other request codes are ignored, and so is every result while paused.
        if (requestCode != 88 && requestCode != 89 || paused) return;
        if (requestCode == 88) {
            // resumeStarted is cleared so the resume that follows is allowed again.
            resumeStarted = false;
            resumeUpdate(true);
            return;
        }
        PendingUpdate phase = PendingUpdate.loadPending(activity); if (phase == null) return;
        // checkRunning is set before the thread starts so concurrent checks and resumes back off
        // at once.
        checkRunning = true;
        new Thread(new UpdateTask(this,phase,2),"home-update-result").start();
    }
    public final void resumeUpdate(boolean userInitiated) {
        if (paused || checkRunning || installPending || updateInProgress.get() || !isVisible()) return; PendingUpdate forcedPhase = PendingUpdate.loadPending(activity);
        if (forcedPhase == null) return;
        // An automatic resume runs at most once until resumeStarted is cleared, and never for a
        // deferred update.
        if (!userInitiated && (resumeStarted || forcedPhase.phase.equals("deferred"))) return;
        resumeStarted = true; checkRunning = true; new Thread(new UpdateRunnable(this,forcedPhase,userInitiated,1),"home-update-resume").start();
    }
    public final File getVerifiedApk(PendingUpdate checkpoint, PackageInfo currentPackage) throws IOException, NoSuchAlgorithmException {
        // The checkpoint's channel must equal the signer digest of the installed app.
        if (!checkpoint.isValid() || !signatureDigest(currentPackage).equals(checkpoint.channel)) throw new IOException("Channel");
        Activity a = this.activity;
        String hash = checkpoint.hash;
        File apk;
        // Reuse a verified snapshot; a stale one is deleted and reported as missing.
        synchronized (UpdateFile.class) {
            // The returned URI is not used; only the snapshot file path below is checked.
            UpdateFile.uri(hash);
            apk = new File(UpdateFile.directory(a), hash.concat(".apk"));
            // exists() is false for a dangling symlink, so symlinks are tested separately and
            // still get removed.
            if (apk.exists() || Files.isSymbolicLink(apk.toPath())) {
                if (!UpdateFile.hashMatches(apk, hash)) {
                    // Only a regular file or a symlink is deleted; any other entry at that path,
                    // or a failed delete, throws.
                    if (!apk.isFile() && !Files.isSymbolicLink(apk.toPath()) || !Files.deleteIfExists(apk.toPath())) throw new IOException("Invalid update snapshot path");
                    apk = null;
                }
            } else {
                apk = null;
            }
        }
        // Null means no usable snapshot exists, so the caller must download the APK again.
        if (apk == null) return null;
        PackageInfo downloaded = this.activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        // The archive must have exactly the checkpoint's version, the same package name and an
        // identical signature array, or it is rejected.
        if (downloaded == null || downloaded.versionCode != checkpoint.version || !currentPackage.packageName.equals(downloaded.packageName) || !Arrays.equals(currentPackage.signatures, downloaded.signatures)) throw new IOException("Signature"); return apk;
    }
    public final boolean isVisible() {
        // The activity must be unpaused, not finishing or destroyed, and hold window focus.
        return !paused && !this.activity.isFinishing() && !this.activity.isDestroyed() && this.activity.hasWindowFocus();
    }
}
