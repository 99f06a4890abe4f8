/*
 * Runnable that carries entries, parameters, a key and a label, and passes them to
 * FilmSelectionTask.dispatch when run. It checks the host at run time, so a dispatch queued
 * earlier is skipped if the host is loading or its activity is finishing or destroyed.
 */
package app.home;

import java.util.HashMap;
import java.util.Map;

/** Forwards deferred results to a handler unless the host is stopped or its activity is closing. */
public final class SafeDispatch implements Runnable {
    public final ContentLoader host;
	public final FilmSelectionTask handler;
    public final Entry[] items;
    public final Map params;
    public final String key;
    public final String label;

    public SafeDispatch(ContentLoader host, FilmSelectionTask handler, Entry[] items, HashMap params, String key, String label) {
        this.host = host;
		this.handler = handler;
        this.items = items;
        this.params = params;
        this.key = key;
        this.label = label;
    }

    @Override
    public final void run() {
        ContentLoader host = this.host;
        FilmSelectionTask handler = this.handler;
        Entry[] items = this.items;
        Map params = this.params;
        String key = this.key;
        String label = this.label;
        if (!host.loading && !host.activity.isFinishing() && !host.activity.isDestroyed()) {
            // The cast back to HashMap holds because the constructor accepts only a HashMap.
            handler.dispatch(items, (HashMap) params, key, label);
        }
    }
}
