package studios.crown.allinone.api.teleport;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Per-player history of locations a player can return to.
 */
public interface BackService {

    /**
     * Records {@code location} as somewhere the player can {@code /back} to.
     *
     * @param location where the player is being recorded at
     * @param reason   why the location is recorded
     */
    void push(UUID player, Location location, Reason reason);

    /**
     * Removes and returns the newest entry.
     */
    Optional<Location> pop(UUID player);

    /** The entry {@link #pop} would return, without removing it. */
    Optional<Location> peek(UUID player);

    /** Why the newest entry was recorded. */
    Optional<Reason> lastReason(UUID player);

    /** Forgets everything about the player. */
    void clear(UUID player);

    /** Why a location was recorded, so callers can tailor their prompts. */
    enum Reason {
        /**
         * The location was recorded where the player died.
         */
        DEATH,
        /**
         * The location was recorded at the spot a player left when teleported.
         */
        TELEPORT
    }
}
