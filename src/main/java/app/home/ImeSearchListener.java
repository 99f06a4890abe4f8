package app.home;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/** Moves focus to the given view when the IME "done" action is pressed. */
public final class ImeSearchListener implements TextView.OnEditorActionListener {
    public final TextView input;

    public ImeSearchListener(TextView input) {
        this.input = input;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            input.requestFocus();
        }
        // Returns false even for DONE, so the event is not consumed and the default editor action
        // still runs.
        return false;
    }
}
