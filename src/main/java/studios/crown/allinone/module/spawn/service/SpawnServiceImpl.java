/*
 * Holds spawn points in a concurrent in-memory map and answers lookups from it, while writes go to
 * storage asynchronously afterwards. loadAll replaces the cache from the repository. setSpawn and
 * deleteSpawn change the cache first, then schedule the database write, and log storage failures
 * instead of passing them on. A lookup becomes a Bukkit Location only while its world is loaded,
 * and warnedWorlds limits the missing-world warning to one per world until loadAll or a new spawn
 * in that world clears it.
 */
package studios.crown.allinone.module.spawn.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

import studios.crown.allinone.api.event.SpawnChangeEvent;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.storage.StorageProvider;
import studios.crown.allinone.api.teleport.SpawnService;
import studios.crown.allinone.core.event.Events;
import studios.crown.allinone.module.spawn.model.StoredSpawn;
import studios.crown.allinone.module.spawn.repository.SpawnRepository;
import studios.crown.allinone.util.Text;

/** Cache-backed spawn registry; reads never block and writes are write-behind. */
public final class SpawnServiceImpl implements SpawnService {

    /**
     * setSpawn stores keys already passed through Text.normalise, and lookups normalise before
     * reading, so any new access path must normalise too or entries will be missed.
     */
    private final Map<String, StoredSpawn> spawns = new ConcurrentHashMap<>();
    private final Set<String> warnedWorlds = ConcurrentHashMap.newKeySet();
    private final StorageProvider storage;
    private final SpawnRepository repository;
    private final ModuleLogger logger;
    private final LongSupplier clock;

    public SpawnServiceImpl(StorageProvider storage, SpawnRepository repository, ModuleLogger logger, LongSupplier clock) {
        this.storage = storage;
        this.repository = repository;
        this.logger = logger;
        this.clock = clock;
    }

    /** Loads every stored spawn into the cache, replacing what was there. */
    public CompletableFuture<Integer> loadAll() {
        // The cache is cleared only after the query succeeds. A failed load keeps the previous
        // entries and completes with 0. Clearing warnedWorlds lets missing-world warnings fire
        // again after a reload.
        return storage.query(repository::findAll).thenApply(loaded -> {
            spawns.clear();
            warnedWorlds.clear();
            loaded.forEach(spawn -> spawns.put(spawn.key(), spawn));
            return spawns.size();
        }).exceptionally(error -> {
            logger.error(
                    "Could not load spawn points; /spawn will fall back to the primary world spawn until the database is reachable",
                    error);
            return 0;
        });
    }

    @Override
    public Optional<Location> spawn(String key) {
        StoredSpawn stored = spawns.get(Text.normalise(key));
        if (stored == null) {
            return Optional.empty();
        }
        World world = Bukkit.getWorld(stored.worldName());
        if (world == null) {
            warnMissingWorldOnce(stored);
            return Optional.empty();
        }
        return Optional.of(new Location(world, stored.x(), stored.y(), stored.z(), stored.yaw(), stored.pitch()));
    }

    @Override
    public Location defaultSpawn() {
        // When "default" is absent or its world is unloaded, this uses the spawn location of the
        // first world in the server's list. getFirst throws if that list is empty.
        return spawn("default")
                .orElseGet(() -> Bukkit.getWorlds().getFirst().getSpawnLocation());
    }

    @Override
    public List<String> keys() {
        List<String> sorted = new ArrayList<>(spawns.keySet());
        sorted.sort(String::compareTo);
        // Returns an unmodifiable, alphabetically sorted snapshot, so later cache changes do not
        // show through it.
        return List.copyOf(sorted);
    }

    @Override
    public CompletableFuture<Void> setSpawn(String key, Location location) {
        // Changes made without an explicit actor are attributed to the console.
        return setSpawn(key, location, Bukkit.getConsoleSender());
    }

    /** Sets a spawn on behalf of {@code actor}, firing the cancellable change event. */
    public CompletableFuture<Void> setSpawn(String key, Location location, CommandSender actor) {
        String normalised = Text.normalise(key);
        World world = location.getWorld();
        if (world == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Cannot set spawn from a location with no world"));
        }
        // A cancelled SpawnChangeEvent completes the future normally with nothing changed, so the
        // future alone does not tell cancellation from success.
        if (Events.cancelled(new SpawnChangeEvent(actor, normalised, location))) {
            return CompletableFuture.completedFuture(null);
        }
        StoredSpawn stored = new StoredSpawn(
                normalised,
                world.getName(),
                location.getX(),
                location.getY(),
                location.getZ(),
                location.getYaw(),
                location.getPitch(),
                clock.getAsLong());
        // The cache is updated before the save is scheduled, so the new spawn is readable at once.
        // If the save fails, the cache keeps the entry until the next loadAll replaces it.
        spawns.put(normalised, stored);
        // An operator may have just created the world's missing spawn - warn
        // again if this world ever goes missing later.
        warnedWorlds.remove(world.getName());
        return storage.execute(connection -> repository.save(connection, stored))
                .exceptionally(error -> {
                    logger.error("Could not save spawn '" + normalised + "'", error);
                    return null;
                });
    }

    @Override
    public CompletableFuture<Boolean> deleteSpawn(String key) {
        String normalised = Text.normalise(key);
        // An unknown key returns false without touching storage. A known key leaves the cache
        // before the delete runs, so a database failure is logged and reported as false even
        // though the cache entry is already gone.
        if (spawns.remove(normalised) == null) {
            return CompletableFuture.completedFuture(false);
        }
        return storage.query(connection -> repository.delete(connection, normalised))
                .exceptionally(error -> {
                    logger.error("Could not delete spawn '" + normalised + "'", error);
                    return false;
                });
    }

    /**
     * A spawn (commonly "default") that points at a world that is not loaded is
     * never found at read time. Say so once instead of silently degrading every
     * consumer to the primary-world fallback.
     */
    private void warnMissingWorldOnce(StoredSpawn stored) {
        // Set.add is true only the first time a world name is added, so at most one warning per
        // world is logged until the set is cleared or setSpawn removes that name.
        if (warnedWorlds.add(stored.worldName())) {
            logger.warn(
                    "Spawn '{}' points at world '{}', which is not loaded. Players are being sent to the primary world spawn instead. "
                            + "Load that world or set the spawn again with /setspawn.",
                    stored.key(),
                    stored.worldName());
        }
    }
}
