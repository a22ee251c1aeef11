package studios.crown.allinone.api.auction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The player auction house: list an item, buy one, take one back.
 */
public interface AuctionService {

    // -------------------- filters the browser can apply --------------------

    enum SortOrder {
        NEWEST,
        PRICE_ASCENDING,
        PRICE_DESCENDING,
        ENDING_SOONEST;

        /**
         * Steps through the sort orders in declaration order and wraps from the last back to the
         * first, so ENDING_SOONEST.next() is NEWEST. Reordering or adding a constant changes this
         * cycle.
         */
        public SortOrder next() {
            SortOrder[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /** A complete, immutable description of what the browser is showing. */
    record BrowseQuery(String search, SortOrder sort, Optional<UUID> sellerId, Optional<String> material) {

        /**
         * The unfiltered view: newest first, with no seller or material filter.
         */
        public static BrowseQuery all() {
            return new BrowseQuery("", SortOrder.NEWEST, Optional.empty(), Optional.empty());
        }
    }

    // -------------------- listing --------------------

    record ListResult(Status status, Optional<Listing> listing, Optional<BigDecimal> fee) {

        public enum Status {
            LISTED,
            LIMIT_REACHED,
            PRICE_OUT_OF_RANGE,
            BLACKLISTED,
            NO_ITEM,
            INSUFFICIENT_FUNDS,
            CANCELLED,
            BUSY,
            FAILED
        }

        /**
         * A failure carries neither a listing nor a fee.
         */
        public static ListResult failure(Status status) {
            return new ListResult(status, Optional.empty(), Optional.empty());
        }
    }

    /**
     * Lists the given item for sale at the given price.
     */
    CompletableFuture<ListResult> list(Player seller, ItemStack held, BigDecimal price);

    int activeCount(UUID sellerId);

    /** The number of listings this player is allowed, right now. */
    int limitFor(Player player);

    // -------------------- purchase --------------------

    record PurchaseResult(Status status, Optional<Listing> listing, boolean toBox) {

        public enum Status {
            BOUGHT,
            NOT_AVAILABLE,
            ALREADY_SOLD,
            OWN_LISTING,
            INSUFFICIENT_FUNDS,
            /** The seller could not be paid. */
            SELLER_CANNOT_RECEIVE,
            CANCELLED,
            FAILED
        }

        /**
         * A failure carries no listing and reports toBox as false.
         */
        public static PurchaseResult failure(Status status) {
            return new PurchaseResult(status, Optional.empty(), false);
        }
    }

    /**
     * Buys a listing.
     *
     * <p>The result tells whether the item went to the buyer's inventory or to their collection box.</p>
     */
    CompletableFuture<PurchaseResult> buy(Player buyer, long listingId);

    // -------------------- cancellation --------------------

    enum CancelResult {
        CANCELLED,
        /** Returned to the collection box because the inventory had no room. Still returned. */
        CANCELLED_TO_BOX,
        NOT_AVAILABLE,
        FAILED
    }

    /** Withdraws one of the caller's own active listings. */
    CompletableFuture<CancelResult> cancel(Player seller, long listingId);

    /**
     * Removes a listing without the ownership check.
     *
     * @param actor who is doing this; {@code Optional.empty()} is the console.
     * @return whether a live listing was found and removed.
     */
    CompletableFuture<Boolean> remove(Optional<UUID> actor, long listingId);

    // -------------------- browsing --------------------

    /** Reads the active listings matching the query. */
    List<Listing> browse(BrowseQuery query);

    Optional<Listing> active(long listingId);

    // -------------------- history --------------------

    /** Listings this seller has created, one page at a time. */
    CompletableFuture<List<Listing>> sellerHistory(UUID sellerId, int limit, long beforeListingId);

    /**
     * Listings this player has bought, one page at a time.
     */
    CompletableFuture<List<Listing>> buyerHistory(UUID buyerId, int limit, long beforeTransactionId);
}
