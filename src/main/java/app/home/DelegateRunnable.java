/*
 * Runs one SystemPackages action picked by id: id 0 shows the VPN picker, and any other id opens
 * the selected VPN.
 */
package app.home;

public final class DelegateRunnable implements Runnable {
    public final int id;
    public final SystemPackages owner;
    public DelegateRunnable(SystemPackages owner, int id) { this.id = id; this.owner = owner; }
    @Override public final void run() {
        switch(id) {
            case 0: owner.showVpnPicker(); break;
            default: owner.openSelectedVpn(); break;
        }
    }
}
