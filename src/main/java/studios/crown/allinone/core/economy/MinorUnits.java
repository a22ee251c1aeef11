package studios.crown.allinone.core.economy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.regex.Pattern;

import studios.crown.allinone.api.economy.Currency;

/**
 * Conversions between a currency's whole-unit {@link BigDecimal} representation and its minor-unit
 * {@code long} representation.
 */
public final class MinorUnits {

    /**
     * The only accepted input shape: 1-12 ASCII digits, an optional fractional part of 1-6 digits.
     * No sign. No leading or trailing dot. No exponent. No underscores. No {@code Infinity} or
     * {@code NaN}.
     */
    private static final Pattern STRICT_AMOUNT = Pattern.compile("\\d{1,12}(?:\\.\\d{1,6})?");

    private MinorUnits() {
        throw new AssertionError("Utility class");
    }

    /** The integer multiplier for {@code currency}: 100 for 2 decimals, 1 for 0 decimals. */
    public static long scale(final Currency currency) {
        // 10^decimals as a long: 2 decimals gives 100, 0 gives 1. longValueExact throws
        // ArithmeticException above 18 decimals, because 10^19 exceeds a long. pow throws on
        // negative decimals.
        return BigInteger.TEN.pow(currency.decimals()).longValueExact();
    }

    /**
     * Converts minor units to whole units by an exact scale shift. No rounding happens - the value
     * is already expressed at the currency's precision.
     */
    public static BigDecimal toDecimal(final long minor, final Currency currency) {
        // An exact scale shift: minor 12345 at 2 decimals is 123.45. The sign is kept.
        return BigDecimal.valueOf(minor, currency.decimals());
    }

    /**
     * Converts a whole-unit amount to minor units, rounding off any extra precision.
     *
     * @return the minor-unit amount, or empty when it does not fit in a {@code long}
     * @throws ArithmeticException if {@code rounding} is {@code UNNECESSARY} and precision is lost
     */
    public static OptionalLong toMinor(
        final BigDecimal amount,
        final Currency currency,
        final RoundingMode rounding
    ) {
        // Example: 1.005 with HALF_UP at 2 decimals becomes 1.01, unscaled 101. With UNNECESSARY,
        // any dropped nonzero digit throws here.
        final BigDecimal scaled = amount.setScale(currency.decimals(), rounding);
        final BigInteger units = scaled.unscaledValue();
        // More than 63 significant bits cannot fit a long, for either sign. Long.MIN_VALUE has
        // bitLength 63 and is kept.
        if (units.bitLength() > Long.SIZE - 1) {
            return OptionalLong.empty();
        }
        // Exact once the bit-length check has passed.
        return OptionalLong.of(units.longValue());
    }

    /**
     * Parses a player-typed amount into a whole-unit {@link BigDecimal}, or empty when the input is
     * malformed or carries more precision than the currency allows.
     *
     * <p>This is deliberately strict rather than lenient: ambiguous input is rejected outright
     * instead of silently truncating what the player meant.
     */
    public static Optional<BigDecimal> parse(final String input, final Currency currency) {
        if (input == null) {
            return Optional.empty();
        }
        // Leading and trailing whitespace is tolerated. Inner spaces still fail the pattern.
        final String trimmed = input.trim();
        // A match guarantees the BigDecimal constructor below cannot throw.
        if (!STRICT_AMOUNT.matcher(trimmed).matches()) {
            return Optional.empty();
        }

        final BigDecimal value = new BigDecimal(trimmed);
        // Scale counts trailing zeros, so "1.500" is rejected for a 2-decimal currency even though
        // it is numerically exact.
        if (value.scale() > currency.decimals()) {
            return Optional.empty();   // would need rounding
        }
        // Scale is at or below decimals, so this only widens and never throws: "5" becomes 5.00.
        final BigDecimal atScale = value.setScale(currency.decimals(), RoundingMode.UNNECESSARY);

        // Twelve integer digits can still overflow a long once scaled by a currency with many
        // decimals.
        if (toMinor(atScale, currency, RoundingMode.UNNECESSARY).isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(atScale);
    }
}
