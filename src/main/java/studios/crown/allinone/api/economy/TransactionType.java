package studios.crown.allinone.api.economy;

/**
 * Why a balance changed.
 */
public enum TransactionType {
    PAY,
    TAX,
    SHOP_BUY,
    SHOP_SELL,
    AUCTION,
    CRATE,
    ADMIN,
    VOTE,
    KIT,
    /**
     * Used by the short deposit and withdraw overloads in EconomyService.
     */
    OTHER
}
