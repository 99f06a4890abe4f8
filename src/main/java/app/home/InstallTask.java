/*
 * A Runnable that carries one of three jobs, chosen by mode, and reads its generic fields
 * differently for each job. Mode 0 asks a PremiumManager for a checkout link. Mode 1 re-enables a
 * package and component through an ADB shell once the target is confirmed to still be a candidate,
 * then reports to the UI thread. Any other mode finishes a DepthComponentInstaller step: it clears
 * a pending task, then either opens the system package installer or queues a ComponentInstaller.
 * The casts in run must match what the constructors stored.
 */
package app.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class InstallTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object subject;
    public final Serializable data;
    public final Object extra;

    /**
     * subject is typed Comparable so it can hold a String (mode 0) or a Uri (default mode); in the
     * default mode data must be an AtomicBoolean, extra an AssetEntry and owner a
     * DepthComponentInstaller.
     */
    public InstallTask(Object owner, Serializable data, Object extra, Comparable subject, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.data = data;
        this.extra = extra;
        this.subject = subject;
    }

    @Override
    public final void run() {
        String message;
        switch (this.mode) {
            case 0:
                ((PremiumManager) this.owner).requestLink("checkout", (String) this.data, (String) this.extra, (String) this.subject);
                return;
            case 1:
                AppShortcut target = (AppShortcut) this.subject;
                String packageName = (String) this.data;
                String componentName = (String) this.extra;
                HomeReturnController controller = (HomeReturnController) this.owner;
                Activity activity = controller.activity;
                AtomicBoolean busy = HomeReturnController.busy;
                // try-with-resources closes the shell client before finally clears the shared busy
                // flag, so busy is reset after success and after every failure.
                try (AdbShellClient shell = new AdbShellClient(activity)) {
                    ArrayList candidates = controller.findCandidates();
                    ComponentName component = target.component;
                    Iterator iterator = candidates.iterator();
                    // The target must still be among the candidates
                    do {
                        if (!iterator.hasNext()) {
                            // If the target is gone, the job fails through the catch below and
                            // neither pm command runs.
                            throw new IllegalStateException();
                        }
                    } while (!((AppShortcut) iterator.next()).component.equals(component));
                    // The package is enabled before its component; the component name is wrapped
                    // in single quotes for the shell.
                    shell.runShell("pm enable --user 0 " + packageName);
                    shell.runShell("pm enable --user 0 '" + componentName + "'");
                    // A null message tells the UI runnable that the job succeeded.
                    message = null;
                } catch (Exception error) {
                    message = "Android не подтвердил включение штатного экрана. Проверьте отладку и разрешение подключения. tvOS HOME остаётся доступен.";
                } finally {
                    busy.set(false);
                }
                // Posted to the UI thread after busy is already false, with either the null
                // message or the error text, and type 10.
                activity.runOnUiThread(new MultiActionRunnable(controller, message, 10));
                return;
            default:
                Uri uri = (Uri) this.subject;
                DepthComponentInstaller depthComponentInstaller = (DepthComponentInstaller) this.owner;
                AtomicBoolean atomicBoolean = depthComponentInstaller.installing;
                AtomicBoolean atomicBoolean2 = (AtomicBoolean) this.data;
                // Pending state is cleared only while the installer's current flag is the one
                // captured for this task; its queued runnable then runs once and is dropped.
                if (atomicBoolean == atomicBoolean2) {
                    depthComponentInstaller.installing = null;
                    MultiActionRunnable multiActionRunnable = depthComponentInstaller.task;
                    if (multiActionRunnable != null) {
                        depthComponentInstaller.task = null;
                        multiActionRunnable.run();
                    }
                }
                boolean canShowUi = depthComponentInstaller.canShowUi();
                Executor executor = depthComponentInstaller.executor;
                AssetEntry assetEntry = (AssetEntry) this.extra;
                // The system installer is tried only if UI can be shown and the flag is not set.
                // FLAG_GRANT_READ_URI_PERMISSION grants read access to the package URI.
                if (canShowUi && !atomicBoolean2.get()) {
                    Activity activity2 = depthComponentInstaller.activity;
                    if (HomeUtils.hasValidLicense(activity2)) {
                        try {
                            // The install result comes back to the activity under request code 86;
                            // once the installer has launched, the job ends here.
                            activity2.startActivityForResult(new Intent("android.intent.action.INSTALL_PACKAGE").setDataAndType(uri, "application/vnd.android.package-archive").putExtra("android.intent.extra.RETURN_RESULT", true).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 86);
                            return;
                        } catch (Exception unused) {
                            try {
                                // If the installer cannot be opened, a type-1 ComponentInstaller
                                // is still queued, a rejected submission is ignored, and an error
                                // asking the user to allow installs is shown.
                                executor.execute(new ComponentInstaller(depthComponentInstaller, assetEntry, 1));
                            } catch (RejectedExecutionException unused2) {
                            }
                            depthComponentInstaller.showError("Не удалось открыть установщик. Разрешите установку приложений для tvOS HOME в настройках ТВ");
                            return;
                        }
                    }
                }
                // This runs when no UI can be shown, the flag is set, or the license is not valid;
                // a rejected submission is dropped silently.
                try {
                    executor.execute(new ComponentInstaller(depthComponentInstaller, assetEntry, 1));
                    return;
                } catch (RejectedExecutionException unused3) {
                    return;
                }
        }
    }

    /**
     * Mode-1 constructor: the controller is the owner, the shortcut is the subject, and the
     * package and component names go into data and extra.
     */
    public InstallTask(HomeReturnController controller, AppShortcut appShortcut, String packageName, String componentName) {
        this.mode = 1;
        this.owner = controller;
        this.subject = appShortcut;
        this.data = packageName;
        this.extra = componentName;
    }
}
