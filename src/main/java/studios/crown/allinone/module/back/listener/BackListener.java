package studios.crown.allinone.module.back.listener;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.teleport.BackService;
import studios.crown.allinone.module.back.service.BackServiceImpl;

/**
 * Feeds {@code /back} candidates into the {@link BackServiceImpl} and drives its hydrate and
 * promote pair: the stored death location is read during pre-login and published to the live
 * history once the player has joined. Only the given teleport causes are recorded.
 */
public final class BackListener implements Listener {

    private final BackServiceImpl back;
    private final ModuleLogger logger;
    private final Set<PlayerTeleportEvent.TeleportCause> recordedCauses;
    private final boolean saveOnDeath;

    public BackListener(
        final BackServiceImpl back,
        final ModuleLogger logger,
        final Set<PlayerTeleportEvent.TeleportCause> recordedCauses,
        final boolean saveOnDeath
    ) {
        this.back = back;
        this.logger = logger;
        // Immutable snapshot, so later changes to the caller's set have no effect here.
        this.recordedCauses = Set.copyOf(recordedCauses);
        this.saveOnDeath = saveOnDeath;
    }

    /** {@link EventPriority#MONITOR}: the point is to capture where the move actually begins. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(final PlayerTeleportEvent event) {
        // Teleports with a cause outside the configured set never enter the history.
        if (!this.recordedCauses.contains(event.getCause())) return;
        // getFrom is the origin of the move, so /back returns the player to where they stood
        // before it.
        this.back.push(event.getPlayer().getUniqueId(), event.getFrom(), BackService.Reason.TELEPORT);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(final PlayerDeathEvent event) {
        // With saving disabled, a death is neither added to the history nor written to storage.
        if (!this.saveOnDeath) return;
        this.back.push(event.getEntity().getUniqueId(), event.getEntity().getLocation(), BackService.Reason.DEATH);
    }

    /**
     * Async pre-login re-seeds the death slot before any command can fire; failure logs
     * and continues (no /back until next death — never blocks the join).
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPreLogin(final AsyncPlayerPreLoginEvent event) {
        // Denied logins are skipped so no pending row is cached for a player who will never join
        // or quit.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        try {
            // Blocks on the database, which is acceptable only because this event runs off the
            // main thread.
            this.back.hydrate(event.getUniqueId());
        } catch (final RuntimeException e) {
            this.logger.error("Could not read the stored death location for " + event.getName()
                + "; /back will have nothing to return to this session", e);
        }
    }

    /**
     * A handler after the load may still deny the login, and then no quit ever clears it. A
     * player already online keeps theirs.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLoginResult(final AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED
                && Bukkit.getPlayer(event.getUniqueId()) == null) {
            this.back.clear(event.getUniqueId());
        }
    }

    /** Join MONITOR runs after the player object is live; promotes the hydrated slot. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        // Runs for every join; it does nothing if hydration cached no row.
        this.back.promote(event.getPlayer().getUniqueId());
    }

    /** Disconnect purges the in-memory stack and the still-pending slot. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        // Storage is untouched, so a persisted death row is still there for the next login.
        this.back.clear(event.getPlayer().getUniqueId());
    }

}
