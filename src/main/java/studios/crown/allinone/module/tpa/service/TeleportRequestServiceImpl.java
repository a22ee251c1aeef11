package studios.crown.allinone.module.tpa.service;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.event.TeleportRequestEvent;
import studios.crown.allinone.api.event.TeleportRequestRespondEvent;
import studios.crown.allinone.api.message.IgnoreService;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.api.teleport.TeleportCause;
import studios.crown.allinone.api.teleport.TeleportRequest;
import studios.crown.allinone.api.teleport.TeleportRequestService;
import studios.crown.allinone.api.teleport.TeleportService;
import studios.crown.allinone.core.cache.Cooldowns;
import studios.crown.allinone.core.event.Events;

/**
 * In-memory implementation of {@link TeleportRequestService}.
 *
 * <p>Pending requests live in a two-level concurrent map keyed first by the <i>target</i>
 * then the <i>sender</i>, so looking up a target's requests is a single lookup, while the
 * expiry sweep walks one level. Nothing here is persisted.
 *
 * <p>The live tuning values are {@code volatile} because {@link #settings} may replace them
 * while other code reads them.
 */
public final class TeleportRequestServiceImpl implements TeleportRequestService {

    /** Player flag key for the "are you accepting teleport requests" opt-out. */
    public static final String SETTING_ACCEPTING = "tpa-accepting";

    /** Cooldown key scoping the per-sender request throttle. */
    private static final String COOLDOWN_KEY = "tpa.send";

    /** target → (sender → request). {@link ConcurrentHashMap} for concurrent access. */
    private final Map<UUID, Map<UUID, TeleportRequest>> pending = new ConcurrentHashMap<>();

    private final TeleportService teleport;
    private final MessageService messages;
    private final PlayerDataService playerData;
    private final Cooldowns cooldowns;
    private final LongSupplier clock;
    private final Supplier<Optional<IgnoreService>> ignores;
    private final Supplier<Optional<VanishService>> vanish;

    /**
     * settings() writes these one at a time, so a send running alongside may pair a new timeout
     * with the old cooldown or cap.
     */
    private volatile Duration timeout;
    private volatile Duration cooldown;
    private volatile int maxPending;

    public TeleportRequestServiceImpl(
        final TeleportService teleport,
        final MessageService messages,
        final PlayerDataService playerData,
        final Cooldowns cooldowns,
        final LongSupplier clock,
        final Supplier<Optional<IgnoreService>> ignores,
        final Supplier<Optional<VanishService>> vanish,
        final Duration timeout,
        final Duration cooldown,
        final int maxPending
    ) {
        this.teleport = teleport;
        this.messages = messages;
        this.playerData = playerData;
        this.cooldowns = cooldowns;
        this.clock = clock;
        this.ignores = ignores;
        this.vanish = vanish;
        this.timeout = timeout;
        this.cooldown = cooldown;
        this.maxPending = maxPending;
    }

    /** Apply new timeout, cooldown and pending-limit values. */
    public void settings(final Duration timeout, final Duration cooldown, final int maxPending) {
        this.timeout = timeout;
        this.cooldown = cooldown;
        this.maxPending = maxPending;
    }

    /** The configured request window. */
    public Duration timeout() {
        return this.timeout;
    }

    // ---------- TeleportRequestService ----------

