package studios.crown.allinone.api.teleport;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The single path by which anything moves a player.
 * <p>
 * Going through here is what makes cooldowns, warmup delays and
 * cancel-on-move uniform across the server instead of each module reinventing
 * them.
 */
public interface TeleportService {

    /**
     * Asks to teleport {@code player} to {@code destination}.
     *
     * @param player      who is travelling
     * @param destination where they are going
     * @param cause       why — used to pick cooldown/delay rules
     * @return the outcome of the attempt
     */
    CompletableFuture<TeleportResult> teleport(Player player, Location destination, TeleportCause cause);

    /**
     * Teleports with no delay, cooldown or movement check.
     *
     * @param player      who is travelling
     * @param destination where they are going
     * @param cause       why the player is teleported
     * @return the outcome of the attempt
     */
    CompletableFuture<TeleportResult> teleportNow(Player player, Location destination, TeleportCause cause);

    /**
     * Cancels {@code player}'s pending warmup teleport.
     *
     * @param player the player whose warmup is cancelled
     * @return whether there was a pending teleport to cancel
     */
    boolean cancelPending(Player player);

    /**
     * Whether {@code player} has a teleportation pending.
     *
     * @param player the player to check
     * @return {@code true} while a warmup is running
     */
    boolean hasPending(Player player);

    /**
     * Time left before {@code player} may teleport for {@code cause} again.
     *
     * @param player the player to check
     * @param cause  the cause whose cooldown to inspect
     * @return the remaining duration, or empty when off cooldown
     */
    Optional<Duration> cooldownRemaining(Player player, TeleportCause cause);

    /**
     * Clears a player's cooldown.
     *
     * @param player the player to clear
     * @param cause  the cause whose cooldown to clear
     */
    void clearCooldown(Player player, TeleportCause cause);

    /**
     * Finds a safe location near {@code origin}.
     *
     * @param origin where the search starts
     * @return a safe location, or empty when none was found
     */
    CompletableFuture<Optional<Location>> findSafeDestination(Location origin);
}
