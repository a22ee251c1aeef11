package studios.crown.allinone.api.moderation;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Freezing and unfreezing players, and tracking who is frozen.
 */
public interface FreezeService {

    /**
     * Keyed by uuid, so the check needs no Player object.
     */
    boolean isFrozen(UUID playerId);

    /**
     * Freezes or unfreezes the player.
     *
     * @return {@code false} when the request changes nothing -- already frozen,
     *         already free
     */
    boolean setFrozen(Player player, boolean frozen, Optional<UUID> actorId, String actorName);
}
