package app.home;

/**
 * Holds the current Premium Lifecycle for the screens that ask about it, and the listener told
 * when it changes.
 */
public final class PremiumEventSource {
    /** The Lifecycle used until PremiumManager is attached: it always answers unpaid. */
    public static final Lifecycle UNSET = new PremiumPurchaseStub();

    public Object status;
    public Object callback;
}
