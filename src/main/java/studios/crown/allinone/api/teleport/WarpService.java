package studios.crown.allinone.api.teleport;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Public warps.
 */
public interface WarpService {

    /** All current warps, regardless of who may see them. */
    List<Warp> warps();

    /** The warps visible to {@code player}. */
    List<Warp> visibleTo(Player player);

    /**
     * Looks up a warp by name.
     *
     * @param name lookup name
     * @return the warp, or empty when none has that name
     */
    Optional<Warp> warp(String name);

    /** Menu categories in use. */
    List<String> categories();

    /**
     * Creates or overwrites a warp.
     *
     * @param name     the name to set it under
     * @param location where it points
     * @param creator  who set it, when known
     * @return the outcome
     */
    CompletableFuture<WarpResult> setWarp(String name, Location location, UUID creator);

    /**
     * Removes a warp.
     *
     * @param name the warp to remove
     * @return whether such a warp existed (and was removed)
     */
    CompletableFuture<Boolean> deleteWarp(String name);

    /**
     * Outcome of setWarp, so failures can be messaged precisely.
     */
    enum WarpResult {
        CREATED,
        /**
         * A warp with that name already existed and was replaced.
         */
        OVERWRITTEN,
        INVALID_NAME,
        CANCELLED,
        /**
         * Covers any failure that none of the other outcomes describe.
         */
        FAILED
    }
}
