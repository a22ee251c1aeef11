package studios.crown.allinone.api.collection;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A per-player store for items that could not be delivered straight into an inventory.
 */
public interface CollectionBoxService {

    /** @return the box row id. */
    CompletableFuture<Long> deposit(UUID ownerId, ItemStack item, String reason);

    /** @return the box row id. */
    CompletableFuture<Long> depositSerialized(UUID ownerId, byte[] serializedItem, int amount, String reason);

    /** Opens the box for the player. */
    void openMenu(Player player);

    /** The number of stored entries. */
    CompletableFuture<Integer> pendingCount(UUID ownerId);

    /** At most {@code limit} stored entries. */
    CompletableFuture<List<CollectionEntry>> pending(UUID ownerId, int limit);

    /**
     * Claims one stored entry into the claimant's inventory.
     */
    CompletableFuture<ClaimResult> claim(Player player, long entryId);

    /**
     * UNREADABLE corresponds to an entry whose item is empty because it could not be
     * reconstructed. NO_ROOM, GONE and UNREADABLE are kept separate from FAILED so callers can
     * tell these cases apart.
     */
    enum ClaimResult {
        CLAIMED,
        NO_ROOM,
        GONE,
        UNREADABLE,
        FAILED
    }

    // -------------------- model --------------------

    /**
     * One stored stack.
     *
     * @param item empty when the stored item could not be reconstructed.
     */
    record CollectionEntry(long id, UUID ownerId, Optional<ItemStack> item, String reason, long createdAt) {}
}
