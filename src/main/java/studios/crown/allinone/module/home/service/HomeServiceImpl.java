package studios.crown.allinone.module.home.service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.cache.SessionCache;
import studios.crown.allinone.api.event.HomeCreateEvent;
import studios.crown.allinone.api.event.HomeDeleteEvent;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.storage.StorageProvider;
import studios.crown.allinone.api.teleport.Home;
import studios.crown.allinone.api.teleport.HomeService;
import studios.crown.allinone.core.event.Events;
import studios.crown.allinone.core.permission.Nodes;
import studios.crown.allinone.module.home.config.HomeSettings;
import studios.crown.allinone.module.home.repository.HomeRepository;
import studios.crown.allinone.util.Text;

/**
 * {@link HomeService} backed by a per-player session cache and a repository.
 *
 * <p>Each mutation is optimistic: the cache is updated immediately, the write is
 * queued, and the cache is rolled back if the write fails.
 */
public final class HomeServiceImpl implements HomeService {

    private final SessionCache<List<Home>> cache;
    private final StorageProvider storage;
    private final HomeRepository repository;
    private final ModuleLogger logger;
    private final LongSupplier clock;
    /**
     * Volatile so a replacement made through settings(HomeSettings) is seen by threads already
     * running a lookup, without locking.
     */
    private volatile HomeSettings settings;

    public HomeServiceImpl(
            SessionCache<List<Home>> cache,
            StorageProvider storage,
            HomeRepository repository,
            HomeSettings settings,
            ModuleLogger logger,
            LongSupplier clock) {
        this.cache = cache;
        this.storage = storage;
        this.repository = repository;
        this.settings = settings;
        this.logger = logger;
        this.clock = clock;
    }

    /** Replaces the settings; later lookups use the new values. */
    public void settings(HomeSettings updated) {
        this.settings = updated;
    }

    /** The current configuration. */
    public HomeSettings settings() {
        return settings;
    }

    /**
     * Loads a player's homes into the cache, blocking until they are read, and returns
     * how many were loaded.
     */
    public int hydrate(UUID playerId) {
        // join blocks the caller until the read finishes. A failed read throws here and leaves the
        // cache unchanged.
        List<Home> loaded = storage.query(connection -> repository.findByOwner(connection, playerId)).join();
        // The cache holds an unmodifiable copy, so later changes to the repository's list never
        // reach it.
        cache.put(playerId, List.copyOf(loaded));
        return loaded.size();
    }

    /** Releases a player's homes from the cache. */
    public void release(UUID playerId) {
        cache.release(playerId);
    }

    @Override
    public List<Home> homes(UUID playerId) {
        // A player who is not cached reads as having no homes. setHome counts the limit against
        // this list, so an uncached player starts from zero.
        return cache.get(playerId).orElse(List.of());
    }

    @Override
    public Optional<Home> home(UUID playerId, String name) {
        String normalised = Text.normalise(name);
        // Both sides go through Text.normalise, so two names that normalise alike are the same
        // home.
        return homes(playerId).stream().filter(home -> Text.normalise(home.name()).equals(normalised)).findFirst();
    }

    @Override
    public CompletableFuture<List<Home>> homesOf(UUID playerId) {
        // Cached players are answered without touching storage.
        if (cache.contains(playerId)) {
            // This may include optimistic writes that storage has not yet confirmed.
            return CompletableFuture.completedFuture(homes(playerId));
        }
        return storage.query(connection -> repository.findByOwner(connection, playerId))
                .thenApply(List::copyOf)
                .exceptionally(error -> {
                    // A failed read is answered with an empty list, which looks the same to
                    // callers as a player with no homes.
                    logger.error("Could not load homes for " + playerId, error);
                    return List.of();
                });
    }

    @Override
    public int limitFor(Player player) {
        return Nodes.tieredLimit(player, "crownstudios.home.limit.", "crownstudios.home.limit.unlimited",
                settings.defaultLimit());
    }

