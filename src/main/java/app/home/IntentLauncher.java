/*
 * Runnable that starts a prepared intent from the owner's activity. If the system has no handler
 * for the intent, or refuses it, the runnable shows an acknowledgement dialog instead of letting
 * the exception escape. Both kind branches run the same steps with the same text, so the kind
 * value does not change what happens.
 */
package app.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public final class IntentLauncher implements java.lang.Runnable {

    public final int kind;
    public final FileOpener owner;
    public final Intent intent;

    public IntentLauncher(FileOpener owner, Intent intent, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.intent = intent;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                Intent launchIntent = intent;
                FileOpener openerInstance = owner;
                Activity activity = openerInstance.activity;
                // Only ActivityNotFoundException and SecurityException are caught; any other
                // runtime exception from startActivity propagates to whoever runs this Runnable.
                try {
                    activity.startActivity(launchIntent);
                } catch (ActivityNotFoundException | SecurityException error) {
                    DialogHelper.showAcknowledge(
                            activity,
                            "\u0424\u0430\u0439\u043b\u044b",
                            "На этой модели системный выбор файлов недоступен. Откройте установленный файловый менеджер из списка приложений. Если его нет, установите файловый менеджер из магазина приложений вашего ТВ.");
                }
                return;
            }
            default: {
                Intent launchIntent = intent;
                FileOpener openerInstance = owner;
                Activity activity = openerInstance.activity;
                try {
                    activity.startActivity(launchIntent);
                } catch (ActivityNotFoundException | SecurityException error) {
                    DialogHelper.showAcknowledge(
                            activity,
                            "\u0424\u0430\u0439\u043b\u044b",
                            "На этой модели системный выбор файлов недоступен. Откройте установленный файловый менеджер из списка приложений. Если его нет, установите файловый менеджер из магазина приложений вашего ТВ.");
                }
                return;
            }
        }
    }
}
