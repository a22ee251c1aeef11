/*
 * Routes player events into the shared PlayerStateServiceImpl so that fly and god match stored
 * flags, permissions and world rules. A join runs the plain reconcile, so states that are not
 * persisted start off. A world change runs reconcile with keepUnpersisted set, so those states
 * stay. While godBlocksVoid is on, void damage to a player in the god state is cancelled outright.
 */
package studios.crown.allinone.module.playerstate.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;

import studios.crown.allinone.api.playerstate.PlayerStateService;
import studios.crown.allinone.module.playerstate.service.PlayerStateServiceImpl;

/**
 * Reconciles per-player states on join and world change via
 * {@link PlayerStateService#reconcile(Player)}, and cancels void damage for
 * god players when configured.
 */
public final class PlayerStateListener implements Listener {

    private final PlayerStateServiceImpl states;
    private final boolean godBlocksVoid;

    public PlayerStateListener(PlayerStateServiceImpl states, boolean godBlocksVoid) {
        this.states = states;
        this.godBlocksVoid = godBlocksVoid;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onJoin(PlayerJoinEvent event) {
        states.reconcile(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // True keeps a fly or god state that is not persisted, as long as permission and world
        // still allow it.
        states.reconcile(event.getPlayer(), true);
    }

    /**
     * ignoreCancelled skips damage that earlier handlers already cancelled.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onVoidDamage(EntityDamageEvent event) {
        // The cheap config and cause checks come first, so most damage events never reach the
        // player lookup.
        if (!godBlocksVoid || event.getCause() != EntityDamageEvent.DamageCause.VOID) return;
        if (event.getEntity() instanceof Player player
            && states.isEnabled(player, PlayerStateService.State.GOD)) {
            event.setCancelled(true);
        }
    }
}
