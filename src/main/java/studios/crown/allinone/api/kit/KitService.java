package studios.crown.allinone.api.kit;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/**
 * The kit catalogue and the claims made against it.
 */
public interface KitService {

    /** Every loaded kit. */
    List<Kit> kits();

    /** The kit with this id, if it loaded. */
    Optional<Kit> kit(String id);

    /** The kits this player is allowed to claim. */
    List<Kit> availableTo(Player player);

    /** Time until this kit may be claimed again, or empty when it may be claimed now. */
    Optional<Duration> cooldownRemaining(UUID player, Kit kit);

    /** Whether this one-time kit has already been claimed by this player. */
    boolean hasUsedOneTime(UUID player, Kit kit);

    /**
     * Attempts a claim.
     *
     * @param player which player
     * @param kit    which kit
     * @param force  bypass the usual claim checks
     * @return the outcome; {@link ClaimResult#CLAIMED} on success
     */
    CompletableFuture<ClaimResult> claim(Player player, Kit kit, boolean force);

    /**
     * What a claim came to. CLAIMED is the only success; COOLDOWN pairs with cooldownRemaining,
     * ONE_TIME_USED with hasUsedOneTime, and NO_ECONOMY concerns only kits that cost something.
     */
    enum ClaimResult {
        CLAIMED,
        /** Still cooling down; {@link #cooldownRemaining} says for how long. */
        COOLDOWN,
        /** Already taken this one-time kit. */
        ONE_TIME_USED,
        NO_PERMISSION,
        INVENTORY_FULL,
        /** They could not afford it. */
        INSUFFICIENT_FUNDS,
        /** The kit costs something, but no economy is available to take it. */
        NO_ECONOMY,
        CANCELLED,
        FAILED
    }
}
