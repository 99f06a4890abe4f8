/*
 * Click handler that records the click in a shared one-element boolean array, then has the
 * DialogHelper dismiss and run the action.
 */
package app.home;

import android.view.View;

public final class FlagClickListener implements View.OnClickListener {
	public final boolean[] flag;
	public final DialogHelper host;
	public final Runnable action;

	public FlagClickListener(final boolean[] flag, final DialogHelper host, final Runnable action) {
		this.flag = flag;
		this.host = host;
		this.action = action;
	}

	@Override
	public void onClick(View v) {
		// The flag is set before dismissThen is called.
		flag[0] = true;
		host.dismissThen(action);
	}
}
