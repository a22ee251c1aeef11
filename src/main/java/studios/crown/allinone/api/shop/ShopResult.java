package studios.crown.allinone.api.shop;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Outcome of a buy or sell.
 *
 * @param status what happened
 * @param quantity how many items moved
 * @param total the money paid or received
 * @param refunded money returned
 */
public record ShopResult(Status status, int quantity, BigDecimal total, BigDecimal refunded) {

  public enum Status {
    /** The full request was fulfilled. */
    SUCCESS,
    /** Part of the request was fulfilled. */
    PARTIAL,
    /** The player cannot afford the purchase. */
    INSUFFICIENT_FUNDS,
    /** Nothing to sell. */
    NOTHING_TO_SELL,
    /** The item is not tradeable in the requested direction. */
    NOT_TRADEABLE,
    /** Denied by permission. */
    NO_PERMISSION,
    /** The quantity was invalid. */
    INVALID_QUANTITY,
    /** The max balance would be exceeded. */
    MAX_BALANCE_EXCEEDED,
    /** Cancelled. */
    CANCELLED,
    /** The transaction could not be applied. */
    FAILED;
  }

  /**
   * quantity is not validated and may be any int.
   */
  public ShopResult {
    Objects.requireNonNull(status, "status");
    Objects.requireNonNull(total, "total");
    Objects.requireNonNull(refunded, "refunded");
  }

  /** Convenience for an outcome where nothing was traded. */
  public static ShopResult failure(final Status status) {
    // Zero quantity and zero money, so callers can read every field without null checks.
    return new ShopResult(status, 0, BigDecimal.ZERO, BigDecimal.ZERO);
  }

  /**
   * PARTIAL counts as success, so read quantity to learn how many actually moved.
   */
  public boolean isSuccess() {
    return status == Status.SUCCESS || status == Status.PARTIAL;
  }
}
