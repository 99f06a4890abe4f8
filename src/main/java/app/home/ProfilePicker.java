package app.home;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Mode 0 answers the profile chooser. Other modes treat items as Uris, where a null item triggers
 * a separate background operation.
 */
public final class ProfilePicker implements IndexCallback {
    public final int mode;
    public final NamePresenter host;
    public final List items;

    public ProfilePicker(NamePresenter host, ArrayList list, int i) {
        this.mode = i;
        this.host = host;
        this.items = list;
    }

    @Override
    public final void onIndexSelected(int i) {
        switch (this.mode) {
            case 0:
                NamePresenter settingsBackup = this.host;
                List list = this.items;
                // An index equal to size is the trailing create-profile entry added by the
                // chooser.
                if (i == list.size()) {
                    settingsBackup.handleProfileChoice(1);
                    return;
                } else if (settingsBackup.runIfReady(new BackgroundTask3(settingsBackup,
                        (ArrayList) list, i, 3))) {
                    // onChanged runs only when runIfReady accepted the task.
                    settingsBackup.onChanged.run();
                    return;
                } else {
                    return;
                }
            default:
                NamePresenter settingsBackup2 = this.host;
                List list2 = this.items;
                if (list2.get(i) == null) {
                    if (settingsBackup2.isReady()
                            && settingsBackup2.operationRunning.compareAndSet(false, true)) {
                        settingsBackup2.worker.execute(new BackgroundTask2(settingsBackup2, 1));
                        return;
                    }
                    return;
                }
                // Re-enters the normal result path as a successful pick (-1 is RESULT_OK) of the
                // chosen Uri.
                settingsBackup2.onActivityResult(81, -1, new Intent().setData((Uri) list2.get(i)));
                return;
        }
    }
}
