/*
 * Runs each teleport through a small state machine. begin hops to the main thread, and startOnMain
 * checks online state, world and cooldown, then replaces any older pending teleport. It then
 * either finishes at once or schedules a warmup task and records a Pending entry keyed by player
 * UUID. Finishing loads the destination chunk asynchronously, and arrive runs back on the main
 * thread to pick a safe spot, teleport, start the cooldown and play the arrival sound. The pending
 * map is shared with the listener's calls to cancel; whichever of cancel or the warmup task
 * removes an entry first completes its future.
 */
package studios.crown.allinone.module.teleport.service;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.task.TaskHandle;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.api.teleport.TeleportCause;
import studios.crown.allinone.api.teleport.TeleportResult;
import studios.crown.allinone.api.teleport.TeleportService;
import studios.crown.allinone.core.cache.Cooldowns;
import studios.crown.allinone.module.teleport.config.TeleportSettings;
import studios.crown.allinone.util.Locations;

/**
 * Drives a pending teleport through its warmup on the main thread.
 *
 * <p>Work that continues after the async chunk load crosses back to the main thread through
 * {@link TaskService#supplySync}.
 */
public final class TeleportServiceImpl implements TeleportService {

    /** A reported move smaller than this (squared distance, blocks) isn't treated as leaving. */
    private static final double MOVE_TOLERANCE_SQUARED = 0.35D;

    /**
     * One warmup in flight. origin is where the player stood when it started, task is the
     * scheduled warmup callback, and future is the outcome handed back to the caller.
     */
    private record Pending(
            Location origin,
            Location destination,
            TeleportCause cause,
            TaskHandle task,
            CompletableFuture<TeleportResult> future) {
    }

    /**
     * At most one entry per player. Both cancel and the warmup callback remove the entry before
     * acting, so only one of them ever handles a given teleport.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    private final Cooldowns cooldowns;
    private final TaskService tasks;
    private final MessageService messages;
    private final ModuleLogger logger;

    /**
     * volatile so a reload's write is seen by later reads. The warmup is read when a teleport
     * starts but the cooldown only on arrival, so a reload mid-warmup changes the cooldown
     * applied.
     */
    private volatile TeleportSettings settings;

    public TeleportServiceImpl(
            TeleportSettings settings,
            Cooldowns cooldowns,
            TaskService tasks,
            MessageService messages,
            ModuleLogger logger) {
        this.settings = settings;
        this.cooldowns = cooldowns;
        this.tasks = tasks;
        this.messages = messages;
        this.logger = logger;
    }

    public void settings(TeleportSettings updated) {
        this.settings = updated;
    }

    @Override
    public CompletableFuture<TeleportResult> teleport(Player player, Location destination, TeleportCause cause) {
        return begin(player, destination, cause, false);
    }

    @Override
    public CompletableFuture<TeleportResult> teleportNow(Player player, Location destination, TeleportCause cause) {
        return begin(player, destination, cause, true);
    }

    @Override
    public boolean cancelPending(Player player) {
        // Returns false when nothing was pending; CANCELLED_REPLACED sends the player no message.
        return cancel(player.getUniqueId(), TeleportResult.CANCELLED_REPLACED);
    }

    @Override
    public boolean hasPending(Player player) {
        return pending.containsKey(player.getUniqueId());
    }

    @Override
    public Optional<Duration> cooldownRemaining(Player player, TeleportCause cause) {
        // A player with a bypass permission sees no cooldown, even if one is still stored for
        // them.
        if (bypassesCooldown(player, cause)) {
            return Optional.empty();
        }
        // Cooldowns are stored under "teleport." plus the cause's config key, so each cause keeps
        // its own timer.
        return cooldowns.remaining(player.getUniqueId(), cooldownKey(cause));
    }

    @Override
    public void clearCooldown(Player player, TeleportCause cause) {
        cooldowns.clear(player.getUniqueId(), cooldownKey(cause));
    }

    @Override
    public CompletableFuture<Optional<Location>> findSafeDestination(Location destination) {
        World world = destination.getWorld();
        // A location without a world can't have a chunk loaded, so it resolves to empty straight
        // away.
        if (world == null) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // The chunk is loaded off-thread first, then resolveSafe runs on the main thread through
        // supplySync.
        return loadChunk(destination).thenCompose(ignored ->
                tasks.<Optional<Location>>supplySync(() -> resolveSafe(destination)));
    }

    // --- internal API used by TeleportWarmupListener ---------------------------------------------

