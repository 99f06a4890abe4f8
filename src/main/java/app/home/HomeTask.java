/*
 * Runnable whose kind selects a step in making this app the home screen through HomeHandover. Kind
 * 0 opens this app's Android application-details settings. Kind 2 shows help. Kind 3 opens
 * accessibility settings once tryApply succeeds. Any other kind starts a thread that runs kind 1.
 * Kind 1 opens an AdbShellClient, calls HomeUtils.switchToHome and reports the outcome as a
 * message. The launcher sets the static inProgress flag and kind 1 clears it, so at most one
 * handover thread started this way runs at a time.
 */
package app.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicBoolean;

public final class HomeTask implements Runnable {

    public final int kind;
    public final HomeHandover owner;

    public HomeTask(HomeHandover owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HomeHandover hh = this.owner;
                Activity activity = hh.activity;
                try {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()));
                    // Request code 1640 is shared with the accessibility-settings launch in kind
                    // 3.
                    activity.startActivityForResult(intent, 1640);
                    return;
                } catch (RuntimeException e) {
                    hh.showMessage("Откройте настройки Android → Приложения → tvOS HOME. Разрешение включается только вручную в настройках телевизора.");
                    return;
                }
            case 1:
                AtomicBoolean inProgress = HomeHandover.inProgress;
                // try-with-resources closes the client after switchToHome either returns or
                // throws.
                try (AdbShellClient adbShellClient = new AdbShellClient(this.owner.activity)) {
                    HomeCallback callback = new HomeCallback(this.owner, adbShellClient);
                    // The two messages treat true as "the switch was made" and false as "this app
                    // was already home".
                    this.owner.showMessage(HomeUtils.switchToHome(callback) ? "tvOS HOME назначен главным. Проверьте Home на пульте. Штатный экран можно вернуть в этом разделе." : "tvOS HOME уже выбран главным. Проверьте Home на пульте.");
                } catch (Exception e4) {
                    // An exception with a null message falls back to a hint about local debugging
                    // on port 5555.
                    this.owner.showMessage(e4.getMessage() == null ? "Не удалось подключиться к локальной отладке на порту 5555. Проверьте разрешение подключения на ТВ." : e4.getMessage());
                } finally {
                    // Allow another handover attempt to start
                    inProgress.set(false);
                }
                return;
            case 2:
                this.owner.showHelpDialog();
                return;
            case 3:
                HomeHandover hh3 = this.owner;
                if (hh3.tryApply()) {
                    try {
                        hh3.activity.startActivityForResult(new Intent("android.settings.ACCESSIBILITY_SETTINGS"), 1640);
                        return;
                    } catch (RuntimeException e5) {
                        hh3.showMessage("Настройки спецвозможностей недоступны. Можно использовать встроенную настройку через отладку.");
                        return;
                    }
                }
                return;
            default:
                HomeHandover hh4 = this.owner;
                // tryApply must succeed first. compareAndSet then refuses a second start while the
                // flag is set, and a successful start leaves it set until the finally block in
                // kind 1 clears it.
                if (hh4.tryApply() && HomeHandover.inProgress.compareAndSet(false, true)) {
                    // Kind 1 runs on its own named thread rather than the caller's.
                    Thread thread = new Thread(new HomeTask(hh4, 1), "home-home-handover");
                    thread.start();
                    return;
                }
                return;
        }
    }
}
