package studios.crown.allinone.api.economy;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

/**
 * The player-facing currency API.
 */
public interface EconomyService {

    Currency defaultCurrency();

    /**
     * Lookup by id may be empty, while defaultCurrency returns a Currency directly.
     */
    Optional<Currency> currency(String currencyId);

    /** Every configured currency. */
    Collection<Currency> currencies();

    /** Asynchronous balance read. */
    CompletableFuture<BigDecimal> balance(UUID playerId, Currency currency);

    /**
     * Resolves defaultCurrency at call time, not once.
     */
    default CompletableFuture<BigDecimal> balance(UUID playerId) {
        return balance(playerId, defaultCurrency());
    }

    /**
     * Returns a plain Boolean, so nothing is held back for a later withdraw; rely on the withdraw
     * result itself.
     */
    CompletableFuture<Boolean> has(UUID playerId, Currency currency, BigDecimal amount);

    /** Cached balance; empty when no balance is cached for the player. */
    Optional<BigDecimal> cachedBalance(UUID playerId, Currency currency);

    /**
     * Outcomes such as INVALID_AMOUNT or MAX_BALANCE_EXCEEDED come back as a TransactionResult
     * status to check.
     */
    CompletableFuture<TransactionResult> deposit(UUID playerId, Currency currency,
                                                 BigDecimal amount, TransactionType type,
                                                 String reason);

    /**
     * Check the result status; INSUFFICIENT_FUNDS is one of the possible outcomes.
     */
    CompletableFuture<TransactionResult> withdraw(UUID playerId, Currency currency,
                                                  BigDecimal amount, TransactionType type,
                                                  String reason);

    /** Sets an exact balance. */
    CompletableFuture<TransactionResult> set(UUID playerId, Currency currency,
                                             BigDecimal amount, TransactionType type,
                                             String reason);

    /** Transfers an amount from one player to another. */
    CompletableFuture<TransactionResult> transfer(UUID fromId, UUID toId, Currency currency,
                                                  BigDecimal gross, TransactionType type,
                                                  String reason);

    /** As above, with a fee. */
    CompletableFuture<TransactionResult> transfer(UUID fromId, UUID toId, Currency currency,
                                                  BigDecimal gross, BigDecimal fee,
                                                  TransactionType type, String reason);

    /**
     * Shorthand that records the change as TransactionType.OTHER; use the full overload to
     * classify it.
     */
    default CompletableFuture<TransactionResult> deposit(UUID playerId, Currency currency,
                                                         BigDecimal amount, String reason) {
        return deposit(playerId, currency, amount, TransactionType.OTHER, reason);
    }

    /**
     * Same shorthand as deposit above: the change is recorded as OTHER.
     */
    default CompletableFuture<TransactionResult> withdraw(UUID playerId, Currency currency,
                                                          BigDecimal amount, String reason) {
        return withdraw(playerId, currency, amount, TransactionType.OTHER, reason);
    }

    /** One leaderboard page. */
    List<BalanceEntry> topBalances(Currency currency, int page, int pageSize);

    /** When the leaderboard for this currency was last refreshed. */
    Optional<Instant> topBalancesRefreshedAt(Currency currency);

    /** One page of a player's transaction history. */
    CompletableFuture<List<Transaction>> history(UUID playerId, int limit, long beforeId);

    /**
     * Component form for chat; formatPlain gives the tag-free string.
     */
    Component format(Currency currency, BigDecimal amount);

    /** Plain, tag-free rendering. */
    String formatPlain(Currency currency, BigDecimal amount);

    /**
     * Parses user input into an amount. Empty when it cannot be parsed.
     */
    Optional<BigDecimal> parseAmount(Currency currency, String input);
}
