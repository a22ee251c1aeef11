/*
 * Keeps every warp in a concurrent map keyed by normalised name and answers all reads from that
 * map. loadAll replaces the map's contents with the database rows. setWarp and update go through
 * persist, and deleteWarp follows the same pattern: the map is changed first, the write runs
 * through the storage provider, and the previous entry is restored if the write fails. A change is
 * therefore visible to readers before it is stored. Failures are logged and returned as false,
 * FAILED or 0 instead of as failed futures.
 */
package studios.crown.allinone.module.warp.service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.event.WarpCreateEvent;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.storage.StorageProvider;
import studios.crown.allinone.api.teleport.Warp;
import studios.crown.allinone.api.teleport.WarpService;
import studios.crown.allinone.core.event.Events;
import studios.crown.allinone.module.warp.repository.WarpRepository;
import studios.crown.allinone.util.Text;

/**
 * The warp registry. The whole warp set is held in memory, so every lookup is a map read.
 * Writes update the map immediately and roll it back if the database write fails.
 */
public final class WarpServiceImpl implements WarpService {

    /** Category used when a warp was not filed anywhere. */
    public static final String DEFAULT_CATEGORY = "general";

    /**
     * matches() must cover the whole name. "spawn_1" passes, while "my warp" (space), an empty
     * string or a 33-character name fails.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9_-]{1,32}");

    /**
     * The map is keyed by Text.normalise(name), and each lookup and write normalises first so that
     * the keys match.
     */
    private final Map<String, Warp> warps = new ConcurrentHashMap<>();
    private final StorageProvider storage;
    private final WarpRepository repository;
    private final ModuleLogger logger;
    /**
     * Supplies epoch milliseconds for the creation time of new warps.
     */
    private final LongSupplier clock;

    public WarpServiceImpl(StorageProvider storage, WarpRepository repository, ModuleLogger logger, LongSupplier clock) {
        this.storage = storage;
        this.repository = repository;
        this.logger = logger;
        this.clock = clock;
    }

    public CompletableFuture<Integer> loadAll() {
        return storage.query(repository::findAll)
                .thenApply(loaded -> {
                    // The map is cleared only after the query succeeds. On failure thenApply is
                    // skipped and the map is left as it was. If two rows share a normalised name,
                    // the later row wins.
                    warps.clear();
                    loaded.forEach(warp -> warps.put(Text.normalise(warp.name()), warp));
                    return warps.size();
                })
                .exceptionally(error -> {
                    logger.error("Could not load warps; /warp will report that none exist until the database is "
                            + "reachable and the module is reloaded", error);
                    return 0;
                });
    }

    @Override
    public List<Warp> warps() {
        List<Warp> sorted = new ArrayList<>(warps.values());
        // Sorting by normalised name gives a stable order. List.copyOf returns an unmodifiable
        // snapshot that later writes do not affect.
        sorted.sort(Comparator.comparing(warp -> Text.normalise(warp.name())));
        return List.copyOf(sorted);
    }

    @Override
    public List<Warp> visibleTo(Player player) {
        return warps().stream()
                .filter(warp -> !warp.hidden())
                .filter(warp -> warp.isUsableBy(player))
                .toList();
    }

    @Override
    public Optional<Warp> warp(String name) {
        return Optional.ofNullable(warps.get(Text.normalise(name)));
    }

    @Override
    public List<String> categories() {
        // The TreeSet removes duplicates and sorts the names. For example, warps filed under
        // "Shops" and "shops", plus one with no category, yield ["general", "shops"].
        TreeSet<String> found = new TreeSet<>();
        for (Warp warp : warps.values()) {
            found.add(categoryOf(warp));
        }
        return List.copyOf(found);
    }

    /** The category a warp is filed under, defaulting to {@link #DEFAULT_CATEGORY}. */
    public static String categoryOf(Warp warp) {
        // For example, "Shops" becomes "shops", and an empty category becomes "general".
        return warp.category().map(value -> value.toLowerCase(Locale.ROOT)).orElse(DEFAULT_CATEGORY);
    }

