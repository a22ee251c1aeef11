package studios.crown.allinone.api.afk;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Tracks which players have declared themselves away from keyboard.
 */
public interface AfkService {

    /** @return whether the given player has declared themselves away from keyboard. */
    boolean isAfk(UUID playerId);

    /** @return why they went AFK, if they gave one. */
    Optional<String> reason(UUID playerId);

    /** @return how long they have been AFK. */
    Duration afkFor(UUID playerId);

    /**
     * Declares or clears AFK mode.
     *
     * @return the state after the call
     */
    boolean setAfk(Player player, boolean afk, String reason);

    /**
     * Notes that a player has done something. If they were AFK, they are not anymore.
     */
    void markActive(UUID playerId);
}
