package studios.crown.allinone.api.teleport;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;

/**
 * Reads and stores spawn locations.
 */
public interface SpawnService {

    /** Key of the default spawn. */
    String DEFAULT_KEY = "default";

    /**
     * The spawn stored under {@code key}.
     *
     * @param key e.g. {@code lobby}
     * @return empty when no such spawn has been set
     */
    Optional<Location> spawn(String key);

    /**
     * The default spawn location.
     */
    Location defaultSpawn();

    /** All spawn keys. */
    List<String> keys();

    /**
     * Stores a spawn.
     */
    CompletableFuture<Void> setSpawn(String key, Location location);

    /**
     * Removes a spawn.
     *
     * @return whether a spawn with that key existed
     */
    CompletableFuture<Boolean> deleteSpawn(String key);
}
