package studios.crown.allinone.api.crate;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.inventory.ItemStack;

/** Physical and virtual key operations for crates. */
public interface KeyService {

    /**
     * Synchronous read, while give, take and set below return futures.
     */
    int virtualKeys(UUID playerId, String crateId);

    Map<String, Integer> allVirtualKeys(UUID playerId);

    CompletableFuture<Integer> giveVirtual(UUID playerId, String crateId, int amount);

    /**
     * The Boolean result lets a take be refused without completing exceptionally.
     */
    CompletableFuture<Boolean> takeVirtual(UUID playerId, String crateId, int amount);

    CompletableFuture<Void> setVirtual(UUID playerId, String crateId, int amount);

    /** Creates a tagged physical key item for a crate, when available. */
    Optional<ItemStack> createKeyItem(Crate crate, int amount);

    /** Reads the crate id from a tagged physical key item. */
    Optional<String> keyCrateId(ItemStack item);
}
