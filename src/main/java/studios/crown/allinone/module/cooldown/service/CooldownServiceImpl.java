/*
 * Tracks player cooldowns at three levels: in-memory timers that answer the synchronous remaining
 * checks, a session cache holding an immutable key-to-expiry map for each hydrated player, and the
 * cooldowns table. hydrate blocks on a table load, then fills the cache and re-arms the timers,
 * and release drops both again while the table keeps its rows. startPersistent and clear update
 * the timer and cache at once and then write the table asynchronously, logging failures instead of
 * surfacing them. remainingOffline reads the table directly, and one clock feeds both the timers
 * and the stored expiries.
 */
package studios.crown.allinone.module.cooldown.service;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongSupplier;

import org.bukkit.permissions.Permissible;

import studios.crown.allinone.api.cache.SessionCache;
import studios.crown.allinone.api.cooldown.CooldownService;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.storage.StorageProvider;
import studios.crown.allinone.core.cache.Cooldowns;
import studios.crown.allinone.module.cooldown.repository.CooldownRepository;

/**
 * {@link CooldownService} over the in-process {@link Cooldowns} plus a write-through
 * {@link SessionCache} and the {@code cooldowns} table. The in-memory timer answers the
 * synchronous checks; the persisted expiry lets {@link #remainingOffline} answer from the
 * table. The persisted entries of hydrated players are mirrored into {@code SessionCache}.
 */
public final class CooldownServiceImpl implements CooldownService {

    /**
     * Built with the same clock as the persisted expiries, so a timer and its row agree on when a
     * cooldown ends.
     */
    private final Cooldowns memory;
    /**
     * Holds an entry only for players that went through hydrate; each map is replaced whole, never
     * changed in place.
     */
    private final SessionCache<Map<String, Long>> persistent;
    private final StorageProvider storage;
    private final CooldownRepository repository;
    private final ModuleLogger logger;
    private final LongSupplier clock;

    public CooldownServiceImpl(SessionCache<Map<String, Long>> persistent,
            StorageProvider storage,
            CooldownRepository repository,
            ModuleLogger logger,
            LongSupplier clock) {
        this.memory = new Cooldowns(clock);
        this.persistent = persistent;
        this.storage = storage;
        this.repository = repository;
        this.logger = logger;
        this.clock = clock;
    }

    /**
     * Load the player's persisted cooldowns: seed {@link SessionCache} and re-arm the
     * in-memory timers for whatever is still running.
     */
    public void hydrate(UUID playerId) {
        // One reading of now serves both the query and the durations: a row at now + 5000 re-arms
        // as 5000 ms, and because the query drops rows at or before now, every duration is
        // positive.
        long now = this.clock.getAsLong();
        Map<String, Long> loaded = this.storage
                .query(connection -> this.repository.load(connection, playerId, now))
                .join();
        this.persistent.put(playerId, Map.copyOf(loaded));
        loaded.forEach((key, expiresAt) ->
                this.memory.start(playerId, key, Duration.ofMillis(expiresAt - now)));
    }

    /** Drop a player's cached and in-memory entries; persisted values stay in the table. */
    public void release(UUID playerId) {
        // The table is not touched, so the next hydrate restores any cooldown that is still
        // running.
        this.persistent.release(playerId);
        this.memory.clearAll(playerId);
    }

    @Override
    public Optional<Duration> remaining(UUID playerId, String key) {
        return this.memory.remaining(playerId, key);
    }

    @Override
    public Optional<Duration> remaining(
            Permissible holder, UUID playerId, String key, String bypassNode) {
        // Holding the bypass node reports no cooldown without looking at any timer.
        if (holder.hasPermission(bypassNode)) {
            return Optional.empty();
        }
        return remaining(playerId, key);
    }

    @Override
    public void start(UUID playerId, String key, Duration duration) {
        // Memory only: this cooldown is not written to the table or the session cache and is gone
        // after release.
        this.memory.start(playerId, key, duration);
    }

    @Override
    public CompletableFuture<Void> startPersistent(UUID playerId, String key, Duration duration) {
        // A null, zero or negative duration is treated as removing the cooldown from memory, cache
        // and table.
        if (duration == null || duration.isZero() || duration.isNegative()) {
            return clear(playerId, key);
        }
        // For example, clock 10000 and a 30 second duration give an expiry of 40000.
        long expiresAt = this.clock.getAsLong() + duration.toMillis();
        // Timer and cache are updated before the write is queued, so checks see the cooldown at
        // once even while the write is pending or after it fails.
        this.memory.start(playerId, key, duration);
        remember(playerId, key, expiresAt);
        return this.storage
                .execute(connection -> this.repository.save(connection, playerId, key, expiresAt))
                .exceptionally(error -> {
                    // Keep the in-memory timer: the cooldown still holds until restart.
                    this.logger.error("Could not persist cooldown " + key + " for " + playerId
                            + "; it holds until the next restart only", error);
                    // Returning null turns a failed write into normal completion, so callers never
                    // see this future fail.
                    return null;
                });
    }

    @Override
    public CompletableFuture<Void> clear(UUID playerId, String key) {
        this.memory.clear(playerId, key);
        // A null expiry tells remember to drop the key from the cached map.
        remember(playerId, key, null);
        return this.storage
                .execute(connection -> this.repository.delete(connection, playerId, key))
                .exceptionally(error -> {
                    this.logger.error(
                            "Could not clear persisted cooldown " + key + " for " + playerId,
                            error);
                    // As in startPersistent, a failed delete is only logged; the row may remain,
                    // and the next hydrate can re-arm it if it has not expired.
                    return null;
                });
    }

    @Override
    public CompletableFuture<Optional<Duration>> remainingOffline(UUID playerId, String key) {
        // Memory and cache are not consulted, so this also works for players who were never
        // hydrated, and it reflects only writes that have completed.
        return this.storage
                .query(connection -> this.repository.expiry(connection, playerId, key))
                .thenApply(expiry -> {
                    if (expiry.isEmpty()) {
                        return Optional.<Duration>empty();
                    }
                    // For example, an expiry of 40000 read at 25000 leaves 15 seconds; an expiry
                    // at or before now, including an unpurged stale row, gives empty.
                    long left = expiry.getAsLong() - this.clock.getAsLong();
                    return left > 0 ? Optional.of(Duration.ofMillis(left)) : Optional.empty();
                });
    }

    /** Delete expired rows; failures are only logged. */
    public CompletableFuture<Integer> purge() {
        // Rows expiring exactly at this time are deleted, matching the repository's less-or-equal
        // condition.
        long now = this.clock.getAsLong();
        return this.storage
                .transaction(connection -> this.repository.purge(connection, now))
                .exceptionally(error -> {
                    this.logger.error(
                            "Purging expired cooldowns failed; it runs again next interval", error);
                    // A failed purge reports 0, the same as a run that found nothing to delete.
                    return 0;
                });
    }

    /**
     * Only players with a cached map are updated; the map is copied, changed and stored as a new
     * immutable copy, so code holding the old map never sees it change.
     */
    private void remember(UUID playerId, String key, Long expiresAt) {
        this.persistent.get(playerId).ifPresent(current -> {
            Map<String, Long> updated = new HashMap<>(current);
            if (expiresAt == null) {
                updated.remove(key);
            } else {
                updated.put(key, expiresAt);
            }
            this.persistent.put(playerId, Map.copyOf(updated));
        });
    }
}
