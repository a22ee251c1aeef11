package studios.crown.allinone.module.kit.model;

/** One player's relationship with one kit. */
public record KitClaim(long lastClaimMillis, int count) {

  /**
   * Returns a new record; the time is replaced and the count goes up by one.
   */
  public KitClaim claimedAgain(long nowMillis) {
    return new KitClaim(nowMillis, count + 1);
  }
}
