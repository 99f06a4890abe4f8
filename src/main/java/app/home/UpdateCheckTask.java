/*
 * Two unrelated follow-up tasks share this class, and the constructor chooses which one runs. Mode
 * 0 applies a picked item to a FilePicker as a "photo" source only if the picker is still showing,
 * its requestSeq still equals versionCode, and its currentWallpaper() still equals packageName.
 * Mode 1 looks up a native library asset for this app's package, signature hash and supported
 * ABIs. It completes the installer's pending install only when the asset's sha256 and sizeBytes
 * equal packageName and versionCode.
 */
package app.home;

import android.content.Context;
import android.os.Build;

public final class UpdateCheckTask implements Runnable {
    public final Object target;
    public final String packageName;
    public final long versionCode;
    public final int mode;

    public UpdateCheckTask(FilePicker target, long versionCode, String packageName) {
        this.mode = 0;
        this.target = target;
        this.versionCode = versionCode;
        this.packageName = packageName;
    }

    public UpdateCheckTask(DepthComponentInstaller target, String packageName, long versionCode) {
        this.mode = 1;
        this.target = target;
        this.packageName = packageName;
        this.versionCode = versionCode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                FilePicker owner = (FilePicker) this.target;
                if (owner.isShowing() && this.versionCode == owner.requestSeq && this.packageName.equals(owner.currentWallpaper())) {
                    owner.setSource(this.packageName, "photo");
                    return;
                }
                return;
            default:
                DepthComponentInstaller installer = (DepthComponentInstaller) this.target;
                String pkg = this.packageName;
                long version = this.versionCode;
                Context context = installer.activity;
                try {
                    AssetEntry match = ColorUtils.findNativeLibrary(context.getPackageName(), DepthComponentInstaller.signatureHash(context), Build.SUPPORTED_ABIS);
                    // A missing or mismatched asset returns here without posting the refresh
                    // below.
                    if (match == null || !match.sha256.equals(pkg) || match.sizeBytes != version) {
                        return;
                    }
                    installer.completePendingInstall(match);
                } catch (Exception e) {
                    // lookup or install failures still refresh the UI below
                }
                // Reached after a successful install and after any caught exception.
                installer.mainHandler.post(new SetupRunnable(installer, 3));
                return;
        }
    }
}
