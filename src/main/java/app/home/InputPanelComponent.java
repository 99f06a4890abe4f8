/*
 * Holds one fixed ComponentName that points at a TV input-panel activity.
 */
package app.home;

import android.content.ComponentName;

public abstract class InputPanelComponent {
    public static final ComponentName INPUT_PANEL_COMPONENT = new ComponentName("com.mediatek.wwtv.tvcenter", "com.mediatek.wwtv.tvcenter.nav.inputpanel.InputsPanelActivity");
}
