package studios.crown.allinone.core.cache;

import studios.crown.allinone.api.cache.CacheStats;

/** A registry-visible view of a cache, regardless of its concrete flavour. */
public interface ManagedCache {

    /**
     * The registry key; unique per registry and module-qualified.
     */
    String name();

    /**
     * Matched by CacheRegistry.removeModule.
     */
    String ownerModuleId();

    CacheStats stats();

    /** Drops every entry, returning how many were removed. */
    int clear();

    /** Removes entries that are known to be dead (expired TTL, ended sessions) without a full clear. */
    int purge();
}