    /**
     * Cancels a pending teleport for {@code playerId}, completing its future with {@code reason}
     * and telling the player why when the reason is a move or damage.
     */
    public boolean cancel(UUID playerId, TeleportResult reason) {
        // Removing first means a second cancel, or a warmup callback running later, finds nothing
        // and backs off.
        Pending removed = pending.remove(playerId);
        if (removed == null) {
            return false;
        }
        // Stops the scheduled warmup from firing later, then completes the caller's future with
        // the cancel reason.
        removed.task().cancel();
        removed.future().complete(reason);

        // Only move and damage produce a message; quit, replaced and any other reason cancel
        // silently.
        String messageKey = switch (reason) {
            case CANCELLED_MOVED -> "teleport.cancelled.moved";
            case CANCELLED_DAMAGED -> "teleport.cancelled.damaged";
            default -> null;
        };
        if (messageKey != null) {
            // Looked up by UUID because callers may pass only the id; an offline player simply
            // gets no message.
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                messages.send(player, messageKey);
            }
        }
        return true;
    }

    /** Where the pending teleport started from — listeners compare the player against this. */
    public Optional<Location> pendingOrigin(UUID playerId) {
        return Optional.ofNullable(pending.get(playerId)).map(Pending::origin);
    }

    /**
     * Compares the squared distance against 0.35, so the player counts as having left beyond about
     * 0.59 blocks from the origin. Without a pending entry the answer is false.
     */
    public boolean hasMovedAway(UUID playerId, Location current) {
        return pendingOrigin(playerId)
                .map(origin -> Locations.distanceSquared(origin, current) > MOVE_TOLERANCE_SQUARED)
                .orElse(false);
    }

    public boolean cancelsOnMove() {
        return settings.cancelOnMove();
    }

    public boolean cancelsOnDamage() {
        return settings.cancelOnDamage();
    }

    public int cancelAll() {
        int cancelled = 0;
        // Iterates a snapshot of the keys because cancel removes entries from the live map during
        // the loop.
        for (UUID id : Map.copyOf(pending).keySet()) {
            if (cancel(id, TeleportResult.CANCELLED_REPLACED)) {
                cancelled++;
            }
        }
        return cancelled;
    }

    // --- internals -------------------------------------------------------------------------------

    private CompletableFuture<TeleportResult> begin(
            Player player, Location destination, TeleportCause cause, boolean skipWarmup) {
        // Returned to the caller immediately and completed later by whichever path ends the
        // teleport.
        CompletableFuture<TeleportResult> outcome = new CompletableFuture<>();
        // If the future from runSync completes exceptionally, the error is logged and the caller
        // gets FAILED, so the outcome is never left incomplete.
        tasks.runSync(() -> startOnMain(player, destination, cause, skipWarmup, outcome))
                .exceptionally(error -> {
                    logger.error("Teleport for " + player.getName() + " failed to start", error);
                    outcome.complete(TeleportResult.FAILED);
                    return null;
                });
        return outcome;
    }

    /** Runs on the main thread. */
    private void startOnMain(
            Player player,
            Location destination,
            TeleportCause cause,
            boolean skipWarmup,
            CompletableFuture<TeleportResult> outcome) {
        // The player may have left between begin and this main-thread run.
        if (!player.isOnline()) {
            outcome.complete(TeleportResult.CANCELLED_QUIT);
            return;
        }
        if (destination.getWorld() == null) {
            outcome.complete(TeleportResult.WORLD_UNAVAILABLE);
            return;
        }

        // The cooldown check comes before replacing the old teleport, so a request refused for
        // cooldown leaves an existing warmup running.
        Optional<Duration> remaining = cooldownRemaining(player, cause);
        if (remaining.isPresent()) {
            messages.send(player, "teleport.cooldown", Placeholders.duration("time", remaining.get()));
            outcome.complete(TeleportResult.COOLDOWN);
            return;
        }

        // A new teleport replaces any older pending one, so a player only ever has one warmup.
        cancel(player.getUniqueId(), TeleportResult.CANCELLED_REPLACED);

        // teleportNow or the warmup-bypass permission forces zero. A zero or negative configured
        // warmup also completes at once without a Pending entry, so the listener has nothing to
        // cancel.
        Duration warmup = skipWarmup || bypassesWarmup(player) ? Duration.ZERO : settings.warmup(cause);
        if (warmup.isZero() || warmup.isNegative()) {
            complete(player, destination, cause, outcome);
            return;
        }

        messages.send(player, "teleport.warmup", Placeholders.duration("time", warmup));
        settings.warmupSound().ifPresent(player::playSound);

        // The callback claims its own entry first; a missing entry means cancel already completed
        // the future.
        TaskHandle handle = tasks.laterSync(warmup, () -> {
            Pending current = pending.remove(player.getUniqueId());
            if (current == null) {
                // Already cancelled (moved, damaged, quit) — its future was completed there.
                return;
            }
            complete(player, destination, cause, outcome);
        });
        // The origin recorded here is the player's location when the warmup starts, which
        // hasMovedAway later measures against.
        pending.put(player.getUniqueId(), new Pending(player.getLocation(), destination, cause, handle, outcome));
    }

    /**
     * Pre-loads the destination chunk, then finishes the teleport on the main thread.
     */
    private void complete(
            Player player, Location destination, TeleportCause cause, CompletableFuture<TeleportResult> outcome) {
        // Checked again because the warmup may have finished after the player left.
        if (!player.isOnline()) {
            outcome.complete(TeleportResult.CANCELLED_QUIT);
            return;
        }
        // Chunk load, then arrive on the main thread, then its result completes the outcome.
        // loadChunk absorbs its own errors, so exceptionally catches failures from the main-thread
        // hop or from arrive and reports FAILED.
        loadChunk(destination)
                .thenCompose(ignored -> tasks.<TeleportResult>supplySync(() -> arrive(player, destination, cause)))
                .thenAccept(outcome::complete)
                .exceptionally(error -> {
                    logger.error("Could not teleport " + player.getName() + " to "
                            + Locations.formatBlock(destination), error);
                    outcome.complete(TeleportResult.FAILED);
                    return null;
                });
    }

    /** Runs on the main thread. */
    private TeleportResult arrive(Player player, Location destination, TeleportCause cause) {
        // Both conditions are re-checked because time has passed during the chunk load.
        if (!player.isOnline()) {
            return TeleportResult.CANCELLED_QUIT;
        }
        if (destination.getWorld() == null) {
            return TeleportResult.WORLD_UNAVAILABLE;
        }

        // With safe scanning off, this is the destination unchanged.
        Optional<Location> safe = resolveSafe(destination);
        if (safe.isEmpty()) {
            messages.send(player, "teleport.unsafe");
            return TeleportResult.UNSAFE_DESTINATION;
        }

        // teleportAsync's result isn't awaited, so COMPLETED is returned and the cooldown starts
        // as soon as the teleport is requested.
        player.teleportAsync(safe.get(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        // The cooldown length comes from the settings current at arrival; STAFF and PLUGIN default
        // to zero.
        cooldowns.start(player.getUniqueId(), cooldownKey(cause), settings.cooldown(cause));
        settings.arriveSound().ifPresent(player::playSound);
        return TeleportResult.COMPLETED;
    }

    private CompletableFuture<Void> loadChunk(Location destination) {
        World world = destination.getWorld();
        if (world == null) {
            return CompletableFuture.completedFuture(null);
        }
        // Shifting block coordinates right by 4 gives chunk coordinates, flooring for negatives: x
        // = -17 gives chunk -2.
        return world.getChunkAtAsync(destination.getBlockX() >> 4, destination.getBlockZ() >> 4, true)
                .<Void>thenApply(chunk -> null)
                .exceptionally(error -> {
                    // Not fatal: the teleport carries on without the pre-load.
                    logger.warn("Could not pre-load the chunk at {}: {}",
                            Locations.formatBlock(destination), error.getMessage());
                    return null;
                });
    }

    /** The original spot, re-verified now the chunk is loaded, or a nearby spot it can settle to. */
    private Optional<Location> resolveSafe(Location destination) {
        if (destination.getWorld() == null) {
            return Optional.empty();
        }
        // With scanning disabled, any destination that has a world is accepted as given.
        if (!settings.safeScan()) {
            return Optional.of(destination);
        }
        if (Locations.isSafe(destination.getWorld(), destination.getBlockX(), destination.getBlockY(),
                destination.getBlockZ())) {
            return Optional.of(destination);
        }
        // Searches within the configured radius and height; an empty result becomes
        // UNSAFE_DESTINATION in arrive.
        return Locations.findSafe(destination, settings.scanRadius(), settings.scanHeight());
    }

    private static String cooldownKey(TeleportCause cause) {
        return "teleport." + cause.configKey();
    }

    private static boolean bypassesWarmup(Player player) {
        return player.hasPermission("crownstudios.teleport.bypass.warmup");
    }

    /**
     * Either the global bypass or a per-cause node, which is the global node plus "." and the
     * cause's config key.
     */
    private static boolean bypassesCooldown(Player player, TeleportCause cause) {
        return player.hasPermission("crownstudios.teleport.bypass.cooldown")
                || player.hasPermission("crownstudios.teleport.bypass.cooldown." + cause.configKey());
    }
}
