package app.home;

public final class ControllerRunnable implements Runnable {
    public final int id;
    public final PremiumEventSource r;
    public ControllerRunnable(PremiumEventSource r, int id) { this.id = id; this.r = r; }
    /**
     * Id 0 restores the purchase (links this TV) and any other id opens the purchase and its
     * receipt, through the current premium lifecycle.
     */
    @Override public final void run() { if(id == 0) ((Lifecycle) r.status).restorePurchase(); else ((Lifecycle) r.status).startPurchase(); }
}
