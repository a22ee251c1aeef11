package studios.crown.allinone.module.staff.service;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import studios.crown.allinone.api.event.VanishStatusChangeEvent;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.core.event.Events;

/**
 * Vanish state and the player visibility that follows from it.
 *
 * <p>Every change is written through to {@link PlayerDataService}, so a player who rejoins has the
 * state restored via {@link #applyOnJoin}. The in-memory set is the fast path for visibility checks.
 */
public final class VanishServiceImpl implements VanishService {

    /**
     * Key under which the vanish flag is stored in PlayerDataService. Both setVanished and
     * applyOnJoin read and write it.
     */
    public static final String SETTING_VANISHED = "vanish";

    private final Server server;
    private final Plugin plugin;
    private final PlayerDataService playerData;
    /**
     * A concurrent set, so membership checks never need a lock. Iteration over it is weakly
     * consistent.
     */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();

    public VanishServiceImpl(Server server, Plugin plugin, PlayerDataService playerData) {
        this.server = server;
        this.plugin = plugin;
        this.playerData = playerData;
    }

    @Override
    public boolean isVanished(UUID playerId) {
        return vanished.contains(playerId);
    }

    @Override
    public boolean isVisibleTo(Player viewer, Player target) {
        // A player always sees themselves, and a player who isn't vanished is visible to everyone.
        if (viewer.equals(target) || !vanished.contains(target.getUniqueId())) {
            return true;
        }
        return viewer.hasPermission("crownstudios.vanish.see");
    }

    @Override
    public boolean setVanished(Player player, boolean vanish) {
        boolean wasVanished = vanished.contains(player.getUniqueId());
        // A request that changes nothing returns false without firing the event, so listeners only
        // see real transitions.
        if (wasVanished == vanish) {
            return false;
        }
        // A cancelled event leaves the in-memory set, visibility and the persisted flag all
        // unchanged.
        if (Events.cancelled(new VanishStatusChangeEvent(player, vanish))) {
            return false;
        }

        if (vanish) {
            // The add must come before the loop because isVisibleTo reads the set. Adding it
            // afterwards would make every viewer see the target as visible, and nobody would be
            // hidden.
            vanished.add(player.getUniqueId());
            for (Player viewer : server.getOnlinePlayers()) {
                if (!isVisibleTo(viewer, player)) {
                    viewer.hidePlayer(plugin, player);
                }
            }
        } else {
            vanished.remove(player.getUniqueId());
            for (Player viewer : server.getOnlinePlayers()) {
                // Revealing doesn't check the see permission: every online viewer is shown the
                // player.
                viewer.showPlayer(plugin, player);
            }
        }

        // The flag is written only after a real, uncancelled change.
        playerData.setFlag(player.getUniqueId(), SETTING_VANISHED, vanish);
        return true;
    }

    @Override
    public Set<UUID> vanishedPlayers() {
        // Callers get an unmodifiable snapshot, so later changes don't show up in it.
        return Set.copyOf(vanished);
    }

    @Override
    public int visibleCount(Player viewer) {
        int count = 0;
        for (Player player : server.getOnlinePlayers()) {
            // The viewer counts themselves when online, since isVisibleTo is always true for self.
            if (isVisibleTo(viewer, player)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Re-applies a (possibly persisted) vanish state onto a player who just joined.
     *
     * <p>Also hides every currently vanished player from the joining player where they may not see
     * them.
     *
     * @return whether the joining player ended up vanished.
     */
    public boolean applyOnJoin(Player joiner) {
        for (UUID vanishedId : vanished) {
            Player vanishedPlayer = server.getPlayer(vanishedId);
            // The set can hold ids of players who are not online, for example before forget has
            // run.
            if (vanishedPlayer == null) {
                continue;
            }
            if (!isVisibleTo(joiner, vanishedPlayer)) {
                joiner.hidePlayer(plugin, vanishedPlayer);
            }
        }

        // The persisted flag is only restored while the player still holds the vanish permission.
        boolean persistedVanished = playerData.flag(joiner.getUniqueId(), SETTING_VANISHED, false)
                && joiner.hasPermission("crownstudios.vanish.use");
        if (persistedVanished) {
            vanished.add(joiner.getUniqueId());
            for (Player viewer : server.getOnlinePlayers()) {
                // The joiner is also iterated here but is never hidden from themselves.
                if (!isVisibleTo(viewer, joiner)) {
                    viewer.hidePlayer(plugin, joiner);
                }
            }
        } else if (playerData.flag(joiner.getUniqueId(), SETTING_VANISHED, false)) {
            // The joining player is no longer eligible to be vanished — clear the stale flag.
            playerData.setFlag(joiner.getUniqueId(), SETTING_VANISHED, false);
        }

        return persistedVanished;
    }

    /** Drops in-memory state for a player who left; their persisted flag stays untouched. */
    public void forget(UUID playerId) {
        vanished.remove(playerId);
    }

    /** Stops vanishing every vanished player and returns how many online players were revealed. */
    public int revealAll() {
        int revealed = 0;
        for (UUID playerId : Set.copyOf(vanished)) {
            Player player = server.getPlayer(playerId);
            // Offline entries are removed too, but only online players count towards the result.
            vanished.remove(playerId);
            if (player == null) {
                continue;
            }
            for (Player viewer : server.getOnlinePlayers()) {
                viewer.showPlayer(plugin, player);
            }
            revealed++;
        }
        return revealed;
    }
}
