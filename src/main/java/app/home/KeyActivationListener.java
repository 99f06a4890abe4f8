/*
 * Handles key events for a view according to mode: mode 0 moves focus to target, and any other
 * mode clicks target on held keys.
 */
package app.home;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public final class KeyActivationListener
implements View.OnKeyListener {
    public final int mode;
    public final TextView target;
    
    public KeyActivationListener(TextView target, int mode) {
        this.mode = mode;
        this.target = target;
    }
    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent e) {
        switch (mode) {
            // Centre and Enter are consumed on both down and up, but focus moves only on ACTION_UP
            // (1).
            case 0: {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (e.getAction() == 1) this.target.requestFocus();
                    return true;
                }
                return false;
            }
            // Only repeated ACTION_DOWN events pass, so a single press does nothing and a held
            // DPAD_CENTER (23) or ENTER (66) key triggers performClick.
            default: if (e.getAction() != 0 || e.getRepeatCount() == 0) return false;
            if (keyCode != 23 && keyCode != 66) return false;
            return this.target.performClick();
        }
    }
}
