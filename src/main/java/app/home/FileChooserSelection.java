/*
 * Handles a choice from a list of file-picker activities. When the kind is "ambient" or equals the
 * picker's current wallpaper, it points the stored intent at the chosen activity. It then records
 * the pending target, mode and request code on the FilePicker and starts the activity for a
 * result. If the launch throws, the pending target and code are cleared and a message is shown.
 */
package app.home;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/** Starts the chosen file picker activity for the selected list entry. */
public final class FileChooserSelection implements IntConsumer {
    public final FilePicker owner;
    public final String kind;
    public final List candidates;
    public final Intent intent;
    public final String extra;
    public final int requestCode;

    public FileChooserSelection(
            FilePicker owner, String kind, ArrayList candidates, Intent intent,
            String extra, int requestCode) {
        this.owner = owner;
        this.kind = kind;
        this.candidates = candidates;
        this.intent = intent;
        this.extra = extra;
        this.requestCode = requestCode;
    }

    @Override
    public final void accept(int which) {
        FilePicker owner = this.owner;
        String kind = this.kind;
        // For any other kind nothing is launched and no pending state is written.
        if (kind.equals("ambient") || kind.equals(owner.currentWallpaper())) {
            // which indexes candidates directly, and each element is cast to ResolveInfo; an index
            // outside the list throws.
            ResolveInfo info = (ResolveInfo) candidates.get(which);
            ActivityInfo activityInfo = info.activityInfo;
            ComponentName component = new ComponentName(activityInfo.packageName, activityInfo.name);
            Intent intent = this.intent;
            // setComponent changes the stored intent object itself, so a second selection
            // retargets that same intent.
            intent.setComponent(component);
            // These are set before startActivityForResult so they are already in place when the
            // result arrives.
            owner.pendingTarget = kind;
            owner.pendingMode = extra;
            int code = owner.requestCode = requestCode;
            try {
                owner.activity.startActivityForResult(intent, code);
            } catch (ActivityNotFoundException | SecurityException e) {
                // Only the target and request code are rolled back; pendingMode keeps the value
                // written above.
                owner.pendingTarget = null;
                owner.requestCode = 0;
                owner.showMessage("Выбор файлов недоступен. Попробуйте другой файловый менеджер.");
            }
        }
    }
}
