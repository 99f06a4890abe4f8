/*
 * Checks the update, licence, QR and optional-component paths against local servers whose base
 * URLs reach the app through system properties, cleared after every test. Update tests publish an
 * APK under the channel derived from the SHA-256 of the fake signing certificate. They give the
 * app's own package that signer, register parsed archive info at the path the download will have,
 * and start the activity so that its automatic check runs. Background work is awaited with
 * waitFor, which idles the main looper between polls, and installer collects the install intent
 * the app starts.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import app.home.stubs.LicenseServerStub;
import app.home.stubs.UpdateServerStub;
import ru.evrozo.home.MainActivity;
import ru.evrozo.home.UpdateFile;

/** Free updates through the app's UpdateChecker, the closed licence and premium gates, QR codes, depth clean-up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-tvdpi")
public class PremiumUpdateTest {
    /**
     * A fresh folder per test; each server gets a new subfolder for its published files.
     */
    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    /**
     * Bytes of the fake signing certificate; their SHA-256 names the update channel and the
     * component signer.
     */
    private static final byte[] SIGNER = "test signing certificate".getBytes();

    @After
    public void clearServers() {
        // Both properties tell the app where its servers are; clearing them keeps one test's
        // server URL out of the next.
        System.clearProperty(UpdateChecker.UPDATE_BASE_PROPERTY);
        System.clearProperty(HomeModel.API_PROPERTY);
    }

    @Test
    public void freeUpdateIsDownloadedVerifiedServedAndInstalled() throws Exception {
        final byte[] apk = "update apk version 2".getBytes();
        try (UpdateServerStub server = new UpdateServerStub(temp.newFolder(), 0)) {
            // publish writes version 2 with its release notes into the server folder and returns
            // the APK's hex SHA-256, the name the app's download is expected to have.
            final String sha = UpdateServerStub.publish(server.folder, channel(), 2, apk, "Исправления");
            final MainActivity activity = startWithUpdateServer(server, sha, 2);
            final Dialog offer = offerDialog(activity);
            // The offer shows the release notes given to publish; its positive button then accepts
            // the update.
            assertTrue(StartTest.contains(offer.getWindow().getDecorView(), "Исправления"));
            ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            final ShadowActivity.IntentForResult started = installer(activity);
            assertNotNull("installer not started", started);
            assertEquals(89, started.requestCode);
            final Uri uri = started.intent.getData();
            // The installer receives a content Uri built from the hash.
            assertEquals(UpdateFile.uri(sha), uri);
            // Left open: closing a ParcelFileDescriptor here needs --add-opens java.base/java.io.
            final InputStream served = activity.getContentResolver().openInputStream(uri);
            // The bytes served through the content resolver equal the published APK.
            assertTrue(Arrays.equals(apk, served.readAllBytes()));
            // Once the installer starts, the pending update is in the installing phase.
            assertEquals("installing", PendingUpdate.loadPending(activity).phase);
        }
    }

    @Test
    public void tamperedUpdateIsRefused() throws Exception {
        try (UpdateServerStub server = new UpdateServerStub(temp.newFolder(), 0)) {
            final String sha = UpdateServerStub.publish(server.folder, channel(), 2, "genuine".getBytes(), "");
            // Overwrites the published file, named channel-version.apk, after its hash was taken,
            // so the download no longer matches sha.
            Files.write(new File(server.folder, channel() + "-2.apk").toPath(), "tampered".getBytes());
            final MainActivity activity = startWithUpdateServer(server, sha, 2);
            ((AlertDialog) offerDialog(activity)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Null here means the update work ended without starting an installer.
            assertNull(installer(activity));
            // The mismatching download is not kept under the expected name.
            assertFalse(new File(UpdateFile.directory(activity), sha + ".apk").exists());
            // The pending update falls back to the deferred phase.
            assertEquals("deferred", PendingUpdate.loadPending(activity).phase);
        }
    }

    @Test
    public void licenceStaysClosedAndPremiumOpensNothing() throws Exception {
        try (LicenseServerStub server = new LicenseServerStub(0)) {
            System.setProperty(HomeModel.API_PROPERTY, server.baseUrl());
            final MainActivity activity = AppRun.start();
            final PremiumManager premium = activity.ambientController;
            // The licence refresh the app started on resume ends unrestored; signed requests stop
            // at the device key (no AndroidKeyStore here), the tariff request at the server's 403.
            assertTrue(premium.throttle.millis > 0);
            // Waits for the background link attempt to end before counting server requests.
            waitFor(() -> !premium.linkInProgress);
            assertThrows(Exception.class, () -> premium.store.refreshLicense(null));
            assertEquals("HTTP 403", assertThrows(IOException.class, HomeModel::getPriceCatalog).getMessage());
            // One request reached the server, the tariff call above.
            assertEquals(1, server.requests.get());
            // The stored licence, the manager and the UNSET source all report no premium.
            assertFalse(HomeUtils.hasValidLicense(activity));
            assertFalse(premium.isPremiumActive());
            assertFalse(PremiumEventSource.UNSET.isPremiumActive());

            final Dialog before = ShadowDialog.getLatestDialog();
            // The gate refuses without a dialog: the latest dialog is the same object as before.
            assertFalse(MainActivity.checkPremium(activity));
            AppRun.settle();
            assertSame(before, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void qrCodeScansBackToItsText() throws Exception {
        final String url = "https://pay.example/p/AbC123xyz";
        // The encoder returns a 512×512 bitmap whose top-left pixel is opaque white.
        final Bitmap qr = PremiumManager.encodeQrBitmap(url);
        assertEquals(512, qr.getWidth());
        final int[] pixels = new int[512 * 512];
        qr.getPixels(pixels, 0, 512, 0, 0, 512, 512);
        assertEquals(0xFFFFFFFF, pixels[0]);
        // Decoding the raw ARGB pixels with ZXing's reader proves the code can be scanned.
        final BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(512, 512, pixels)));
        assertEquals(url, new QRCodeReader().decode(image).getText());
    }

    @Test
    public void finishedDepthInstallDeletesItsFiles() throws Exception {
        // Sets up a finished optional-component install: the APK in the component directory, the
        // same bytes stored as a verified update file, and the hash and size in the install
        // preferences.
        final MainActivity activity = AppRun.start();
        final byte[] apk = "depth component".getBytes();
        final String sha = UpdateServerStub.sha256Hex(apk);
        // Signer digest, ABI, APK hash and length of the component.
        final AssetEntry asset = new AssetEntry(UpdateServerStub.sha256Hex(SIGNER), "arm64-v8a", sha, apk.length);
        final File stored = new File(DrawUtils.getComponentDir(activity), sha + ".apk");
        Files.write(stored.toPath(), apk);
        final File copy = temp.newFile();
        Files.write(copy.toPath(), apk);
        UpdateFile.storeVerified(activity, copy, sha);
        activity.getSharedPreferences("optional-components-install-v1", 0).edit()
                .putString("pending", sha).putLong("bytes", apk.length).commit();
        // Completing the install must delete both files and the pending key.
        activity.optionalInstaller.completePendingInstall(asset);
        assertFalse(stored.exists());
        assertFalse(new File(UpdateFile.directory(activity), sha + ".apk").exists());
        assertFalse(activity.getSharedPreferences("optional-components-install-v1", 0).contains("pending"));
    }

    /**
     * The channel is the hex SHA-256 of the signer bytes.
     */
    private static String channel() throws Exception {
        return UpdateServerStub.sha256Hex(SIGNER);
    }

    /** The TV's package state (signer, installs allowed, the parsed snapshot: Robolectric parses no APK). */
    private MainActivity startWithUpdateServer(UpdateServerStub server, String sha, int version) throws Exception {
        // Set before the activity starts, since its first window focus already runs the update
        // check.
        System.setProperty(UpdateChecker.UPDATE_BASE_PROPERTY, server.baseUrl());
        final Context app = RuntimeEnvironment.getApplication();
        final ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Editing the package manager's internal record gives the running app this signer.
        final PackageInfo own = packages.getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = new Signature[] {new Signature(SIGNER)};
        // Lets the app's install-permission check pass.
        packages.setCanRequestPackageInstalls(true);
        final PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = version;
        archive.signatures = own.signatures;
        // Registered at the download's exact path, directory/sha.apk, so checks of the downloaded
        // file see this version and the same signer.
        packages.setPackageArchiveInfo(new File(UpdateFile.directory(app), sha + ".apk").getPath(), archive);
        // AppRun gives the home window focus, which starts the automatic update check.
        final MainActivity activity = AppRun.start();
        return activity;
    }

    private static Dialog offerDialog(MainActivity activity) throws Exception {
        // Waits until the latest dialog is showing the update offer, then returns it.
        waitFor(() -> {
            final Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && StartTest.contains(d.getWindow().getDecorView(), "Доступно обновление");
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The installer request the app started, or null once the update work ended without one. */
    private static ShadowActivity.IntentForResult installer(MainActivity activity) throws Exception {
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            // Drains all started-for-result intents each poll, keeping an INSTALL_PACKAGE one.
            for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if ("android.intent.action.INSTALL_PACKAGE".equals(next.intent.getAction())) found[0] = next;
            }
            // Also stops once neither the update nor the check is running, so a refused update
            // ends the wait instead of timing out.
            return found[0] != null || !UpdateChecker.updateInProgress.get() && !activity.externalStorage.checkRunning;
        });
        return found[0];
    }

    /** Waits up to 10 s for background threads, running the main looper meanwhile. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round idles the looper by 10 ms of Robolectric's clock and sleeps 20 ms of real
        // time for worker threads; 500 rounds give the 10 s before AssertionError.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
