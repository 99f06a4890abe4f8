/*
 * Captures every argument of a SettingsHost.verifyApproval call so the check can be handed off and
 * run later as a plain Runnable. run passes the arguments back in the same order the constructor
 * received them.
 */
package app.home;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DeferredTaskRunnable implements Runnable {
	public final Runnable task;
	public final AtomicBoolean done;
	public final AdbShellClient callback;
	public final boolean retry;
	public final Runnable[] pending;
	public final boolean force;
	public final SettingsHost owner;
	public final String key;
	public final String name;

	public DeferredTaskRunnable(final SettingsHost c, final ActionRunnable t, final Runnable[] p, final AtomicBoolean d, final String k, final String n, final AdbShellClient u, final boolean f, final boolean r) {
		owner = c;
		task = t;
		pending = p;
		done = d;
		key = k;
		name = n;
		callback = u;
		force = f;
		retry = r;
	}

	@Override
	public void run() {
		// The cast back to ActionRunnable matches the constructor, which accepts only an
		// ActionRunnable for the task.
		SettingsHost.verifyApproval(owner, (ActionRunnable) task, pending, done, key, name, callback, force, retry);
	}
}