    @Override
    public CompletableFuture<HomeResult> setHome(Player player, String name, Location location) {
        if (!settings.isValidName(name)) {
            return CompletableFuture.completedFuture(HomeResult.INVALID_NAME);
        }
        // The null check must come before allowsWorld, which dereferences the world's name.
        if (location.getWorld() == null) {
            return CompletableFuture.completedFuture(HomeResult.WORLD_DISABLED);
        }
        if (!settings.allowsWorld(location.getWorld().getName())) {
            return CompletableFuture.completedFuture(HomeResult.WORLD_DISABLED);
        }

        UUID owner = player.getUniqueId();
        List<Home> current = homes(owner);
        // Replacing an existing home is allowed even at the limit, because the count does not
        // grow.
        Optional<Home> replaced = home(owner, name);
        boolean overwrite = replaced.isPresent();
        if (!overwrite && current.size() >= limitFor(player)) {
            return CompletableFuture.completedFuture(HomeResult.LIMIT_REACHED);
        }

        // Overwriting an existing home passes through the same event as creating one.
        if (Events.cancelled(new HomeCreateEvent(player, name, location, overwrite))) {
            return CompletableFuture.completedFuture(HomeResult.CANCELLED);
        }

        // The stored name is trimmed. The creation time comes from the injected clock, read as
        // epoch milliseconds.
        Home home = Home.at(owner, name.trim(), location, null, Instant.ofEpochMilli(clock.getAsLong()));
        List<Home> updated = withHome(current, home);
        // The cache changes before the write is queued, so readers see the new home at once. This
        // also creates a cache entry for a player who was not cached.
        cache.put(owner, updated);

        return storage.execute(connection -> repository.save(connection, home))
                .thenApply(ignored -> overwrite ? HomeResult.OVERWRITTEN : HomeResult.CREATED)
                .exceptionally(error -> {
                    logger.error("Could not save home '" + home.name() + "' for " + player.getName(), error);
                    // Rollback undoes this home alone, so a change made to the player's list in
                    // the meantime is kept: the replaced home comes back, or the new one goes.
                    List<Home> now = homes(owner);
                    String normalised = Text.normalise(home.name());
                    cache.put(owner, replaced.map(old -> withHome(now, old)).orElseGet(() -> now.stream()
                            .filter(other -> !Text.normalise(other.name()).equals(normalised))
                            .toList()));
                    return HomeResult.FAILED;
                });
    }

    @Override
    public CompletableFuture<Boolean> deleteHome(UUID ownerId, String name) {
        // Delegates with the console as the actor, so every delete raises the event.
        return deleteHome(ownerId, name, Bukkit.getConsoleSender());
    }

    /**
     * Deletes a home, returning the repository's result. The actor is passed to the
     * delete event.
     */
    public CompletableFuture<Boolean> deleteHome(UUID ownerId, String name, CommandSender actor) {
        // Cancelled before anything changes, so a denied delete leaves the cache untouched.
        if (Events.cancelled(new HomeDeleteEvent(actor, ownerId, name))) {
            return CompletableFuture.completedFuture(false);
        }

        List<Home> current = homes(ownerId);
        String normalised = Text.normalise(name);
        List<Home> updated = current.stream()
                .filter(home -> !Text.normalise(home.name()).equals(normalised))
                .toList();
        // Only a cached player's list is changed, so deleting for an uncached player never creates
        // a cache entry.
        boolean wasCached = cache.contains(ownerId);
        if (wasCached) {
            cache.put(ownerId, updated);
        }

        // The repository receives the normalised name, not the name as typed.
        return storage.query(connection -> repository.delete(connection, ownerId, normalised))
                .exceptionally(error -> {
                    logger.error("Could not delete home '" + name + "' for " + ownerId, error);
                    if (wasCached) {
                        // Puts back the deleted home alone, so a change made meanwhile is kept.
                        List<Home> restored = homes(ownerId);
                        for (Home deleted : current) {
                            if (Text.normalise(deleted.name()).equals(normalised)) {
                                restored = withHome(restored, deleted);
                            }
                        }
                        cache.put(ownerId, restored);
                    }
                    return false;
                });
    }

    /** A new list with {@code home} added, sorted by name, replacing any same-named home. */
    private static List<Home> withHome(List<Home> current, Home home) {
        String normalised = Text.normalise(home.name());
        // The extra slot is for the new home when nothing is replaced.
        List<Home> updated = new ArrayList<>(current.size() + 1);
        for (Home existing : current) {
            if (!Text.normalise(existing.name()).equals(normalised)) {
                updated.add(existing);
            }
        }
        updated.add(home);
        // The order follows normalised names, matching the rule used for finding and replacing
        // homes.
        updated.sort(Comparator.comparing(entry -> Text.normalise(entry.name())));
        return List.copyOf(updated);
    }
}