    /** A name is 1 to 32 letters, digits, underscores or hyphens. */
    public static boolean isValidName(String name) {
        return name != null && NAME_PATTERN.matcher(name).matches();
    }

    @Override
    public CompletableFuture<WarpResult> setWarp(String name, Location location, UUID createdBy) {
        return setWarp(name, location, createdBy, Bukkit.getConsoleSender());
    }

    /**
     * Create or move a warp on behalf of {@code actor}, letting other plugins veto the change.
     *
     * <p>The overload without an actor uses the console sender as the actor.
     */
    public CompletableFuture<WarpResult> setWarp(String name, Location location, UUID createdBy, CommandSender actor) {
        // Checks run in this order: name, then world, then the veto. Failing any of them returns
        // before the map is touched.
        if (!isValidName(name)) {
            return CompletableFuture.completedFuture(WarpResult.INVALID_NAME);
        }
        // A location without a world cannot be stored, so the result is FAILED and no event is
        // raised.
        if (location.getWorld() == null) {
            return CompletableFuture.completedFuture(WarpResult.FAILED);
        }
        Optional<Warp> existing = warp(name);
        boolean overwrite = existing.isPresent();
        WarpCreateEvent event = new WarpCreateEvent(actor, name, location, overwrite);
        // When Events.cancelled reports a veto, no warp is created or moved.
        if (Events.cancelled(event)) {
            return CompletableFuture.completedFuture(WarpResult.CANCELLED);
        }
        // For an existing warp, only the position is taken from base. The given createdBy and the
        // current time are replaced by the previous warp's values.
        Warp base = Warp.at(name, location, createdBy, Instant.ofEpochMilli(clock.getAsLong()));
        // Moving a warp keeps its curated metadata; only the position changes.
        Warp warp = existing
                .map(previous -> new Warp(previous.name(), base.worldName(), base.x(), base.y(), base.z(),
                        base.yaw(), base.pitch(), previous.permission(), previous.category(), previous.icon(),
                        previous.hidden(), previous.createdBy(), previous.createdAt()))
                .orElse(base);
        // A successful save means OVERWRITTEN when the name already existed and CREATED otherwise.
        // A failed save means FAILED.
        return persist(warp).thenApply(saved -> saved
                ? (overwrite ? WarpResult.OVERWRITTEN : WarpResult.CREATED)
                : WarpResult.FAILED);
    }

    /**
     * Stores an edited warp as given, with no name check and no event. The key comes from its
     * name, so renaming adds a new entry and leaves the old one in place.
     */
    public CompletableFuture<Boolean> update(Warp updated) {
        return persist(updated);
    }

    @Override
    public CompletableFuture<Boolean> deleteWarp(String name) {
        String normalised = Text.normalise(name);
        // The entry is removed before the database call, so lookups miss it at once. The
        // exceptionally handler puts it back if the call throws.
        Warp removed = warps.remove(normalised);
        if (removed == null) {
            return CompletableFuture.completedFuture(false);
        }
        // If the row was not in the database, this completes with false while the map entry stays
        // removed.
        return storage.query(connection -> repository.delete(connection, normalised))
                .exceptionally(error -> {
                    logger.error("Could not delete warp '" + normalised + "'", error);
                    warps.put(normalised, removed);
                    return false;
                });
    }

    private CompletableFuture<Boolean> persist(Warp warp) {
        String normalised = Text.normalise(warp.name());
        // The replaced value is kept so a failed save can restore exactly what was there before.
        Warp previous = warps.put(normalised, warp);
        return storage.execute(connection -> repository.save(connection, warp))
                .thenApply(ignored -> true)
                .exceptionally(error -> {
                    logger.error("Could not save warp '" + warp.name() + "'", error);
                    // When no entry existed before, rollback removes the new one instead of
                    // putting one back.
                    if (previous == null) {
                        warps.remove(normalised);
                    } else {
                        warps.put(normalised, previous);
                    }
                    return false;
                });
    }
}
