package studios.crown.allinone.module.staff.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.module.staff.service.VanishServiceImpl;

/**
 * Event side of {@code /vanish}. Each part can be switched on or off:
 *
 * <ul>
 *   <li>the join and quit messages of a vanished player are hidden,</li>
 *   <li>mobs do not target a vanished player,</li>
 *   <li>a vanished player does not pick up items,</li>
 *   <li>a vanished player does not trigger physical interactions such as pressure plates.</li>
 * </ul>
 *
 * <p>Staff with the vanish permission can also be vanished automatically on join.
 */
public final class VanishListener implements Listener {

    private static final String PERMISSION_STAFF_GATE = "crownstudios.vanish.use";

    private final VanishServiceImpl vanish;
    private final MessageService messages;
    private final boolean hideJoinQuit;
    private final boolean suppressMobTargeting;
    private final boolean disablePickup;
    private final boolean silentPressurePlates;
    private final boolean autoVanishStaff;

    public VanishListener(
            final VanishServiceImpl vanish,
            final MessageService messages,
            final boolean hideJoinQuit,
            final boolean suppressMobTargeting,
            final boolean disablePickup,
            final boolean silentPressurePlates,
            final boolean autoVanishStaff) {
        this.vanish = vanish;
        this.messages = messages;
        this.hideJoinQuit = hideJoinQuit;
        this.suppressMobTargeting = suppressMobTargeting;
        this.disablePickup = disablePickup;
        this.silentPressurePlates = silentPressurePlates;
        this.autoVanishStaff = autoVanishStaff;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(final PlayerJoinEvent event) {
        final Player player = event.getPlayer();

        boolean vanished = this.vanish.applyOnJoin(player);
        if (!vanished && this.autoVanishStaff && player.hasPermission(PERMISSION_STAFF_GATE)) {
            vanished = this.vanish.setVanished(player, true);
        }
        if (!vanished) {
            return;
        }

        // Nulling the join message is what stops the arrival being broadcast.
        if (this.hideJoinQuit) {
            event.joinMessage(null);
        }
        this.messages.send(player, "vanish.reminder");
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(final PlayerQuitEvent event) {
        final Player player = event.getPlayer();
        if (this.vanish.isVanished(player.getUniqueId()) && this.hideJoinQuit) {
            event.quitMessage(null);
        }
        this.vanish.forget(player.getUniqueId());
    }

    // ignoreCancelled skips an event another listener has already cancelled.
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMobTarget(final EntityTargetLivingEntityEvent event) {
        if (!this.suppressMobTargeting) {
            return;
        }
        if (event.getTarget() instanceof Player target
                && this.vanish.isVanished(target.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPickup(final EntityPickupItemEvent event) {
        if (!this.disablePickup) {
            return;
        }
        if (event.getEntity() instanceof Player player
                && this.vanish.isVanished(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPhysical(final PlayerInteractEvent event) {
        if (!this.silentPressurePlates || event.getAction() != Action.PHYSICAL) {
            return;
        }
        if (this.vanish.isVanished(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }
}