    @Override
    public SendResult send(final Player sender, final Player target, final TeleportRequest.Direction direction) {
        final UUID senderId = sender.getUniqueId();
        final UUID targetId = target.getUniqueId();

        // Ignoring is checked before everything else.
        if (this.ignores.get().map(ignore -> ignore.isIgnoring(targetId, senderId)).orElse(false)) {
            return SendResult.IGNORED;
        }
        // The target opted out of teleport requests.
        if (!this.playerData.flag(targetId, SETTING_ACCEPTING, true)) {
            return SendResult.TARGET_DISABLED;
        }
        // Throttle is checked before the replace/cap branches.
        if (this.cooldowns.remaining(senderId, COOLDOWN_KEY).isPresent()) {
            return SendResult.COOLDOWN;
        }
        // Checked before the cap so that re-sending to the same target swaps the old offer instead
        // of counting as a new one. getOrDefault with Map.of() avoids creating an empty bucket
        // just to look.
        final boolean replacing = this.pending.getOrDefault(targetId, Map.of()).containsKey(senderId);
        // Only unexpired offers count, so lapsed entries the sweep has not removed yet do not
        // block new requests.
        if (!replacing && countOutgoing(senderId) >= this.maxPending) {
            return SendResult.TOO_MANY_PENDING;
        }

        // The clock gives epoch milliseconds. With a 60 s timeout, a request made at 1,000 ms
        // expires at 61,000 ms.
        final Instant now = Instant.ofEpochMilli(this.clock.getAsLong());
        final TeleportRequest request = new TeleportRequest(
            senderId, targetId, direction, now, now.plus(this.timeout)
        );

        // If another module cancels the event, nothing is stored and no cooldown starts.
        if (Events.cancelled(new TeleportRequestEvent(sender, target, direction))) {
            return SendResult.CANCELLED;
        }

        // Overwriting the map entry drops any earlier offer, so at most one is open per
        // sender and target.
        this.pending.computeIfAbsent(targetId, key -> new ConcurrentHashMap<>()).put(senderId, request);
        // Starts only after the request is stored, and also on REPLACED, so replacing an offer
        // restarts the throttle.
        this.cooldowns.start(senderId, COOLDOWN_KEY, this.cooldown);
        return replacing ? SendResult.REPLACED : SendResult.SENT;
    }

    @Override
    public List<TeleportRequest> pendingFor(final UUID targetId) {
        final Instant now = Instant.ofEpochMilli(this.clock.getAsLong());
        final List<TeleportRequest> open = new ArrayList<>();
        // Expired entries are filtered out here but stay in the map until sweepExpired or remove
        // drops them.
        this.pending.getOrDefault(targetId, Map.of()).values().stream()
            .filter(request -> !request.hasExpired(now))
            .sorted(Comparator.comparing(TeleportRequest::createdAt))
            .forEach(open::add);
        // Callers get an unmodifiable snapshot that later changes do not affect.
        return List.copyOf(open);
    }

    @Override
    public Optional<TeleportRequest> pending(final UUID targetId, final UUID senderId) {
        final TeleportRequest request = this.pending.getOrDefault(targetId, Map.of()).get(senderId);
        // An expired request reads as absent even though it may still be in the map.
        return request == null || request.hasExpired(Instant.ofEpochMilli(this.clock.getAsLong()))
            ? Optional.empty()
            : Optional.of(request);
    }

    @Override
    public Optional<TeleportRequest> newestFor(final UUID targetId) {
        // pendingFor is oldest-first, so the newest is simply last.
        final List<TeleportRequest> open = pendingFor(targetId);
        // Requests with equal createdAt keep the map's iteration order, which is not defined, so
        // the newest among them is arbitrary.
        return open.isEmpty() ? Optional.empty() : Optional.of(open.getLast());
    }

    @Override
    public RespondResult accept(final TeleportRequest request) {
        // remove() is the double-fire guard: only the call that actually retires a live
        // request goes on.
        if (remove(request) == null) {
            return RespondResult.EXPIRED;
        }
        // The request is already removed, so a cancelled accept does not restore it.
        if (Events.cancelled(new TeleportRequestRespondEvent(request, true))) {
            return RespondResult.CANCELLED;
        }
        final Player traveller = Bukkit.getPlayer(request.traveller());
        final Player destination = Bukkit.getPlayer(request.destination());
        // The request is consumed even when a player has gone offline.
        if (traveller == null || destination == null) {
            return RespondResult.PLAYER_OFFLINE;
        }
        // The destination's location is read now, not at send time.
        this.teleport.teleport(traveller, destination.getLocation(), TeleportCause.REQUEST);
        return RespondResult.ACCEPTED;
    }

