/*
 * Supplies a value chosen by mode. Mode 0 returns the CinemaHub source's current profile key. Any
 * other mode reads the stored invite from the activity's preferences.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.Supplier;

import ru.evrozo.home.MainActivity;

// Supplier that either returns the catalogue snapshot (mode 0) or the stored premium invite.
public final class LazySupplier implements Supplier {
    public final int mode;
    public final Object source;

    public LazySupplier(Object source, int mode) {
        this.mode = mode;
        this.source = source;
    }

    @Override public final Object get() {
        switch (mode) {
            case 0:
                return ((CinemaHub) source).currentProfileKey();

            default:
                SharedPreferences prefs = ((MainActivity) source).getSharedPreferences("premium-support-v1", Context.MODE_PRIVATE);
                String invite = prefs.getString("invite", "");
                // A missing invite, or one that fails isInviteLink, yields the empty string rather
                // than null.
                return PremiumSupport.isInviteLink(invite) ? invite : "";
        }
    }
}
