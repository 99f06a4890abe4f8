/*
 * Turns a list item click into an index callback: the host dialog is dismissed first, then runs an
 * ActionRunnable2 carrying the listener and the clicked position.
 */
package app.home;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickListener2 implements AdapterView.OnItemClickListener {
    public final DialogHelper host;
    public final IndexCallback listener;

    public ItemClickListener2(DialogHelper host, IndexCallback listener) {
        this.host = host;
        this.listener = listener;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        this.host.dismissThen(new ActionRunnable2(this.listener, position, 3));
    }
}
