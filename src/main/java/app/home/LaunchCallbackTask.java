/*
 * Handles the option picked from the per-button list that a long press on screen 1 opens. Before
 * acting it rechecks that the LayoutManager can still show a dialog, that the profile is still on
 * screen 1, and that the saved profiles string and current order key still equal the values
 * captured when the list opened. Option 0 opens the move dialog with the captured ids and slot.
 * Any other option runs the stored callback only when the captured button id is 3.
 */
package app.home;

import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class LaunchCallbackTask implements IndexCallback {
    public final int index;
    public final Object owner;
    public final int mode;
    public final String prefsKey;
    public final Object profileId;
    public final Object values;
    public final Object callback;

    public LaunchCallbackTask(FileOpener owner, int activateActionIndex, ArrayList activateActions, Uri uri, int mode, String prefsKey, List receivers) {
        this.owner = owner;
        this.index = activateActionIndex;
        this.profileId = activateActions;
        this.callback = uri;
        this.mode = mode;
        this.prefsKey = prefsKey;
        this.values = receivers;
    }

    /**
     * Captures the state seen when the list opened: expected profiles string, order key, a copy of
     * the button ids, the slot, the button id (kept in mode) and the callback.
     */
    public LaunchCallbackTask(LayoutManager controller, String expected, String profileId, int[] ids, int selectedSlot, int buttonId, DelegateRunnable onChanged) {
        this.owner = controller;
        this.prefsKey = expected;
        this.profileId = profileId;
        this.values = ids;
        this.index = selectedSlot;
        this.mode = buttonId;
        this.callback = onChanged;
    }

    @Override
    public void onIndexSelected(int actionIndex) {
        LayoutManager dialogController = (LayoutManager)this.owner;
        if(!dialogController.canShowDialog() || dialogController.profile.screen != 1) {
            return;
        }

        String currentKey = dialogController.preferences.getString("personal-profiles-v1", "");
        // If either value changed while the list was open, ids and index may no longer point at
        // the same button, so the user is asked to long-press again instead.
        if(!this.prefsKey.equals(currentKey) || !((String)this.profileId).equals(dialogController.loadCurrentOrderKey())) {
            Toast.makeText(dialogController.activity, "Настройки изменились. Повторите долгое нажатие", Toast.LENGTH_LONG).show();
            return;
        }

        if(actionIndex == 0) {
            dialogController.showMoveDialog(((String)this.profileId), ((int[])this.values), this.index, dialogController.onSaved);
            return;
        }

        // Only button id 3 is offered a second option, so index 1 here means choosing a VPN app.
        if(this.mode == 3 && this.callback != null) {
            ((Runnable)this.callback).run();
        }
    }
}
