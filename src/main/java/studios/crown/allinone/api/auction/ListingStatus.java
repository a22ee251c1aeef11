package studios.crown.allinone.api.auction;

/**
 * Every state a listing can be in. Apart from {@link #ACTIVE} and {@link #SOLD}, every state returns the
 * item to its seller (see {@link #returnsToSeller()}).
 *
 * <p>Only {@link #ACTIVE} listings are buyable.</p>
 */
public enum ListingStatus {

    /** For sale. The only buyable state. */
    ACTIVE,
    /** Bought. */
    SOLD,
    /** Timed out unsold. */
    EXPIRED,
    /** Pulled back by its seller. */
    CANCELLED,
    /** Pulled by staff. */
    REMOVED,
    /** The listed item could not be decoded. */
    QUARANTINED;

    /** @return whether an item in this state is owed back to its seller. */
    public boolean returnsToSeller() {
        // This is written as an exclusion, so any constant added later returns its item to the
        // seller unless it is listed here.
        return this != ACTIVE && this != SOLD;
    }
}
