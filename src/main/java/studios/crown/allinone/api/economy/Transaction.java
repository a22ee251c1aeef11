package studios.crown.allinone.api.economy;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * One recorded balance change, as listed by {@link EconomyService#history}.
 *
 * @param id         the transaction id ({@link TransactionResult#transactionId()}); history pages
 *                   go backwards from it
 * @param playerId   whose balance changed
 * @param currencyId the currency's {@link Currency#id() id}
 * @param type       why the balance changed
 * @param amount     the change: positive when money came in, negative when it went out
 * @param reason     the reason given with the change, when one was
 * @param createdAt  when the change was made
 */
public record Transaction(long id, UUID playerId, String currencyId, TransactionType type,
                          BigDecimal amount, Optional<String> reason, Instant createdAt) {

    /**
     * An absent reason must be Optional.empty(), never null, or construction throws.
     */
    public Transaction {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(currencyId, "currencyId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(amount, "amount");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(createdAt, "createdAt");
    }
}
