/*
 * Adapts a Runnable to a selection listener: it runs the Runnable whenever the selection changes
 * or clears and ignores which item was chosen.
 */
package app.home;

import android.view.View;
import android.widget.AdapterView;

public final class SelectionRunnableListener implements AdapterView.OnItemSelectedListener {
	public final Runnable callback;

	public SelectionRunnableListener(TaskRunner callback) { this.callback = callback; }

	@Override public final void onItemSelected(AdapterView parent, View view, int position, long id) { callback.run(); }

	@Override public final void onNothingSelected(AdapterView parent) { callback.run(); }
}