    @Override
    public boolean deny(final TeleportRequest request) {
        if (remove(request) == null) {
            return false;
        }
        // The response result of a denial is irrelevant; the call is purely for observers.
        Events.cancelled(new TeleportRequestRespondEvent(request, false));
        return true;
    }

    @Override
    public int clearFor(final UUID playerId) {
        int removed = 0;
        // Offers aimed at them.
        final Map<UUID, TeleportRequest> incoming = this.pending.remove(playerId);
        if (incoming != null) {
            removed += incoming.size();
        }
        // Their own offers, held by each target.
        for (final Map<UUID, TeleportRequest> byTarget : this.pending.values()) {
            if (byTarget.remove(playerId) != null) {
                removed++;
            }
        }
        return removed;
    }

    // ---------- Expiry ----------

    /**
     * Drop every expired request and tell both sides; returns how many offers lapsed.
     */
    public int sweepExpired() {
        final Instant now = Instant.ofEpochMilli(this.clock.getAsLong());
        final List<TeleportRequest> lapsed = new ArrayList<>();
        // Lapsed requests are collected first and messaged later, so no player messaging happens
        // while the maps are being modified.
        this.pending.forEach((targetId, byTarget) ->
            byTarget.values().removeIf(candidate -> {
                if (candidate.hasExpired(now)) {
                    lapsed.add(candidate);
                    return true;
                }
                return false;
            })
        );
        // Also prunes buckets emptied by clearFor, which leaves them in place.
        this.pending.values().removeIf(Map::isEmpty);
        lapsed.forEach(this::notifyExpired);
        return lapsed.size();
    }

    private void notifyExpired(final TeleportRequest request) {
        final Player sender = Bukkit.getPlayer(request.sender());
        final Player target = Bukkit.getPlayer(request.target());
        // Each message names the other player, so both must be online.
        if (sender != null && target != null) {
            this.messages.send(sender, "tpa.expired-sender", Placeholders.text("player", target.getName()));
        }
        if (target != null && sender != null) {
            this.messages.send(target, "tpa.expired-target", Placeholders.text("player", sender.getName()));
        }
    }

    /** Visibility between the two players per the vanish service; visible when it is absent. */
    public boolean isVisible(final Player sender, final Player target) {
        // An absent vanish service counts as visible.
        return this.vanish.get().map(service -> service.isVisibleTo(sender, target)).orElse(true);
    }

    // ---------- internals ----------

    /**
     * Retire a request, returning it only if it was live. The two-step removal
     * (then prune the emptied inner map) keeps the outer map from accumulating one empty
     * bucket per target that ever had an offer.
     */
    private TeleportRequest remove(final TeleportRequest request) {
        final Map<UUID, TeleportRequest> byTarget = this.pending.get(request.target());
        if (byTarget == null) {
            return null;
        }
        final TeleportRequest removed = byTarget.remove(request.sender());
        // Also prunes when nothing was removed but the bucket was already empty.
        if (byTarget.isEmpty()) {
            // remove(key, value), not remove(key): only drops the bucket if it is still
            // this same map.
            this.pending.remove(request.target(), byTarget);
        }
        // An expired request is still removed, but returns null like a missing one, so callers
        // cannot tell the two apart.
        return removed != null && !removed.hasExpired(Instant.ofEpochMilli(this.clock.getAsLong()))
            ? removed
            : null;
    }

    /** How many targets {@code senderId} currently has a live offer open with. */
    private int countOutgoing(final UUID senderId) {
        int count = 0;
        final Instant now = Instant.ofEpochMilli(this.clock.getAsLong());
        // Walks every target's bucket, so the cost grows with the number of targets that have
        // pending offers.
        for (final Map<UUID, TeleportRequest> byTarget : this.pending.values()) {
            final TeleportRequest request = byTarget.get(senderId);
            if (request != null && !request.hasExpired(now)) {
                count++;
            }
        }
        return count;
    }
}
