package studios.crown.allinone.api.cache;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * Registry of every cache in the plugin.
 */
public interface CacheManager {

    /**
     * Creates and registers a TTL cache.
     *
     * @param name    key shown in diagnostics.
     * @param maximum ceiling on entries.
     */
    <K, V> Cache<K, V> ttlCache(String name, Duration ttl, int maximum);

    /** Creates and registers a session cache (see {@link SessionCache}). */
    <V> SessionCache<V> sessionCache(String name);

    /** @return one snapshot per registered cache. */
    List<CacheStats> allStats();

    /** Clears one cache by name. @return the number of entries dropped, empty if no such cache. */
    Optional<Integer> clear(String name);

    /** Clears every cache. @return the total number of entries dropped. */
    int clearAll();
}
