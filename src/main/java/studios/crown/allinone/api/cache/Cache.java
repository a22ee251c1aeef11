package studios.crown.allinone.api.cache;

import java.util.Optional;
import java.util.function.Function;

/**
 * Crown's key-value cache abstraction.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface Cache<K, V> {

    /** @return this cache's registered name, as it appears in diagnostics. */
    String name();

    /** Reads without loading. Never runs the loader. */
    Optional<V> get(K key);

    /**
     * Reads, running {@code loader} on a miss.
     */
    Optional<V> get(K key, Function<K, V> loader);

    /** Stores or replaces a value. */
    void put(K key, V value);

    /** Forgets one key. */
    void invalidate(K key);

    /** Forgets everything. @return the number of entries dropped. */
    int invalidateAll();

    /** @return the number of entries currently held. */
    int size();

    /** @return a point-in-time snapshot of the counters. */
    CacheStats stats();
}
