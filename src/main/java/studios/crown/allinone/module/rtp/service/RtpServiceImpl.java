/*
 * Finds random safe surface locations in a ring around a centre for each configured world, and
 * keeps a per-world queue of spots found ahead of time. findSafeLocation serves from the queue
 * first; otherwise it resolves the search area through supplySync and chains up to maxAttempts
 * sequential attempts. warm adds at most one search per call to refill the queue. Each attempt
 * loads the chunk with generation, snapshots it synchronously, then checks the column on the async
 * executor. The activeSearches counter is shared by both paths, and new searches are refused while
 * it is at the limit; settings swaps the configuration and empties every pool.
 */
package studios.crown.allinone.module.rtp.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;

import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.api.teleport.RtpService;
import studios.crown.allinone.module.rtp.config.RtpWorldSettings;
import studios.crown.allinone.util.Locations;

/**
 * Safe-location search plus a pre-warmed pool.
 * <p>
 * Chunks are requested with {@code generate=true}. A snapshot is then taken synchronously and
 * handed to the async executor for inspection.
 */
public final class RtpServiceImpl implements RtpService {

    /**
     * Keyed by the lower-cased world name, like worlds; each queue is created lazily by
     * computeIfAbsent.
     */
    private final Map<String, Queue<Location>> pools = new ConcurrentHashMap<>();
    /**
     * Counts in-flight attempts rather than whole searches: search increments it before each
     * attempt and decrements it when that attempt completes, whether it succeeds or fails.
     */
    private final AtomicInteger activeSearches = new AtomicInteger();
    private final TaskService tasks;
    private final ModuleLogger logger;
    /**
     * Volatile and replaced wholesale with an immutable copy, so a reload is seen by every thread
     * without locking.
     */
    private volatile Map<String, RtpWorldSettings> worlds;
    private volatile int maxConcurrentSearches;

    public RtpServiceImpl(TaskService tasks, ModuleLogger logger,
                          Map<String, RtpWorldSettings> worlds, int maxConcurrentSearches) {
        this.tasks = tasks;
        this.logger = logger;
        this.worlds = Map.copyOf(worlds);
        this.maxConcurrentSearches = maxConcurrentSearches;
    }

    /**
     * Clearing drops locations found under the old settings; a warm call already running holds its
     * old queue, so its result lands in a queue that is no longer in the map.
     */
    public void settings(Map<String, RtpWorldSettings> reloaded, int maxConcurrent) {
        this.worlds = Map.copyOf(reloaded);
        this.maxConcurrentSearches = maxConcurrent;
        pools.clear();
    }

    @Override
    public boolean isSupported(World world) {
        return worlds.containsKey(world.getName().toLowerCase(Locale.ROOT));
    }

    @Override
    public int pooledCount(World world) {
        Queue<Location> pool = pools.get(world.getName().toLowerCase(Locale.ROOT));
        return pool == null ? 0 : pool.size();
    }

    public boolean isBusy() {
        // Example: with a limit of 4 and 4 attempts in flight the service is busy; a limit of 0 or
        // below makes it busy permanently.
        return activeSearches.get() >= maxConcurrentSearches;
    }

