/*
 * Starts a CinemaHub file list request when run. It marks the hub deferred and wraps the result
 * handling in a FilmSelectionTask. Then it either reports an unavailable server right away or
 * submits a FileListTask to the content loader's executor, with a copy of the source items and the
 * destination list.
 */
package app.home;

import java.util.List;

public final class SendRequestRunnable implements Runnable {
	public final int retries;
	public final boolean silent;
	public final List results;
	public final String source;
	public final CinemaHub owner;
	public final List items;
	public final String label;
	public final String tag;
	public final SelectionState selection;
	public final long timestamp;

	/**
	 * Parameter names differ from field names: i goes to retries, url to label, length to
	 * timestamp, retry to silent and filename to source.
	 */
	public SendRequestRunnable(final CinemaHub c, final int i, final String k, final java.util.ArrayList<String> copy, final java.util.ArrayList<String> destinationCopy, final String url, final long length, final SelectionState feedback, final boolean retry, final String filename) {
		owner = c;
		retries = i;
		tag = k;
		items = copy;
		results = destinationCopy;
		label = url;
		timestamp = length;
		selection = feedback;
		silent = retry;
		source = filename;
	}

	@Override
	public void run() {
		final CinemaHub hub = owner;
		final int position = retries;
		final String categoryKey = tag;
		final List sourceItems = items;
		final List destinationItems = results;
		final String outcomeLabel = label;
		final long expectedBytes = timestamp;
		final SelectionState completion = selection;
		final boolean automatic = silent;
		final String filmKey = source;
		hub.deferred = true;
		final ContentLoader manager = hub.contentLoader;
		final HomeModel marksLoader = hub.marks;
		final FilmSelectionTask callback = new FilmSelectionTask(hub, outcomeLabel, expectedBytes, completion, position, categoryKey, automatic, filmKey);
		// A loader that is still loading or not ready gets no request. The callback receives only
		// an error message, with null in the other three slots.
		if (manager.loading || !manager.isReady()) {
			callback.dispatch(null, null, "Сервер недоступен", null);
			return;
		}
		// A fresh copy is passed so later changes to the caller's list do not reach the background
		// task.
		final java.util.ArrayList<String> marks = new java.util.ArrayList<>(sourceItems);
		manager.executor.execute(new FileListTask(manager, position, categoryKey, marks, marksLoader, (java.util.ArrayList<String>) destinationItems, callback));
	}
}
