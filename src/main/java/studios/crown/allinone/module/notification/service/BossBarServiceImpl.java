package studios.crown.allinone.module.notification.service;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.ui.BossBarService;

/**
 * Owns boss bars: global {@link #global bars},
 * player-targeted {@link #personal entries}, and the global {@link #maxVisible} cap.
 */
public final class BossBarServiceImpl implements BossBarService {

    /** A live bar plus its ordering priority and absolute expiry time. */
    private record Tracked(BossBar bar, int priority, long expiresAt) {}

    private final Server server;
    private final LongSupplier clock;
    /**
     * Written from any thread through maxVisible(int). Reads in refresh see the latest cap without
     * locking.
     */
    private volatile int maxVisible;

    private final Map<String, Tracked> global = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Tracked>> personal = new ConcurrentHashMap<>();

    public BossBarServiceImpl(Server server, LongSupplier clock, int maxVisible) {
        this.server = server;
        this.clock = clock;
        this.maxVisible = maxVisible;
    }

    /**
     * Refreshing every online player applies the new cap right away. Lowering it hides overflow
     * bars, and raising it reveals bars that were queued.
     */
    public void maxVisible(int newMaxVisible) {
        this.maxVisible = newMaxVisible;
        for (Player player : server.getOnlinePlayers()) {
            refresh(player);
        }
    }

    @Override
    public void showGlobal(
            String key,
            Component text,
            BossBar.Color color,
            BossBar.Overlay overlay,
            float progress,
            int priority,
            Optional<Duration> duration) {
        Tracked before = global.get(key);
        Tracked tracked = upsert(global, key, text, color, overlay, progress, priority, duration);
        // A newly created global bar, or one whose priority changed, triggers a refresh of
        // everyone. Other in-place updates reuse the BossBar object that viewers already hold.
        if (tracked != null || before == null || before.priority() != priority) {
            // Pushes the new entry, or the new order, to everyone.
            for (Player player : server.getOnlinePlayers()) {
                refresh(player);
            }
        }
    }

