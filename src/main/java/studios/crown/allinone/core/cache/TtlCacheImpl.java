/*
 * Holds values per key for a fixed time-to-live and up to a maximum entry count, backed by a
 * concurrent map. A read treats an entry as absent, and removes it, once the clock reaches its
 * expiry. purge drops every expired entry at once. A put that pushes the map past maxSize first
 * removes expired entries, then removes the oldest by store time. Hits, misses and evictions are
 * counted for stats.
 */
package studios.crown.allinone.core.cache;

import java.time.Duration;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.LongSupplier;

import studios.crown.allinone.api.cache.Cache;
import studios.crown.allinone.api.cache.CacheStats;

/**
 * A bounded, time-expiring cache.
 *
 * <p>Expiry is evaluated lazily on read and proactively by {@link #purge()} so that both correctness
 * and memory are handled. When over capacity, the entries stored longest ago are dropped first.
 *
 * @param <K> the cache key type
 * @param <V> the cache value type
 */
public final class TtlCacheImpl<K, V> implements Cache<K, V>, ManagedCache {

    /**
     * storedAt orders capacity eviction, and expiresAt is storedAt plus the ttl. With a 1000 ms
     * ttl, an entry stored at 5000 expires at 6000, so a read at 6000 already misses.
     */
    private record Entry<V>(V value, long storedAt, long expiresAt) {
        boolean isExpired(final long now) {
            return now >= expiresAt;
        }
    }

    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();
    private final LongAdder hits = new LongAdder();
    private final LongAdder misses = new LongAdder();
    private final LongAdder evictions = new LongAdder();

    private final String name;
    private final String ownerModuleId;
    private final long ttlMillis;
    private final int maxSize;
    private final LongSupplier clock;

    public TtlCacheImpl(final String name, final String ownerModuleId, final Duration ttl, final int maxSize, final LongSupplier clock) {
        // A null ttl throws NullPointerException here, while zero and negative values are rejected
        // with IllegalArgumentException.
        if (ttl.isNegative() || ttl.isZero()) {
            throw new IllegalArgumentException("Cache " + name + " needs a positive ttl, got " + ttl);
        }
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Cache " + name + " needs a positive maxSize, got " + maxSize);
        }
        this.name = name;
        this.ownerModuleId = ownerModuleId;
        this.ttlMillis = ttl.toMillis();
        this.maxSize = maxSize;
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
    public Optional<V> get(final K key) {
        final Entry<V> entry = entries.get(key);
        if (entry == null) {
            misses.increment();
            return Optional.empty();
        }
        if (entry.isExpired(clock.getAsLong())) {
            // The two-argument remove drops only this exact expired entry, so a fresh value put
            // concurrently for the same key survives.
            entries.remove(key, entry);
            evictions.increment();
            misses.increment();
            return Optional.empty();
        }
        hits.increment();
        return Optional.of(entry.value());
    }

    @Override
    public Optional<V> get(final K key, final Function<K, V> loader) {
        final Optional<V> existing = get(key);
        if (existing.isPresent()) {
            return existing;
        }

        // The loader runs outside any lock, and a null result is neither cached nor returned as a
        // value.
        final V loaded = loader.apply(key);
        if (loaded == null) {
            return Optional.empty();
        }
        put(key, loaded);
        return Optional.of(loaded);
    }

    @Override
    public void put(final K key, final V value) {
        final long now = clock.getAsLong();
        // Overwriting a key resets both its store time and its expiry.
        entries.put(key, new Entry<>(value, now, now + ttlMillis));
        // The limit is enforced after insertion, so the map can briefly exceed maxSize.
        if (entries.size() > maxSize) {
            enforceSizeLimit(now);
        }
    }

    @Override
    public void invalidate(final K key) {
        if (entries.remove(key) != null) {
            evictions.increment();
        }
    }

    @Override
    public int invalidateAll() {
        return clear();
    }

    @Override
    public int clear() {
        final int removed = entries.size();
        entries.clear();
        // Cleared entries count as evictions in stats.
        evictions.add(removed);
        return removed;
    }

    @Override
    public int size() {
        final long now = clock.getAsLong();
        // Unlike stats, which reports the raw map size, this counts only unexpired entries.
        return (int) entries.values().stream().filter(entry -> !entry.isExpired(now)).count();
    }

    @Override
    public int purge() {
        final long now = clock.getAsLong();
        final int before = entries.size();
        entries.entrySet().removeIf(entry -> entry.getValue().isExpired(now));
        final int removed = before - entries.size();
        evictions.add(removed);
        return removed;
    }

    @Override
    public CacheStats stats() {
        return new CacheStats(name, entries.size(), hits.sum(), misses.sum(), evictions.sum());
    }

    private void enforceSizeLimit(final long now) {
        // Sweep expired entries first; only drop live ones when still over capacity.
        entries.entrySet().removeIf(entry -> {
            if (entry.getValue().isExpired(now)) {
                evictions.increment();
                return true;
            }
            return false;
        });

        // For example, with maxSize 2 and live entries stored at 100, 200 and 300, one pass drops
        // the entry stored at 100 and the loop stops. Each pass scans the whole map to find the
        // minimum.
        while (entries.size() > maxSize) {
            final Optional<K> oldest = entries.entrySet().stream()
                .min(Comparator.comparingLong(entry -> entry.getValue().storedAt()))
                .map(Map.Entry::getKey);

            // The map can be emptied concurrently, which leaves no minimum to remove.
            if (oldest.isEmpty()) {
                return;
            }
            entries.remove(oldest.get());
            evictions.increment();
        }
    }
}
