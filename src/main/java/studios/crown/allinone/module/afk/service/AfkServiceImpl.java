/*
 * Tracks per-player last-activity times and AFK states in two concurrent maps keyed by UUID; a
 * player counts as AFK exactly when an entry exists in the afk map. setAfk and activity both route
 * through change, which fires a cancellable event, updates the map, credits idle seconds to player
 * data on return and announces the switch. sweep, polled periodically, marks long-idle players AFK
 * automatically and kicks players who have stayed AFK past the kick delay. forget drops a player's
 * entries and credits any open AFK time. Settings are volatile, so a reload can swap them while
 * sweeps and events keep running.
 */
package studios.crown.allinone.module.afk.service;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Server;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.afk.AfkService;
import studios.crown.allinone.api.event.AfkStatusChangeEvent;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.core.event.Events;
import studios.crown.allinone.util.Text;

public final class AfkServiceImpl implements AfkService {

    /**
     * sinceMillis is the clock time AFK began and drives both kick timing and credited idle
     * seconds; automatic tells event listeners whether a player or the sweep caused the change.
     */
    private record AfkState(long sinceMillis, String reason, boolean automatic) {
    }

    /**
     * A missing entry means no activity was seen yet; sweep seeds it with the current time rather
     * than treating the player as idle.
     */
    private final Map<UUID, Long> lastActivity = new ConcurrentHashMap<>();
    private final Map<UUID, AfkState> afk = new ConcurrentHashMap<>();

    private final Server server;

    private final MessageService messages;

    private final PlayerDataService playerData;
    private final LongSupplier clock;

    /**
     * A zero duration here or in kickAfter disables that check in sweep.
     */
    private volatile Duration autoAfkAfter;
    private volatile Duration kickAfter;
    private volatile boolean broadcast;
    private volatile int maxReasonLength;

    public AfkServiceImpl(Server server, MessageService messages, PlayerDataService playerData,
                          LongSupplier clock, Duration autoAfkAfter, Duration kickAfter,
                          boolean broadcast, int maxReasonLength) {
        this.server = server;
        this.messages = messages;
        this.playerData = playerData;
        this.clock = clock;
        this.autoAfkAfter = autoAfkAfter;
        this.kickAfter = kickAfter;
        this.broadcast = broadcast;
        this.maxReasonLength = maxReasonLength;
    }

    public void settings(Duration autoAfkAfter, Duration kickAfter, boolean broadcast, int maxReasonLength) {
        this.autoAfkAfter = autoAfkAfter;
        this.kickAfter = kickAfter;
        this.broadcast = broadcast;
        this.maxReasonLength = maxReasonLength;
    }

    @Override
    public boolean isAfk(UUID playerId) {
        return afk.containsKey(playerId);
    }

    @Override
    public Optional<String> reason(UUID playerId) {
        return Optional.ofNullable(afk.get(playerId)).map(AfkState::reason);
    }

    @Override
    public Duration afkFor(UUID playerId) {
        AfkState state = afk.get(playerId);
        // Clamped at zero so a clock that moved backwards cannot yield a negative duration.
        return state == null ? Duration.ZERO : Duration.ofMillis(Math.max(0, clock.getAsLong() - state.sinceMillis()));
    }

    @Override
    public boolean setAfk(Player player, boolean away, String reason) {
        return change(player, away, reason, false);
    }

    @Override
    public void markActive(UUID playerId) {
        lastActivity.put(playerId, clock.getAsLong());
    }

    /*
     * Records activity and, if the player is AFK, clears that status automatically.
     */
    public void activity(Player player) {
        markActive(player.getUniqueId());
        // Only AFK players reach change, so ordinary activity fires no events or messages.
        if (afk.containsKey(player.getUniqueId())) {
            change(player, false, null, true);
        }
    }

    public void forget(UUID playerId) {
        lastActivity.remove(playerId);
        AfkState state = afk.remove(playerId);
        if (state != null) {
            // Integer division drops partial seconds, so 2,999 ms credits 2. No event or
            // announcement is sent on this path.
            playerData.addAfkSeconds(playerId, (clock.getAsLong() - state.sinceMillis()) / 1000);
        }
    }

    public void sweep() {
        long now = clock.getAsLong();
        long autoMillis = autoAfkAfter.toMillis();
        long kickMillis = kickAfter.toMillis();
        List<Player> toKick = new ArrayList<>();

        for (Player player : server.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            AfkState state = afk.get(id);
            if (state == null) {
                // Seeding with now stops a player never marked active from measuring idle time
                // from zero and going AFK instantly.
                long last = lastActivity.computeIfAbsent(id, key -> now);
                // With the 5-minute default, autoMillis is 300,000, so last activity at 0 and now
                // at 300,000 marks the player AFK.
                if (autoMillis > 0 && now - last >= autoMillis) {
                    change(player, true, null, true);
                }
            } else if (kickMillis > 0 && now - state.sinceMillis() >= kickMillis
                    && !player.hasPermission("crownstudios.afk.bypass.kick")) {
                toKick.add(player);
            }
        }

        // Kick after the loop rather than while iterating the online players.
        for (Player player : toKick) {
            // The AFK state is still present here, so the message shows the actual time spent AFK.
            player.kick(messages.component("afk.kicked-for-inactivity",
                    Placeholders.duration("time", afkFor(player.getUniqueId()))));
        }
    }

    private boolean change(Player player, boolean away, String reason, boolean automatic) {
        UUID id = player.getUniqueId();
        boolean currently = afk.containsKey(id);
        // A no-op request returns false, which the command reports with the same message as a
        // cancelled event.
        if (currently == away) {
            return false;
        }

        // Blank reasons become null, which later selects the broadcast key without the reason
        // suffix.
        String trimmedReason = reason == null || reason.isBlank()
                ? null : Text.truncate(reason.trim(), maxReasonLength);
        // A cancelled event aborts before any map change, so the state and the idle credit stay
        // untouched.
        if (Events.cancelled(new AfkStatusChangeEvent(player, away, trimmedReason, automatic))) {
            return false;
        }

        if (away) {
            afk.put(id, new AfkState(clock.getAsLong(), trimmedReason, automatic));
            announce(player, "afk.now-afk", "afk.broadcast.away", trimmedReason);
        } else {
            AfkState state = afk.remove(id);
            long idleSeconds = state == null ? 0 : (clock.getAsLong() - state.sinceMillis()) / 1000;
            playerData.addAfkSeconds(id, idleSeconds);
            // Resetting activity on return stops the next sweep from marking the player AFK again
            // right away.
            lastActivity.put(id, clock.getAsLong());
            announce(player, "afk.no-longer-afk", "afk.broadcast.back", null);
        }
        return true;
    }

    /**
     * When broadcasting is on, every online player, including this one, gets the broadcast key,
     * suffixed with "-reason" when a reason exists. Otherwise only this player gets selfKey.
     */
    private void announce(Player player, String selfKey, String broadcastKey, String reason) {
        TagResolver[] resolvers = {
                Placeholders.text("player", player.getName()),
                Placeholders.text("reason", reason == null ? "" : reason)
        };
        if (broadcast) {
            String key = reason == null ? broadcastKey : broadcastKey + "-reason";
            for (Player online : server.getOnlinePlayers()) {
                messages.send(online, key, resolvers);
            }
        } else {
            messages.send(player, selfKey, resolvers);
        }
    }
}
