/*
 * Defines an immutable outcome of a balance change. The two factories fix its shape: success fills
 * the new balance and transaction id and leaves the detail empty, while failure leaves those empty
 * and keeps an optional detail. isSuccess reads only the status.
 */
package studios.crown.allinone.api.economy;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

/**
 * Outcome of a mutation: success carries the new balance and the transaction
 * id, failure carries a typed status.
 */
public record TransactionResult(
        Status status,
        Optional<BigDecimal> newBalance,
        BigDecimal amount,
        OptionalLong transactionId,
        Optional<String> failureDetail
) {
    public enum Status {
        SUCCESS,
        INSUFFICIENT_FUNDS,
        ACCOUNT_NOT_FOUND,
        INVALID_AMOUNT,
        MAX_BALANCE_EXCEEDED,
        CURRENCY_DISABLED,
        CANCELLED_BY_EVENT,
        STORAGE_ERROR
    }

    public TransactionResult {
        // Every component must be non-null. Absent values are empty Optional and OptionalLong
        // instances, never null.
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(newBalance, "newBalance");
        Objects.requireNonNull(amount, "amount");
        Objects.requireNonNull(transactionId, "transactionId");
        Objects.requireNonNull(failureDetail, "failureDetail");
    }

    public static TransactionResult success(BigDecimal newBalance, BigDecimal amount,
                                            long transactionId) {
        // Optional.of throws on a null newBalance, so a success made here always carries a
        // balance.
        return new TransactionResult(Status.SUCCESS, Optional.of(newBalance), amount,
                OptionalLong.of(transactionId), Optional.empty());
    }

    public static TransactionResult failure(Status status, BigDecimal amount, String detail) {
        // Optional.ofNullable lets callers pass a null detail, which becomes empty rather than
        // failing the null check.
        return new TransactionResult(status, Optional.empty(), amount,
                OptionalLong.empty(), Optional.ofNullable(detail));
    }

    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }
}
