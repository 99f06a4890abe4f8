/*
 * Force-stops one package over an adb shell connection, for the profile that was active when the
 * job was scheduled. It takes a waiting client for the same profile and package list or opens a
 * new one, and publishes it in the shared reference while working. Profile, package list, approval
 * and feature switches are checked before the shell identity check and again before the stop,
 * since they can change while the shell is busy. Every exit clears the reference, releases the
 * attempt and posts a callback to the handler. Only a path that sent the stop posts DeferredTask2
 * with the stop result.
 */
package app.home;

import android.content.SharedPreferences;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public final class ProfileCloseTask implements Runnable {
    public final SettingsHost host;
    public final String expectedProfile;
    public final String expectedPackages;
    public final AtomicReference cref;
    public final AtomicBoolean cancelled;
    public final String targetPackage;
    public final int attemptId;
    public final Runnable callback;
    public final boolean restarted;

    public ProfileCloseTask(SettingsHost host, String expectedProfile, String expectedPackages,
            AtomicReference adbRef, AtomicBoolean cancelled, String packageName, int attemptId,
            StopConfirmTask callback, boolean restarted) {
        this.host = host;
        this.expectedProfile = expectedProfile;
        this.expectedPackages = expectedPackages;
        this.cref = adbRef;
        this.cancelled = cancelled;
        this.targetPackage = packageName;
        this.attemptId = attemptId;
        this.callback = callback;
        this.restarted = restarted;
    }

    @Override
    public final void run() {
        boolean stopped = false;
        String apps = this.expectedProfile;
        String packages = this.expectedPackages;
        AtomicReference adbRef = this.cref;
        AtomicBoolean canceled = this.cancelled;
        String pkg = this.targetPackage;
        int attempt = this.attemptId;
        Runnable cb = this.callback;
        boolean first = this.restarted;
        SharedPreferences prefs = host.activityPrefs;
        com.google.zxing.qrcode.encoder.ProfileStore store = host.profileStore;
        Handler handler = host.handler;

        AdbShellClient client = null;
        // Becomes true only once the force-stop commands were sent to the shell
        boolean forceStopSent = false;
        try {
            // A client left waiting for this exact profile and package list is reused; otherwise a
            // fresh one is created.
            client = SettingsHost.takePending(apps, packages);
            if (client == null) {
                client = new AdbShellClient(host.activity.getApplicationContext(), 2);
            }
            // While set, the shared reference exposes the live client outside this task.
            adbRef.set(client);
            if (!canceled.get() && host.isActive()
                    && host.isExtraEnabled("extraAppClose")
                    && host.isApprovedSelection()) {
                store.load();
                if (apps.equals(((HomeConfig) store.data).activeProfile)
                        && packages.equals(BenchmarkHost.readString(prefs, "extraClosePackages"))
                        && host.getApprovedPackages().contains(pkg)
                        && host.isCandidatePackage(pkg)) {
                    // The shell's reported user id is checked first; any other answer ends the run
                    // without a stop.
                    String id = client.runShell("id -u");
                    // The shell must run as the adb shell user
                    if ("2000".equals(id)) {
                        if (!canceled.get() && host.isActive()
                                && host.isExtraEnabled("extraAppClose")
                                && host.isApprovedSelection()
                                && host.isCandidatePackage(pkg)) {
                            store.load();
                            if (apps.equals(((HomeConfig) store.data).activeProfile)
                                    && packages.equals(BenchmarkHost.readString(prefs, "extraClosePackages"))
                                    && host.getApprovedPackages().contains(pkg)) {
                                client.runShell("am force-stop --user 0 " + pkg);
                                String output = client.runShell("dumpsys package " + pkg);
                                // Success is read from dumpsys as a User 0 line containing
                                // stopped=true. Null or unmatched output leaves stopped false,
                                // while the stop still counts as sent.
                                if (output != null) {
                                    if (Pattern
                                            .compile("(?m)^\\s*User 0: [^\\r\\n]*\\bstopped=true\\b")
                                            .matcher(output).find()) {
                                        stopped = true;
                                    }
                                }
                                forceStopSent = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any error the client is closed, the attempt released, and a StopConfirmTask
            // posted that carries no stop result.
            adbRef.set(null);
            if (client != null) {
                SettingsHost.closeAppAsync(client);
            }
            host.releaseRequest(attempt);
            handler.post(new StopConfirmTask(host, (StopConfirmTask) cb, canceled, first));
            return;
        } catch (Throwable th) {
            adbRef.set(null);
            if (client != null) {
                SettingsHost.closeAppAsync(client);
            }
            host.releaseRequest(attempt);
            handler.post(new StopConfirmTask(host, (StopConfirmTask) cb, canceled, first));
            throw th;
        }
        adbRef.set(null);
        if (!forceStopSent) {
            SettingsHost.closeAppAsync(client);
            host.releaseRequest(attempt);
            handler.post(new StopConfirmTask(host, (StopConfirmTask) cb, canceled, first));
            return;
        }
        if (stopped && !canceled.get() && host.isActive()
                && host.isExtraEnabled("extraAppClose")
                && host.isApprovedSelection()) {
            store.load();
            if (apps.equals(((HomeConfig) store.data).activeProfile)
                    && packages.equals(BenchmarkHost.readString(prefs, "extraClosePackages"))) {
                // When the stop worked and the same profile and packages still apply, the client
                // is kept for the next home close instead of being closed.
                SettingsHost.armNextHomeClose(client, apps, packages);
            } else {
                SettingsHost.closeAppAsync(client);
            }
        } else {
            SettingsHost.closeAppAsync(client);
        }
        // The attempt is released on this thread before the callback is posted, so the callback
        // runs with it already freed.
        host.releaseRequest(attempt);
        handler.post(new DeferredTask2(host, (StopConfirmTask) cb, canceled, stopped, first));
    }
}
