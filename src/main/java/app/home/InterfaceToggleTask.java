/*
 * Drives a two-step confirmation for switching the interface labels between TV and set-top box,
 * and also forwards a toggle to a StateListener. Mode 0 shows a dialog whose confirm action is a
 * mode 1 copy with the same requestId. Mode 1 saves the choice under "box" in the activity's
 * private preferences and redraws mainView. Both steps compare requestId with the activity's
 * kindChangeSeq, so a task left from an earlier request does nothing.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;

import ru.evrozo.home.MainActivity;

public final class InterfaceToggleTask implements Runnable {
    public final Object target;
    public final boolean enabled;
    public final int requestId;
    public final int mode;

    public InterfaceToggleTask(MainActivity target, int requestId, boolean enabled, int mode) {
        this.mode = mode;
        this.target = target;
        this.requestId = requestId;
        this.enabled = enabled;
    }

    /**
     * This constructor always selects mode 2, which only calls onToggle with the stored values.
     */
    public InterfaceToggleTask(StateListener target, boolean enabled, int requestId) {
        this.mode = 2;
        this.target = target;
        this.enabled = enabled;
        this.requestId = requestId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity owner = (MainActivity) this.target;
                if (this.requestId != owner.kindChangeSeq || owner.isFinishing() || owner.isDestroyed() || owner.mainView == null) {
                    return;
                }
                DialogHelper.showMessage(owner, "Тип устройства", this.enabled ? "Переключить подписи интерфейса на ТВ-приставку?" : "Переключить подписи интерфейса на телевизор?", "Изменить", new InterfaceToggleTask(owner, this.requestId, this.enabled, 1));
                return;
            case 1:
                MainActivity owner2 = (MainActivity) this.target;
                if (this.requestId == owner2.kindChangeSeq) {
                    owner2.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("box", this.enabled).apply();
                    // Besides saving it, the flag is copied into the live view state, and
                    // invalidate() schedules a redraw so the labels change on screen.
                    owner2.mainView.state.box = this.enabled;
                    owner2.mainView.invalidate();
                    return;
                }
                return;
            default:
                ((StateListener) this.target).onToggle(this.enabled, this.requestId);
                return;
        }
    }
}
