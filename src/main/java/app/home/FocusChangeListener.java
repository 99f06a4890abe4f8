package app.home;

import android.view.View;
import android.widget.ListView;

/**
 * When the list gains or loses focus, the row highlight is redrawn after the list settles.
 */
public final class FocusChangeListener implements View.OnFocusChangeListener {
	public final ListView list;
	public final Runnable refresh;

	public FocusChangeListener(ListView list, TaskRunner refresh) {
		this.list = list;
		this.refresh = refresh;
	}

	@Override public final void onFocusChange(View view, boolean hasFocus) { list.post(refresh); }
}
