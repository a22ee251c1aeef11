package studios.crown.allinone.module.back.service;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.Location;

import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.storage.StorageProvider;
import studios.crown.allinone.api.teleport.BackService;
import studios.crown.allinone.module.back.model.StoredReturn;
import studios.crown.allinone.module.back.repository.BackRepository;

/**
 * Per-session return-point history with an optional death-location slot that survives
 * disconnects.
 *
 * <p>The in-memory history answers {@code /back} during a session; the persisted slot
 * writes the death location through so {@code /back} still works after a reconnect.
 * Storage failures while writing or clearing the slot are logged and do not stop the
 * caller.</p>
 *
 * <p>The death round-trip is split into a <em>hydrate / promote</em> pair so data
 * loading happens before the player enters the world:</p>
 *
 * <ol>
 *   <li>{@link #hydrate} reads the stored death row, from an
 *       {@code AsyncPlayerPreLoginEvent} handler;</li>
 *   <li>{@link #promote} publishes the cached row to the in-memory history once the
 *       player has joined.</li>
 * </ol>
 */
public final class BackServiceImpl implements BackService {

    private record Entry(Location location, Reason reason) {}

    /**
     * The map is concurrent, but each deque is not, so every read or write of a deque locks on the
     * deque itself.
     */
    private final Map<UUID, Deque<Entry>> history = new ConcurrentHashMap<>();

    /**
     * Async hydration cache. Populated from the pre-login worker thread,
     * drained on the main server thread by {@link #promote}.
     */
    private final Map<UUID, StoredReturn> pendingDeaths = new ConcurrentHashMap<>();

    private final StorageProvider storage;

    private final BackRepository repository;

    private final ModuleLogger logger;

    private final LongSupplier clock;

    private final int depth;

    private final boolean persistDeaths;

    private final Set<String> disabledWorlds;

    public BackServiceImpl(
        final StorageProvider storage,
        final BackRepository repository,
        final ModuleLogger logger,
        final LongSupplier clock,
        final int depth,
        final boolean persistDeaths,
        final Set<String> disabledWorlds
    ) {
        this.storage = storage;
        this.repository = repository;
        this.logger = logger;
        this.clock = clock;
        // A configured depth below 1 is raised to 1, so the latest point is always kept (0 becomes
        // 1).
        this.depth = Math.max(1, depth);
        this.persistDeaths = persistDeaths;
        this.disabledWorlds = Set.copyOf(disabledWorlds);
    }

    @Override
    public void push(final UUID playerId, final Location location, final Reason reason) {
        // A location with no world cannot be returned to, so it is ignored.
        if (location.getWorld() == null) return;
        // The world name is lower-cased with Locale.ROOT, but the set is not normalised, so
        // configured names must already be lower-case to match.
        if (this.disabledWorlds.contains(location.getWorld().getName().toLowerCase(Locale.ROOT))) return;

        // Stored as a copy so later changes to the caller's Location do not move the saved point.
        final Location copy = location.clone();
        final Deque<Entry> entries = this.history.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        synchronized (entries) {
            entries.addFirst(new Entry(copy, reason));
            // The newest entry is at the head. With depth 3, a fourth push drops the oldest entry.
            while (entries.size() > this.depth) {
                entries.removeLast();
            }
        }

        // Only deaths are written through. The write is asynchronous, and a failure is only
        // logged.
        if (this.persistDeaths && reason == Reason.DEATH) {
            this.persist(playerId, copy);
        }
    }

    @Override
    public Optional<Location> pop(final UUID playerId) {
        final Deque<Entry> entries = this.history.get(playerId);
        if (entries == null) return Optional.empty();

        final Entry taken;
        synchronized (entries) {
            // Only the poll is locked; the storage delete below runs outside the lock.
            taken = entries.pollFirst();
        }
        if (taken == null) return Optional.empty();

        // Consuming a death entry deletes the stored row so it is not offered again after a
        // reconnect.
        if (this.persistDeaths && taken.reason() == Reason.DEATH) {
            this.forget(playerId);
        }
        return Optional.of(taken.location());
    }

    @Override
    public Optional<Location> peek(final UUID playerId) {
        return this.top(playerId).map(Entry::location);
    }

    @Override
    public Optional<Reason> lastReason(final UUID playerId) {
        return this.top(playerId).map(Entry::reason);
    }

    /**
     * Drops all in-memory history and any pending hydration.
     */
    @Override
    public void clear(final UUID playerId) {
        // Memory only; the persisted death row survives so the next login can hydrate it.
        this.history.remove(playerId);
        this.pendingDeaths.remove(playerId);
    }

    /**
     * Blocking database read, called from the {@code AsyncPlayerPreLoginEvent} handler.
     *
     * <p>The cache is populated here but the history is <em>not</em> touched:
     * {@link #promote}, dispatched by the join listener, publishes it once the player
     * has joined.</p>
     *
     * @return {@code true} if a row was loaded into the pending cache.
     */
    public boolean hydrate(final UUID playerId) {
        // With persistence off nothing is read, so promote later finds nothing to publish.
        if (!this.persistDeaths) return false;
        final Optional<StoredReturn> stored = this.storage
            .query(connection -> this.repository.find(connection, playerId))
            .join();
        stored.ifPresent(row -> this.pendingDeaths.put(playerId, row));
        return stored.isPresent();
    }

    /**
     * Materialise any hydrated death row into the in-memory history. Called from the
     * join listener.
     *
     * <p>If the world is not loaded, the cached row is discarded — there is no
     * retry.</p>
     *
     * @return {@code true} if a location was published.
     */
    public boolean promote(final UUID playerId) {
        // remove, not get, so each hydrated row is published at most once.
        final StoredReturn stored = this.pendingDeaths.remove(playerId);
        if (stored == null) return false;
        // toLocation is empty when the stored world is not loaded.
        final Optional<Location> location = stored.toLocation();
        if (location.isEmpty()) {
            this.logger.debug("Dropping the stored death location for {}: world '{}' is not loaded.",
                playerId, stored.worldName());
            return false;
        }
        final Deque<Entry> entries = this.history.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        synchronized (entries) {
            // The restored death goes on top, ahead of points pushed since joining, and is trimmed
            // like push. It is not written back, because the row is already stored.
            entries.addFirst(new Entry(location.get(), Reason.DEATH));
            while (entries.size() > this.depth) {
                entries.removeLast();
            }
        }
        return true;
    }

    private Optional<Entry> top(final UUID playerId) {
        final Deque<Entry> entries = this.history.get(playerId);
        if (entries == null) return Optional.empty();
        synchronized (entries) {
            // peekFirst gives null on an empty deque, which becomes an empty Optional.
            return Optional.ofNullable(entries.peekFirst());
        }
    }

    private void persist(final UUID playerId, final Location location) {
        final StoredReturn row = StoredReturn.of(playerId, location,
            Reason.DEATH.name(), this.clock.getAsLong());
        // Fire-and-forget: the in-memory entry exists whether or not this write succeeds.
        this.storage.execute(connection -> this.repository.save(connection, row))
            .exceptionally(error -> {
                this.logger.error("Could not persist the death location for " + playerId
                    + "; /back will still work until they disconnect", error);
                return null;
            });
    }

    private void forget(final UUID playerId) {
        this.storage.execute(connection -> this.repository.delete(connection, playerId))
            .exceptionally(error -> {
                this.logger.error("Could not clear the stored death location for " + playerId
                    + "; it may be offered again after a restart", error);
                return null;
            });
    }

}
