package studios.crown.allinone.core.cache;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

import studios.crown.allinone.api.cache.CacheStats;
import studios.crown.allinone.core.task.TaskServiceImpl;

/**
 * Tracks every managed cache and runs the periodic expiry sweep.
 *
 * <p>TTL values are enforced lazily on read as well, so correctness never depends on the sweep —
 * it only releases memory held by entries nobody is reading anymore.
 */
public final class CacheRegistry {

    /** How often expired entries are physically removed. Reads are correct regardless. */
    private static final Duration SWEEP_INTERVAL = Duration.ofSeconds(30);

    /**
     * Keyed by the module-qualified name, for example "vote:players".
     */
    private final Map<String, ManagedCache> caches = new ConcurrentHashMap<>();
    private final Logger logger;

    public CacheRegistry(final Logger logger) {
        this.logger = logger;
    }

    /** Starts the periodic sweep. */
    public void startMaintenance(final TaskServiceImpl tasks) {
        // The first sweep runs one interval after start, then every 30 seconds.
        tasks.repeatAsync(SWEEP_INTERVAL, SWEEP_INTERVAL, this::sweep);
    }

    /** Registers a cache, returning the existing instance when the name is already taken. */
    public ManagedCache register(final ManagedCache cache) {
        // putIfAbsent is atomic, so concurrent registrations under one name keep a single
        // instance. The rejected argument is discarded, so callers must use the returned cache.
        final ManagedCache existing = caches.putIfAbsent(cache.name(), cache);
        return existing != null ? existing : cache;
    }

    public Optional<ManagedCache> find(final String qualifiedName) {
        return Optional.ofNullable(caches.get(qualifiedName));
    }

    /**
     * Sorted by name so listings stay in a stable order.
     */
    public List<CacheStats> allStats() {
        return caches.values().stream()
            .map(ManagedCache::stats)
            .sorted((left, right) -> left.name().compareTo(right.name()))
            .toList();
    }

    /** Clears every cache, returning how many entries were removed. */
    public int clearAll() {
        return caches.values().stream().mapToInt(ManagedCache::clear).sum();
    }

    /**
     * Removes every cache a module owns — both its data and its registration — returning how many
     * were removed.
     */
    public int removeModule(final String moduleId) {
        // Names are collected first so removal does not run inside the stream over values.
        final List<String> owned = caches.values().stream()
            .filter(cache -> cache.ownerModuleId().equals(moduleId))
            .map(ManagedCache::name)
            .toList();
        owned.forEach(name -> {
            final ManagedCache removed = caches.remove(name);
            // Null when another thread removed the same cache in between.
            if (removed != null) {
                removed.clear();
            }
        });
        return owned.size();
    }

    public void shutdown() {
        // Data is cleared before unregistering, so instances already handed out end up empty as
        // well.
        caches.values().forEach(ManagedCache::clear);
        caches.clear();
    }

    private void sweep() {
        int removed = 0;
        // A failing cache is logged and skipped so the remaining caches are still swept.
        for (final ManagedCache cache : caches.values()) {
            try {
                removed += cache.purge();
            } catch (final RuntimeException exception) {
                logger.error("Failed to sweep cache {}", cache.name(), exception);
            }
        }
        if (removed > 0) {
            logger.debug("Cache sweep removed {} expired entries.", removed);
        }
    }
}
