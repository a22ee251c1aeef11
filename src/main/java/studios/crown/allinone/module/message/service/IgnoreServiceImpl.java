package studios.crown.allinone.module.message.service;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongSupplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.cache.SessionCache;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.message.IgnoreService;
import studios.crown.allinone.api.storage.StorageProvider;
import studios.crown.allinone.module.message.repository.IgnoreRepository;

/**
 * {@link IgnoreService} backed by a per-player cache of ignored identifiers. Lookups only consult
 * the cache; mutations update it at once and write through to storage.
 */
public final class IgnoreServiceImpl implements IgnoreService {

    private final SessionCache<Set<UUID>> cache;
    private final StorageProvider storage;
    private final IgnoreRepository repository;
    private final ModuleLogger logger;
    private final LongSupplier clock;
    private final int limit;

    public IgnoreServiceImpl(
            SessionCache<Set<UUID>> cache,
            StorageProvider storage,
            IgnoreRepository repository,
            ModuleLogger logger,
            LongSupplier clock,
            int limit) {
        this.cache = cache;
        this.storage = storage;
        this.repository = repository;
        this.logger = logger;
        this.clock = clock;
        this.limit = limit;
    }

    /** Loads {@code playerId}'s ignore list into the cache. Returns the list size. */
    public int hydrate(UUID playerId) {
        // join blocks the caller until the query finishes. A failed query is rethrown as a
        // CompletionException, so nothing is cached in that case.
        Set<UUID> loaded = storage.query(connection -> repository.findIgnored(connection, playerId)).join();
        // The cache holds only immutable copies. Every change builds a new set and puts it in
        // place, and a set never changes after it is cached.
        cache.put(playerId, Set.copyOf(loaded));
        return loaded.size();
    }

    /** Drops {@code playerId}'s cached list. */
    public void release(UUID playerId) {
        cache.release(playerId);
    }

    @Override
    public boolean isIgnoring(UUID playerId, UUID ignoredId) {
        // A player with no cached entry, because they were never hydrated or were released, is
        // treated as ignoring nobody.
        return cache.get(playerId).map(set -> set.contains(ignoredId)).orElse(false);
    }

    @Override
    public Set<UUID> ignoredBy(UUID playerId) {
        return cache.get(playerId).orElse(Set.of());
    }

    @Override
    public CompletableFuture<IgnoreResult> ignore(UUID playerId, UUID ignoredId) {
        if (playerId.equals(ignoredId)) {
            return CompletableFuture.completedFuture(IgnoreResult.SELF);
        }
        // An uncached player reads as an empty list here, so the ignore goes ahead and the cache
        // starts with this single entry.
        Set<UUID> current = ignoredBy(playerId);
        if (current.contains(ignoredId)) {
            return CompletableFuture.completedFuture(IgnoreResult.ALREADY_IGNORED);
        }
        // Checks the cached size against limit. With a limit of 3 and three entries the fourth
        // ignore is refused; with a limit of 0 every ignore is refused.
        if (current.size() >= limit) {
            return CompletableFuture.completedFuture(IgnoreResult.LIMIT_REACHED);
        }

        // Exemptions only protect players who are online right now.
        Player target = Bukkit.getPlayer(ignoredId);
        if (target != null && target.hasPermission("crownstudios.ignore.exempt")) {
            return CompletableFuture.completedFuture(IgnoreResult.EXEMPT);
        }

        // Optimistic: the ignore takes effect at once, the row is written behind it.
        Set<UUID> updated = new HashSet<>(current);
        updated.add(ignoredId);
        // The cache is updated before the write, so isIgnoring reports the ignore while the insert
        // is still pending.
        cache.put(playerId, Set.copyOf(updated));
        return storage.execute(
                        connection -> repository.insert(connection, playerId, ignoredId, clock.getAsLong()))
                .thenApply(ignored -> IgnoreResult.ADDED)
                .exceptionally(
                        error -> {
                            logger.error("Could not record " + playerId + " ignoring " + ignoredId, error);
                            // Takes this ignore back out of the cached set, keeping any change
                            // made meanwhile.
                            Set<UUID> restored = new HashSet<>(ignoredBy(playerId));
                            restored.remove(ignoredId);
                            cache.put(playerId, Set.copyOf(restored));
                            return IgnoreResult.FAILED;
                        });
    }

    @Override
    public CompletableFuture<Boolean> unignore(UUID playerId, UUID ignoredId) {
        Set<UUID> current = ignoredBy(playerId);
        if (!current.contains(ignoredId)) {
            return CompletableFuture.completedFuture(false);
        }
        Set<UUID> updated = new HashSet<>(current);
        updated.remove(ignoredId);
        cache.put(playerId, Set.copyOf(updated));
        // Resolves to the repository's answer. False means no row matched, and the entry stays
        // removed from the cache anyway.
        return storage.query(connection -> repository.delete(connection, playerId, ignoredId))
                .exceptionally(
                        error -> {
                            logger.error(
                                    "Could not remove " + ignoredId + " from the ignore list of " + playerId, error);
                            // Puts this entry back into the cached set, so it counts as ignored
                            // again, keeping any change made meanwhile.
                            Set<UUID> restored = new HashSet<>(ignoredBy(playerId));
                            restored.add(ignoredId);
                            cache.put(playerId, Set.copyOf(restored));
                            return false;
                        });
    }
}
