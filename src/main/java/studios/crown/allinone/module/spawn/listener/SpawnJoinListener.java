/*
 * Teleports joining players to one configured spawn key according to a join policy, and replaces
 * the respawn location after death when no bed or anchor applies. Both handlers look the key up
 * through resolve, so an unknown key or an unloaded world leaves the player wherever the server
 * put them. The join handler teleports at once through the teleport service, while the respawn
 * handler only rewrites the event's location.
 */
package studios.crown.allinone.module.spawn.listener;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

import studios.crown.allinone.api.teleport.SpawnService;
import studios.crown.allinone.api.teleport.TeleportCause;
import studios.crown.allinone.api.teleport.TeleportService;

/** Applies the join policy and redirects vanilla respawns to the managed spawn. */
public final class SpawnJoinListener implements Listener {

    public enum JoinPolicy {
        NEVER,
        FIRST_ONLY,
        ALWAYS;

        /**
         * The text is lower-cased and hyphens become underscores before matching, so "First-Only",
         * "FIRST_ONLY" and "first" all give FIRST_ONLY. Null or any unrecognised word returns the
         * fallback instead of failing.
         */
        public static JoinPolicy parse(String value, JoinPolicy fallback) {
            if (value == null) {
                return fallback;
            }
            return switch (value.toLowerCase(Locale.ROOT).replace('-', '_')) {
                case "never" -> NEVER;
                case "first_only", "first" -> FIRST_ONLY;
                case "always" -> ALWAYS;
                default -> fallback;
            };
        }
    }

    private final SpawnService spawns;
    private final TeleportService teleport;
    private final JoinPolicy joinPolicy;
    private final boolean respawnAtSpawn;
    private final String spawnKey;

    public SpawnJoinListener(SpawnService spawns, TeleportService teleport, JoinPolicy joinPolicy, boolean respawnAtSpawn, String spawnKey) {
        this.spawns = spawns;
        this.teleport = teleport;
        this.joinPolicy = joinPolicy;
        this.respawnAtSpawn = respawnAtSpawn;
        this.spawnKey = spawnKey;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // The switch names every constant without a default, so adding a JoinPolicy constant stops
        // compilation here until it is handled. FIRST_ONLY depends on hasPlayedBefore being false
        // on a player's first join.
        boolean wanted = switch (joinPolicy) {
            case NEVER -> false;
            case FIRST_ONLY -> !event.getPlayer().hasPlayedBefore();
            case ALWAYS -> true;
        };
        if (!wanted) {
            return;
        }
        resolve().ifPresent(location ->
                teleport.teleportNow(event.getPlayer(), location, TeleportCause.SPAWN));
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onRespawn(PlayerRespawnEvent event) {
        if (!respawnAtSpawn) {
            return;
        }
        // A recorded bed or respawn anchor still wins; the spawn is the fallback,
        // not a hijack.
        if (event.isBedSpawn() || event.isAnchorSpawn()) {
            return;
        }
        // When the spawn cannot be resolved, the event's own respawn location is kept.
        resolve().ifPresent(event::setRespawnLocation);
    }

    private Optional<Location> resolve() {
        return spawns.spawn(spawnKey);
    }
}
