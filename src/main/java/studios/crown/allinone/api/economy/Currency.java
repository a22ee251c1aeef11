/*
 * Defines an immutable currency whose compact constructor enforces its numeric invariants when it
 * is created, and which picks the singular or plural name for an amount.
 */
package studios.crown.allinone.api.economy;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * A configured currency. Instances are immutable.
 */
public record Currency(
        String id,
        String singular,
        String plural,
        String symbol,
        int decimals,
        BigDecimal startingBalance,
        BigDecimal maxBalance,
        boolean payable,
        boolean isDefault
) {
    /** Upper bound for the decimals setting. */
    public static final int MAX_DECIMALS = 6;

    public Currency {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(singular, "singular");
        Objects.requireNonNull(plural, "plural");
        Objects.requireNonNull(symbol, "symbol");
        Objects.requireNonNull(startingBalance, "startingBalance");
        Objects.requireNonNull(maxBalance, "maxBalance");
        // The decimals setting must lie in 0 to MAX_DECIMALS inclusive. For example, 2 passes and
        // 7 throws.
        if (decimals < 0 || decimals > MAX_DECIMALS) {
            throw new IllegalArgumentException(
                    "Currency " + id + " declares " + decimals
                            + " decimals; 0 to " + MAX_DECIMALS + " is valid.");
        }
        if (startingBalance.signum() < 0) {
            throw new IllegalArgumentException(
                    "Currency " + id + " has a negative starting balance.");
        }
        // Max balance must be positive and not below the starting balance. With a start of 100, a
        // max of 100 passes, while 50 or 0 throws. A start of 0 with a max of 0 fails the positive
        // check.
        if (maxBalance.signum() <= 0 || maxBalance.compareTo(startingBalance) < 0) {
            throw new IllegalArgumentException(
                    "Currency " + id + " has a max balance below its starting balance, or not positive.");
        }
    }

    /**
     * The singular name for amount exactly 1, plural for every other amount,
     * including 0.
     */
    public String nameFor(BigDecimal amount) {
        // compareTo ignores scale, so 1.00 also counts as one and gets the singular name, which
        // equals would not do.
        return amount.compareTo(BigDecimal.ONE) == 0 ? singular : plural;
    }
}
