package studios.crown.allinone.api.teleport;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Homes: named return points.
 */
public interface HomeService {

    /** Cached homes of {@code owner}. */
    List<Home> homes(UUID owner);

    /** The cached home with the given name. */
    Optional<Home> home(UUID owner, String name);

    /** Asynchronous counterpart of {@link #homes}. */
    CompletableFuture<List<Home>> homesOf(UUID owner);

    /** Number of homes {@code owner} may create. */
    int limitFor(Player owner);

    /**
     * Sets a home at {@code location} for {@code owner}.
     *
     * @return the outcome
     */
    CompletableFuture<HomeResult> setHome(Player owner, String name, Location location);

    /**
     * Removes a home.
     *
     * @return whether such a home existed (and was removed)
     */
    CompletableFuture<Boolean> deleteHome(UUID owner, String name);

    /** Outcome of {@link #setHome}, so failures can be messaged precisely. */
    enum HomeResult {
        /**
         * No home had this name before, so a new one was stored.
         */
        CREATED,
        /**
         * A home with the same name already existed and was replaced.
         */
        OVERWRITTEN,
        /**
         * The owner already holds limitFor(owner) homes, so nothing was stored.
         */
        LIMIT_REACHED,
        /** The name is not allowed. */
        INVALID_NAME,
        /**
         * Homes may not be set in the location's world.
         */
        WORLD_DISABLED,
        /** The home creation was cancelled. */
        CANCELLED,
        /**
         * Covers any failure that none of the other outcomes describe.
         */
        FAILED
    }
}
