/*
 * Runnable that drives the update flow for the update checker in three steps chosen by kind. Kind
 * 0 skips versions already installed and checks the entitlement. If no verified copy exists, it
 * downloads and hash-checks the APK. It then marks the pending update ready and posts kind 1 with
 * runOnUiThread. Kind 1 installs the ready update if the checker is visible, or otherwise keeps it
 * in updateRecord. Any other kind compares the installed package's signature digest with the
 * update channel, then records a checkpoint or defers the update.
 */
package app.home;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.evrozo.home.UpdateFile;

public final class UpdateTask implements java.lang.Runnable {
    public final UpdateChecker owner;
    public final PendingUpdate pending;
    public final int kind;

    public UpdateTask(UpdateChecker owner, PendingUpdate pending, int kind) {
        this.owner = owner;
        this.pending = pending;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                PendingUpdate update = pending;
                Activity activity = owner.activity;
                File appUpdate = null;
                try {
                    try {
                        PackageInfo current = owner.getOwnPackageInfo();
                        // An update whose version is not above the installed versionCode is
                        // recorded and reported with result code 2; the finally block still clears
                        // updateInProgress on this return.
                        if (current.versionCode >= update.version) {
                            owner.recordCheckpoint(update);
                            activity.runOnUiThread(new InstallResultRunnable(owner, 2));
                            return;
                        }
                        long now = System.currentTimeMillis() / 1000L;
                        // Any exception in this block, including the labelled IOExceptions, ends
                        // in the catch below, which sets the phase to deferred and reports result
                        // code 3.
                        if (!update.isValidAt(now, HomeUtils.hasValidLicense(activity))) {
                            throw new IOException("Entitlement");
                        }
                        if (owner.getVerifiedApk(update, current) == null) {
                            // The temp file is created in the cache dir and deleted in finally,
                            // whether or not the download succeeds.
                            appUpdate = File.createTempFile(
                                    "pending-update-",
                                    ".apk",
                                    activity.getCacheDir());
                            try (FileOutputStream out = new FileOutputStream(appUpdate)) {
                                // Example: channel "abc", premium true and version 42 give
                                // "abc-premium-42.apk".
                                String objectName = update.channel
                                        + (update.premium ? "-premium" : "")
                                        + "-" + update.version
                                        + ".apk";
                                byte[] bytes = UpdateChecker.downloadAndHash(objectName, 100663296, out);
                                String actual = UpdateChecker.toHex(bytes);
                                if (!actual.equals(update.hash)) {
                                    throw new IOException("Digest");
                                }
                            }
                            // Runs after the try-with-resources has closed the stream, so the
                            // stored file is complete; getVerifiedApk is then checked again to
                            // confirm the stored copy is found.
                            UpdateFile.storeVerified(activity, appUpdate, update.hash);
                            PackageInfo verifiedPackage = owner.getOwnPackageInfo();
                            if (owner.getVerifiedApk(update, verifiedPackage) == null) {
                                throw new IOException("Snapshot");
                            }
                        }
                        // Validity is checked again with a fresh time because time has passed
                        // during the download; the phase moves to ready only if the update is
                        // still valid and the phase change succeeds.
                        now = System.currentTimeMillis() / 1000L;
                        if (!update.isValidAt(now, HomeUtils.hasValidLicense(activity))
                                || !PendingUpdate.changePhase(activity, update, "ready")) {
                            throw new IOException("Pending changed");
                        }
                        activity.runOnUiThread(new UpdateTask(owner, update, 1));
                    } catch (Exception error) {
                        PendingUpdate.changePhase(activity, update, "deferred");
                        activity.runOnUiThread(new InstallResultRunnable(owner, 3));
                    }
                } finally {
                    if (appUpdate != null) {
                        appUpdate.delete();
                    }
                    UpdateChecker.updateInProgress.set(false);
                }
                return;
            }
            case 1: {
                // checkRunning is cleared before the paused check, so a paused checker ends its
                // check without installing or storing the update.
                owner.checkRunning = false;
                if (owner.paused) {
                    return;
                }
                boolean available = owner.isVisible();
                PendingUpdate readyUpdate = pending;
                if (available) {
                    owner.installUpdate(readyUpdate);
                    return;
                }
                // When the checker is not visible, the update is kept in updateRecord instead of
                // being installed now.
                owner.updateRecord = readyUpdate;
                return;
            }
            default: {
                PendingUpdate update = pending;
                Activity activity = owner.activity;
                try {
                    PackageInfo current = owner.getOwnPackageInfo();
                    String digest = UpdateChecker.signatureDigest(current);
                    // A digest that differs from update.channel throws into the catch, which
                    // reports result code 1 and changes no phase.
                    if (!digest.equals(update.channel)) {
                        throw new IOException();
                    }

                    boolean alreadyInstalled = current.versionCode >= update.version;
                    if (alreadyInstalled) {
                        owner.recordCheckpoint(update);
                    } else {
                        PendingUpdate.changePhase(activity, update, "deferred");
                    }

                    activity.runOnUiThread(new UpdateCheckRunnable(owner, alreadyInstalled, 1));
                    return;
                } catch (Exception error) {
                    activity.runOnUiThread(new InstallResultRunnable(owner, 1));
                    return;
                }
            }
        }
    }
}