    @Override
    public void show(
            Player player,
            String key,
            Component text,
            BossBar.Color color,
            BossBar.Overlay overlay,
            float progress,
            int priority,
            Optional<Duration> duration) {
        Map<String, Tracked> bars =
                personal.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>());
        upsert(bars, key, text, color, overlay, progress, priority, duration);
        refresh(player);
    }

    /** @return the freshly created bar, or null when the entry was updated in place */
    private Tracked upsert(
            Map<String, Tracked> bars,
            String key,
            Component text,
            BossBar.Color color,
            BossBar.Overlay overlay,
            float progress,
            int priority,
            Optional<Duration> duration) {
        // No duration means Long.MAX_VALUE, so sweep never expires the bar. For example, clock
        // 1000 plus 5 s gives expiresAt 6000.
        long expiresAt =
                duration
                        .map(value -> clock.getAsLong() + value.toMillis())
                        .orElse(Long.MAX_VALUE);
        // Progress is clamped to the 0..1 range a BossBar accepts. For example, 1.5 becomes 1.0
        // and -0.2 becomes 0.0.
        float clamped = Math.clamp(progress, 0f, 1f);

        Tracked existing = bars.get(key);
        if (existing != null) {
            // The same BossBar stays in place so current viewers see the change. The record is
            // replaced only because priority and expiry are immutable fields.
            existing.bar().name(text).color(color).overlay(overlay).progress(clamped);
            bars.put(key, new Tracked(existing.bar(), priority, expiresAt));
            return null;
        }
        Tracked created = new Tracked(BossBar.bossBar(text, clamped, color, overlay), priority, expiresAt);
        bars.put(key, created);
        return created;
    }

    @Override
    public void progress(String key, Optional<UUID> playerId, float progress) {
        // No refresh is run here. The change lands on the shared BossBar, and ordering does not
        // depend on progress or text.
        find(key, playerId).ifPresent(tracked -> tracked.bar().progress(Math.clamp(progress, 0f, 1f)));
    }

    @Override
    public void text(String key, Optional<UUID> playerId, Component text) {
        find(key, playerId).ifPresent(tracked -> tracked.bar().name(text));
    }

    private Optional<Tracked> find(String key, Optional<UUID> playerId) {
        // An empty playerId selects the global bars.
        Map<String, Tracked> bars = playerId.map(personal::get).orElse(global);
        return bars == null ? Optional.empty() : Optional.ofNullable(bars.get(key));
    }

    @Override
    public boolean remove(String key, Optional<UUID> playerId) {
        if (playerId.isEmpty()) {
            Tracked removed = global.remove(key);
            if (removed == null) {
                return false;
            }
            for (Player player : server.getOnlinePlayers()) {
                // refresh only walks bars that are still tracked, so the removed bar must be
                // hidden explicitly first.
                player.hideBossBar(removed.bar());
                refresh(player); // reclaim the freed slot for queued-up bars
            }
            return true;
        }
        Map<String, Tracked> bars = personal.get(playerId.get());
        Tracked removed = bars == null ? null : bars.remove(key);
        if (removed == null) {
            return false;
        }
        // For an offline owner, the entry is only dropped, because there is no client to hide it
        // from.
        Player player = server.getPlayer(playerId.get());
        if (player != null) {
            player.hideBossBar(removed.bar());
            refresh(player);
        }
        return true;
    }

    /** Joined players see global bars plus their own. */
    public void joined(Player player) {
        refresh(player);
    }

    public void left(UUID playerId) {
        // Personal bars are discarded and do not come back on rejoin. Global bars stay tracked and
        // are shown again by joined.
        personal.remove(playerId);
    }

    /** Removes entries whose duration elapsed. Global bars vanish for everyone. @return count removed */
    public int sweep() {
        long now = clock.getAsLong();
        int removed = 0;
        // The snapshot lets remove mutate the map during the loop. remove returns false if the
        // entry is already gone, so that entry is not counted.
        for (Map.Entry<String, Tracked> entry : List.copyOf(global.entrySet())) {
            // An entry expires at exactly its expiry time. For example, expiresAt 6000 is removed
            // when now is 6000.
            if (entry.getValue().expiresAt() <= now && remove(entry.getKey(), Optional.empty())) {
                removed++;
            }
        }
        for (Map.Entry<UUID, Map<String, Tracked>> owner : List.copyOf(personal.entrySet())) {
            for (Map.Entry<String, Tracked> entry : List.copyOf(owner.getValue().entrySet())) {
                if (entry.getValue().expiresAt() <= now && remove(entry.getKey(), Optional.of(owner.getKey()))) {
                    removed++;
                }
            }
        }
        return removed;
    }

    /** Hides everything from everyone online and forgets it all. */
    public void hideAll() {
        for (Player player : server.getOnlinePlayers()) {
            for (Tracked tracked : global.values()) {
                player.hideBossBar(tracked.bar());
            }
            // Only online players get hide calls. Personal bars of offline owners are simply
            // cleared.
            Map<String, Tracked> bars = personal.get(player.getUniqueId());
            if (bars != null) {
                for (Tracked tracked : bars.values()) {
                    player.hideBossBar(tracked.bar());
                }
            }
        }
        global.clear();
        personal.clear();
    }

    /**
     * Reconciles one player's client with what may be shown: the highest-priority
     * {@link #maxVisible} bars of (global ∪ personal) are shown, the rest hidden.
     * Re-running it on every change is what makes overflow bars reappear later.
     */
    private void refresh(Player player) {
        List<Tracked> all = new ArrayList<>(global.values());
        Map<String, Tracked> own = personal.get(player.getUniqueId());
        if (own != null) {
            all.addAll(own.values());
        }
        // List.sort is stable, so bars with equal priority keep collection order: global ones
        // before personal ones.
        all.sort(Comparator.comparingInt(Tracked::priority).reversed());

        for (int index = 0; index < all.size(); index++) {
            // With a cap of 3 and 5 bars, indexes 0 to 2 are shown and 3 to 4 are hidden. A cap of
            // 0 or less hides every bar.
            if (index < maxVisible) {
                player.showBossBar(all.get(index).bar());
            } else {
                player.hideBossBar(all.get(index).bar());
            }
        }
    }
}
