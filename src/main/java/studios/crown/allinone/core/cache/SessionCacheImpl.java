package studios.crown.allinone.core.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;

import studios.crown.allinone.api.cache.CacheStats;
import studios.crown.allinone.api.cache.SessionCache;

/**
 * Per-player session data whose lifetime follows the player, not the clock.
 *
 * <p>A released entry is retained for a grace period and evicted once that period elapses.
 * Putting the entry again inside the grace period keeps it.
 */
public final class SessionCacheImpl<V> implements SessionCache<V>, ManagedCache {

    private final Map<UUID, V> values = new ConcurrentHashMap<>();
    /**
     * Holds a release timestamp for each player whose entry is waiting to be evicted.
     */
    private final Map<UUID, Long> releasedAt = new ConcurrentHashMap<>();
    private final LongAdder hits = new LongAdder();
    private final LongAdder misses = new LongAdder();
    private final LongAdder evictions = new LongAdder();

    private final String name;
    private final String ownerModuleId;
    private final long graceMillis;
    private final LongSupplier clock;

    public SessionCacheImpl(final String name, final String ownerModuleId, final long graceMillis, final LongSupplier clock) {
        this.name = name;
        this.ownerModuleId = ownerModuleId;
        this.graceMillis = graceMillis;
        this.clock = clock;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String ownerModuleId() {
        return ownerModuleId;
    }

    @Override
    public Optional<V> get(final UUID playerId) {
        final V value = values.get(playerId);
        // Release state is not checked, so a released entry still counts as a hit during its grace
        // period.
        if (value == null) {
            misses.increment();
            return Optional.empty();
        }
        hits.increment();
        return Optional.of(value);
    }

    @Override
    public void put(final UUID playerId, final V value) {
        // Putting again cancels any pending release, under the entry's lock, so a sweep that read
        // the old release time cannot evict the new value.
        values.compute(playerId, (id, old) -> {
            releasedAt.remove(id);
            return value;
        });
    }

    @Override
    public void release(final UUID playerId) {
        // Releasing a player without an entry is a no-op. Releasing twice restarts the grace
        // period.
        if (values.containsKey(playerId)) {
            releasedAt.put(playerId, clock.getAsLong());
        }
    }

    @Override
    public void evict(final UUID playerId) {
        // Immediate eviction that skips the grace period. It is counted only when a value was
        // present.
        releasedAt.remove(playerId);
        if (values.remove(playerId) != null) {
            evictions.increment();
        }
    }

    @Override
    public boolean contains(final UUID playerId) {
        return values.containsKey(playerId);
    }

    @Override
    public Collection<V> values() {
        // Returns a copy, so later changes to the cache do not show through.
        return List.copyOf(values.values());
    }

    public Collection<UUID> keys() {
        return List.copyOf(values.keySet());
    }

    @Override
    public int clear() {
        // The count is read before clearing, so puts racing with the clear may not be reflected in
        // it.
        final int removed = values.size();
        values.clear();
        releasedAt.clear();
        evictions.add(removed);
        return removed;
    }

    @Override
    public int purge() {
        // For example, grace 60_000 and now 100_000 evict entries released at or before 40_000.
        final long cutoff = clock.getAsLong() - graceMillis;
        int removed = 0;
        // ConcurrentHashMap allows removal while iterating; entries released during the loop may
        // or may not be seen.
        for (final Map.Entry<UUID, Long> entry : releasedAt.entrySet()) {
            if (entry.getValue() <= cutoff) {
                // Removed under the entry's lock and only while this release still stands, so a
                // put since then keeps its value. A value already gone through evict is not counted.
                final boolean[] evicted = {false};
                values.computeIfPresent(entry.getKey(), (id, value) -> {
                    evicted[0] = releasedAt.remove(id, entry.getValue());
                    return evicted[0] ? null : value;
                });
                releasedAt.remove(entry.getKey(), entry.getValue());
                if (evicted[0]) {
                    removed++;
                }
            }
        }
        evictions.add(removed);
        return removed;
    }

    @Override
    public CacheStats stats() {
        return new CacheStats(name, values.size(), hits.sum(), misses.sum(), evictions.sum());
    }
}
