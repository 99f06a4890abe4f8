package app.home;

/**
 * The Premium side of the home screen: PremiumManager once it is attached, PremiumPurchaseStub
 * before that. MainActivity.premiumState holds the current one.
 */
public interface Lifecycle {
    void checkAvailability(TariffListRenderer renderer);

    void restorePurchase();

    void startPurchase();

    boolean isPremiumActive();

    void activatePromo(String code);

    String getStatusText();

    void redeemCode(String plan, String catalogRevision);
}
