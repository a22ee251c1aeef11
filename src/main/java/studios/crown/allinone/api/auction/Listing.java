package studios.crown.allinone.api.auction;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * One item for sale, exactly as the browser displays it.
 *
 * <p>The item is kept whole, so a listing sells that exact stack. The redundant fields
 * ({@code material}, {@code amount}, {@code displayName}) describe it for display and queries.</p>
 *
 * @param item the listed stack. Empty when it cannot be decoded.
 */
public record Listing(
        long id,
        UUID sellerId,
        String sellerName,
        Optional<ItemStack> item,
        String material,
        Optional<String> displayName,
        int amount,
        BigDecimal price,
        String currency,
        ListingStatus status,
        long createdAt,
        long expiresAt,
        Optional<UUID> buyerId,
        Optional<String> buyerName,
        /** When the listing sold, if it has. */
        Optional<Long> soldAt) {

    /**
     * Every object component must be non-null. Optional components take Optional.empty() rather
     * than null.
     */
    public Listing {
        Objects.requireNonNull(sellerId, "sellerId");
        Objects.requireNonNull(sellerName, "sellerName");
        Objects.requireNonNull(item, "item");
        Objects.requireNonNull(material, "material");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(price, "price");
        Objects.requireNonNull(currency, "currency");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(buyerId, "buyerId");
        Objects.requireNonNull(buyerName, "buyerName");
        Objects.requireNonNull(soldAt, "soldAt");
        // The stack is cloned on the way in, so later changes to the caller's stack cannot alter
        // the listing. item() still hands out this held clone, so use copyItem() before changing
        // it or storing it.
        item = item.map(ItemStack::clone);
    }

    /** A defensive copy for a caller that is going to put it somewhere. */
    public Optional<ItemStack> copyItem() {
        return item.map(ItemStack::clone);
    }

    /**
     * Both conditions must hold. At exactly expiresAt the listing is no longer buyable, even if
     * its status still says ACTIVE.
     */
    public boolean isBuyable(long nowMillis) {
        return status == ListingStatus.ACTIVE && expiresAt > nowMillis;
    }
}
