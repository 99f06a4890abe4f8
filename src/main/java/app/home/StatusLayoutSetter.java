/*
 * Profile edit that turns on the custom status layout and stores one position as a decimal string
 * under the VPN or Wi-Fi key of the active profile.
 */
package app.home;

public final class StatusLayoutSetter implements ResultCallback {
    public final boolean useVpn;
    public final int position;

    public StatusLayoutSetter(boolean useVpn, int position) {
        this.useVpn = useVpn;
        this.position = position;
    }

    @Override
    public void onResult(HomeConfig d) {
        d.findProfile(d.activeProfile).params.put("extraStatusLayout", "true");
        d.findProfile(d.activeProfile).params.put(useVpn ? "statusVpnPosition" : "statusWifiPosition", Integer.toString(position));
    }
}
