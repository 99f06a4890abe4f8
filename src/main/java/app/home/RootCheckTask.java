/*
 * Background task that checks whether an ADB shell connection runs as uid 2000. It marks itself
 * running, creates the client and publishes it in the shared reference while it works. It then
 * reloads the profile store, and only if the task is not cancelled, the host is active and the
 * active profile equals expected does it run "id -u". On every exit path it clears the reference,
 * releases its request token and posts a follow-up to the host's handler. That follow-up is
 * ChainedRunnable on failure and DeferredTaskRunnable, carrying the shell-user flag, on success.
 */
package app.home;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class RootCheckTask implements Runnable {
    public final String expected;
    public final String label;
    public final Runnable[] callbacks;
    public final AtomicBoolean cancelled;
    public final SettingsHost host;
    public final Runnable onDone;
    public final AtomicReference result;
    public final AtomicBoolean running;
    public final boolean notify;
    public final int token;

    public RootCheckTask(SettingsHost host, AtomicBoolean running, AtomicReference result, AtomicBoolean cancelled, String expected, int token, ActionRunnable onDone, Runnable[] callbacks, String label, boolean notify) {
        this.host = host;
        this.running = running;
        this.result = result;
        this.cancelled = cancelled;
        this.expected = expected;
        this.token = token;
        this.onDone = onDone;
        this.callbacks = callbacks;
        this.label = label;
        this.notify = notify;
    }

    @Override
    public final void run() {
        running.set(true);
        AdbShellClient client = null;
        boolean isShellUser = false;
        try {
            client = new AdbShellClient(host.activity.getApplicationContext(), 60);
            result.set(client);
            // Cancellation, an inactive host or a different profile skips the check, leaving
            // isShellUser false while still taking the success path.
            if (!cancelled.get() && host.isActive()) {
                host.profileStore.load();
                if (expected.equals(((HomeConfig) host.profileStore.data).activeProfile)) {
                    // uid 2000 is the Android shell user
                    isShellUser = "2000".equals(client.runShell("id -u"));
                }
            }
        } catch (Exception err) {
            // On an Exception, the client may be null if its construction failed; ChainedRunnable
            // receives it and the task returns normally.
            result.set(null);
            host.releaseRequest(token);
            host.handler.post(new ChainedRunnable(host, (ActionRunnable) onDone, callbacks, cancelled, expected, label, client, notify));
            return;
        } catch (Throwable err) {
            // Errors go through the same cleanup and post, then are rethrown so the failure still
            // reaches the thread.
            result.set(null);
            host.releaseRequest(token);
            host.handler.post(new ChainedRunnable(host, (ActionRunnable) onDone, callbacks, cancelled, expected, label, client, notify));
            throw err;
        }
        result.set(null);
        host.releaseRequest(token);
        host.handler.post(new DeferredTaskRunnable(host, (ActionRunnable) onDone, callbacks, cancelled, expected, label, client, isShellUser, notify));
    }
}
