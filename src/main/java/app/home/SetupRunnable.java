/*
 * Runs DepthComponentInstaller's cleanup steps, chosen by id. An id outside 0 to 3 queues id 0 on
 * the executor. Id 0 looks up the native library entry, completes the pending install, and then
 * posts id 1 to the main handler on success or id 2 on any failure. Ids 1 and 3 show toasts only
 * when canShowUi allows, and id 2 shows an error.
 */
package app.home;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;

public final class SetupRunnable implements Runnable {
    public final int id;
    public final DepthComponentInstaller owner;
    public SetupRunnable(DepthComponentInstaller owner, int id) { this.id = id; this.owner = owner; }
    @Override public final void run() {
        switch(id) {
            case 0: {
                DepthComponentInstaller o = owner;
                Handler h = o.mainHandler; Context c = o.activity;
                try {
                    AssetEntry entry = ColorUtils.findNativeLibrary(c.getPackageName(), DepthComponentInstaller.signatureHash(c), android.os.Build.SUPPORTED_ABIS);
                    // A missing entry is turned into an IOException so that it takes the same id-2
                    // failure path as any other exception.
                    if(entry == null) throw new IOException(); o.completePendingInstall(entry); h.post(new SetupRunnable(o, 1));
                } catch(Exception e) { h.post(new SetupRunnable(o, 2)); }
                break; }
            case 1: {
                DepthComponentInstaller o = owner;
                if(o.canShowUi()) android.widget.Toast.makeText(o.activity, "Файлы установки удалены", android.widget.Toast.LENGTH_LONG).show();
                break; }
            case 2: owner.showError("Не удалось удалить файлы установки"); break;
            case 3: {
                DepthComponentInstaller o = owner;
                // The toast text depends on whether the depth component is installed at that
                // moment.
                if(o.canShowUi()) android.widget.Toast.makeText(o.activity, DepthComponentInstaller.isDepthInstalled(o.activity) ? "Обработка фото доступна" : "Компонент не установлен. Остальные функции доступны", android.widget.Toast.LENGTH_LONG).show();
                break; }
            default: { DepthComponentInstaller o = owner; o.executor.execute(new SetupRunnable(o, 0)); break; }
        }
    }
}
