/*
 * Selection callback for lists shown by NamePresenter, with behavior chosen by mode. In mode 0 the
 * items are profiles plus a trailing create entry. In any other mode the items are Uris, where a
 * null entry starts a background task and any other entry is delivered as an activity result.
 */
package app.home;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class ProfilePicker implements IndexCallback {
    public final int mode;
    public final NamePresenter host;
    public final List items;

    public ProfilePicker(NamePresenter host, ArrayList items, int mode) {
        this.mode = mode;
        this.host = host;
        this.items = items;
    }

    @Override
    public final void onIndexSelected(int i) {
        switch (this.mode) {
            case 0:
                // The index one past the last profile is the create entry. Any other index is
                // applied through runIfReady, and onChanged runs only when runIfReady returns
                // true.
                if (i == this.items.size()) {
                    this.host.handleProfileChoice(1);
                    return;
                } else if (this.host.runIfReady(new BackgroundTask3(this.host,
                        (ArrayList) this.items, i, 3))) {
                    this.host.onChanged.run();
                    return;
                } else {
                    return;
                }
            default:
                if (this.items.get(i) == null) {
                    if (this.host.isReady()
                            && this.host.operationRunning.compareAndSet(false, true)) {
                        this.host.worker.execute(new BackgroundTask2(this.host, 1));
                        return;
                    }
                    return;
                }
                // The chosen Uri is fed through onActivityResult with request code 81 and result
                // -1 (RESULT_OK), the same path a returned activity result takes.
                this.host.onActivityResult(81, -1, new Intent().setData((Uri) this.items.get(i)));
                return;
        }
    }
}
