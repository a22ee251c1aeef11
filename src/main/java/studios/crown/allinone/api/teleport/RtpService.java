package studios.crown.allinone.api.teleport;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Random teleportation.
 */
public interface RtpService {

    /**
     * A safe location to teleport to within {@code world}.
     *
     * @return empty when nothing could be found
     */
    CompletableFuture<Optional<Location>> findSafeLocation(World world);

    /** Whether random teleportation is available in {@code world}. */
    boolean isSupported(World world);

    /** Number of pooled locations for {@code world}. */
    int pooledCount(World world);
}