    /**
     * Hands out a pooled location when one is warm, otherwise searches on demand.
     */
    @Override
    public CompletableFuture<Optional<Location>> findSafeLocation(World world) {
        RtpWorldSettings settings = worlds.get(world.getName().toLowerCase(Locale.ROOT));
        if (settings == null) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        Queue<Location> pool = pools.computeIfAbsent(
                world.getName().toLowerCase(Locale.ROOT), key -> new ConcurrentLinkedQueue<>());
        // poll removes atomically, so two callers never receive the same pooled location.
        Location pooled = pool.poll();
        if (pooled != null) {
            return CompletableFuture.completedFuture(Optional.of(pooled));
        }
        // With an empty pool and no capacity, the caller gets the same empty result as a failed
        // search.
        if (isBusy()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // resolveArea reads the world border, so it is routed through supplySync before the
        // attempt chain starts.
        return tasks.supplySync(() -> resolveArea(world, settings))
                .thenCompose(area -> search(world, area, settings.maxAttempts()));
    }

    /**
     * Keeps the pool topped up with one search per call, skipped while searches are at capacity.
     */
    public void warm(World world) {
        RtpWorldSettings settings = worlds.get(world.getName().toLowerCase(Locale.ROOT));
        if (settings == null || settings.poolSize() <= 0) {
            return;
        }
        Queue<Location> pool = pools.computeIfAbsent(
                world.getName().toLowerCase(Locale.ROOT), key -> new ConcurrentLinkedQueue<>());
        if (pool.size() >= settings.poolSize() || isBusy()) {
            return;
        }
        // Here resolveArea runs on the calling thread, unlike findSafeLocation, which routes it
        // through supplySync.
        SearchArea area = resolveArea(world, settings);
        search(world, area, settings.maxAttempts()).thenAccept(found -> found.ifPresent(location -> {
            // Checked again because the pool may have filled while the search ran; a surplus
            // location is discarded.
            if (pool.size() < settings.poolSize()) {
                pool.add(location);
            }
        }));
    }

    private SearchArea resolveArea(World world, RtpWorldSettings settings) {
        int centreX = settings.centreX();
        int centreZ = settings.centreZ();
        int radius = settings.maxRadius();

        if (settings.useWorldBorder()) {
            WorldBorder border = world.getWorldBorder();
            // Half the border's side minus an 8-block margin, floored at 0. Example: border size
            // 1000 gives 492, which beats a max-radius of 2000, so the radius becomes 492 and the
            // centre moves to the border's centre.
            int borderRadius = (int) Math.max(0, border.getSize() / 2 - 8);
            if (borderRadius < radius) {
                radius = borderRadius;
                centreX = border.getCenter().getBlockX();
                centreZ = border.getCenter().getBlockZ();
            }
        }
        // Keeps the radius above minRadius so the distance range in attempt stays positive;
        // example: minRadius 100 with a border radius of 50 gives radius 101, a ring one block
        // wide.
        return new SearchArea(settings, centreX, centreZ, Math.max(radius, settings.minRadius() + 1));
    }

    private CompletableFuture<Optional<Location>> search(World world, SearchArea area, int attemptsLeft) {
        if (attemptsLeft <= 0) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        activeSearches.incrementAndGet();
        // Each failed attempt starts the next only after the previous one completes, so attempts
        // never overlap within one search. An exception at any level becomes an empty result, and
        // no further attempts are made for that search.
        return attempt(world, area)
                .whenComplete((result, error) -> activeSearches.decrementAndGet())
                .thenCompose(found -> found.isPresent()
                        ? CompletableFuture.completedFuture(found)
                        : search(world, area, attemptsLeft - 1))
                .exceptionally(error -> {
                    // Never let one bad chunk fail a whole teleport request.
                    logger.error("Random teleport search failed in " + world.getName(), error);
                    return Optional.empty();
                });
    }

    /**
     * Picks a uniform angle and a distance in [minRadius, radius). Example: centre 0,0, minRadius
     * 100, radius 2000, angle π/2 and distance 1000 give x 0 and z 1000, so chunk 0,62; x >> 4
     * floors, so negative coordinates map to the right chunk.
     */
    private CompletableFuture<Optional<Location>> attempt(World world, SearchArea area) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        RtpWorldSettings settings = area.settings();

        double angle = random.nextDouble() * Math.PI * 2.0;
        double distance = settings.minRadius()
                + random.nextDouble() * (area.radius() - settings.minRadius());
        int x = area.centreX() + (int) Math.round(Math.cos(angle) * distance);
        int z = area.centreZ() + (int) Math.round(Math.sin(angle) * distance);

        // Generate the chunk asynchronously, snapshot it synchronously, inspect off-thread.
        return world.getChunkAtAsync(x >> 4, z >> 4, true)
                .thenCompose(chunk -> tasks.supplySync(() -> chunk.getChunkSnapshot(true, true, false)))
                .thenApplyAsync(snapshot -> validate(world, snapshot, x, z, settings), tasks.asyncExecutor());
    }

    private static Optional<Location> validate(World world, ChunkSnapshot snapshot, int x, int z,
                                               RtpWorldSettings settings) {
        // Masking gives 0–15 even for negatives: x -1 yields 15, the last column of chunk -1.
        int localX = x & 15;
        int localZ = z & 15;
        // Clamps the configured band to the world's build limits; example: config -64..320 in a
        // world whose minimum height is 0 searches 0..320.
        int minY = Math.max(settings.minY(), world.getMinHeight());
        int maxY = Math.min(settings.maxY(), world.getMaxHeight());

        OptionalInt feetY = Locations.findSafeY(snapshot, localX, localZ, minY, maxY);
        if (feetY.isEmpty()) {
            return Optional.empty();
        }
        Biome biome = snapshot.getBiome(localX, feetY.getAsInt(), localZ);
        // getKey().getKey() is the key without its namespace, so config entries must be plain
        // names such as "ocean"; lower-casing matches the set built in loadAll.
        if (settings.blockedBiomes().contains(biome.getKey().getKey().toLowerCase(Locale.ROOT))) {
            return Optional.empty();
        }
        return Optional.of(Locations.centred(world, x, feetY.getAsInt(), z, 0.0f, 0.0f));
    }

    /**
     * getWorld returns null for worlds that are not loaded, so those are filtered out.
     */
    public List<World> configuredWorlds() {
        return worlds.values().stream()
                .map(settings -> Bukkit.getWorld(settings.worldName()))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Computed once per search, so every attempt in that search shares the same centre and radius.
     */
    private record SearchArea(RtpWorldSettings settings, int centreX, int centreZ, int radius) {
    }
}
