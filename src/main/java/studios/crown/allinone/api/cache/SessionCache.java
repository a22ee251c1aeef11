package studios.crown.allinone.api.cache;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Named, inspectable per-player runtime state.
 *
 * <p>Two removal operations: {@link #release(UUID)} drops the entry without running cleanup,
 * {@link #evict(UUID)} runs cleanup first.</p>
 *
 * @param <V> the per-player state type
 */
public interface SessionCache<V> {

    /** @return this cache's registered name, as it appears in diagnostics. */
    String name();

    /** Reads the state, if any is held. */
    Optional<V> get(UUID playerId);

    /** Stores or replaces the state for a player. */
    void put(UUID playerId, V value);

    /**
     * Drops the entry without invoking the cleanup hook.
     */
    void release(UUID playerId);

    /** Invokes the cleanup hook with the state, then drops the entry. */
    void evict(UUID playerId);

    /**
     * Reports only whether state is held for the player. Use get to read that state.
     */
    boolean contains(UUID playerId);

    /** @return the held values. */
    Collection<V> values();

    /** @return a point-in-time snapshot of the counters. */
    CacheStats stats();
}
