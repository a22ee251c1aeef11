package studios.crown.allinone.module.teleport.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import studios.crown.allinone.api.teleport.TeleportResult;
import studios.crown.allinone.module.teleport.service.TeleportServiceImpl;

/**
 * Cancels a pending warmup the moment the player performs an action that should void it — moving
 * away from the origin, taking damage, or quitting.
 *
 * <p>{@link PlayerMoveEvent} fires constantly, so
 * {@link TeleportServiceImpl#cancelsOnMove} is checked before any other work is done.
 */
public final class TeleportWarmupListener implements Listener {

    private final TeleportServiceImpl teleport;

    public TeleportWarmupListener(TeleportServiceImpl teleport) {
        this.teleport = teleport;
    }

    /**
     * MONITOR with ignoreCancelled means only moves that other handlers left standing can void a
     * warmup.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!teleport.cancelsOnMove()) {
            return;
        }
        // PlayerMoveEvent also fires for pure head rotation (no position change at all), which
        // must never cancel a warmup.
        if (!event.hasChangedPosition()) {
            return;
        }
        Player player = event.getPlayer();
        // A map lookup that skips the distance work for the many players with no warmup.
        if (!teleport.hasPending(player)) {
            return;
        }
        // Compares the destination of this move, not the starting point, against the warmup
        // origin.
        if (teleport.hasMovedAway(player.getUniqueId(), event.getTo())) {
            teleport.cancel(player.getUniqueId(), TeleportResult.CANCELLED_MOVED);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!teleport.cancelsOnDamage()) {
            return;
        }
        if (!(event.getEntity() instanceof Player player) || !teleport.hasPending(player)) {
            return;
        }
        teleport.cancel(player.getUniqueId(), TeleportResult.CANCELLED_DAMAGED);
    }

    /**
     * No ignoreCancelled here, because quitting can't be cancelled. If nothing is pending, cancel
     * just returns false.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        teleport.cancel(event.getPlayer().getUniqueId(), TeleportResult.CANCELLED_QUIT);
    }
}
