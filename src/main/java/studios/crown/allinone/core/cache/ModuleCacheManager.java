/*
 * Creates caches for one module under names prefixed with the module id and a colon. Each cache is
 * registered in the shared CacheRegistry, so the periodic sweep and the registry-wide stats and
 * clears all see it.
 */
package studios.crown.allinone.core.cache;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.LongSupplier;

import studios.crown.allinone.api.cache.Cache;
import studios.crown.allinone.api.cache.CacheManager;
import studios.crown.allinone.api.cache.CacheStats;
import studios.crown.allinone.api.cache.SessionCache;

/** Per-module gateway that namespaces cache names so two modules can both have a {@code players} cache. */
public final class ModuleCacheManager implements CacheManager {

    private final CacheRegistry registry;
    private final String moduleId;
    /**
     * The grace period handed to every session cache this manager creates, measured in the same
     * units as the injected clock.
     */
    private final long sessionGraceMillis;
    private final LongSupplier clock;

    public ModuleCacheManager(
        final CacheRegistry registry,
        final String moduleId,
        final long sessionGraceMillis,
        final LongSupplier clock
    ) {
        this.registry = registry;
        this.moduleId = moduleId;
        this.sessionGraceMillis = sessionGraceMillis;
        this.clock = clock;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> ttlCache(final String name, final Duration ttl, final int maxSize) {
        // If this qualified name is already registered, the earlier instance is returned with its
        // original ttl and maxSize, and the new one is discarded.
        final String qualified = qualify(name);
        return (Cache<K, V>) registry.register(new TtlCacheImpl<K, V>(qualified, moduleId, ttl, maxSize, clock));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> SessionCache<V> sessionCache(final String name) {
        final String qualified = qualify(name);
        return (SessionCache<V>) registry.register(new SessionCacheImpl<V>(qualified, moduleId, sessionGraceMillis, clock));
    }

    @Override
    public List<CacheStats> allStats() {
        // This covers every cache in the shared registry, not only this module's.
        return registry.allStats();
    }

    @Override
    public Optional<Integer> clear(final String qualifiedName) {
        // The argument must already be the full qualified name, moduleId:name. The result is empty
        // when no cache has that name.
        return registry.find(qualifiedName).map(ManagedCache::clear);
    }

    @Override
    public int clearAll() {
        return registry.clearAll();
    }

    private String qualify(final String name) {
        return moduleId + ":" + name;
    }
}
