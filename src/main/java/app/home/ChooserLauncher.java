package app.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.function.IntConsumer;

/**
 * Starts the chosen app for the selected list entry. Mode 0 opens a file in another app; any other
 * mode starts a file picker for one document with request code 49, whose result MainActivity
 * hands to FileOpener.handleViewUri.
 */
public final class ChooserLauncher implements IntConsumer {
    public final FileOpener owner;
    public final ArrayList candidates;
    public final Intent intent;
    public final int mode;

    public ChooserLauncher(FileOpener owner, ArrayList candidates, Intent intent, int mode) {
        this.owner = owner;
        this.candidates = candidates;
        this.intent = intent;
        this.mode = mode;
    }

    @Override
    public final void accept(int which) {
        // which must be a valid index into candidates, or get throws.
        ActivityInfo activityInfo = ((ResolveInfo) candidates.get(which)).activityInfo;
        intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
        Activity activity = owner.activity;
        try {
            if (mode == 0) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, 49);
            }
        } catch (ActivityNotFoundException | SecurityException e) {
            DialogHelper.showAcknowledge(activity, "Файлы", mode == 0
                    ? "Не удалось открыть файл в этом приложении. Выберите другое приложение."
                    : "На этой модели системный выбор файлов недоступен. Откройте установленный файловый менеджер из списка приложений. Если его нет, установите файловый менеджер из магазина приложений вашего ТВ.");
        }
    }
}
