package studios.crown.allinone.module.inventory.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import studios.crown.allinone.api.audit.AuditService;

/**
 * Owns every inventory being presented for inspection.
 *
 * <p>Viewing presents the target's own inventory object rather than a copy, so changes are live.
 * Changes are cancelled unless the viewer may modify, and permitted changes to a viewed inventory
 * are recorded in the audit log.
 */
public final class InventoryViewListener implements Listener {

    public record OpenView(UUID viewerId, UUID targetId, String targetName, boolean enderChest) {}

    /** Track which player is viewing whom, so clicks are attributed to a person. */
    private final Map<UUID, OpenView> views = new ConcurrentHashMap<>();

    private final AuditService audit;
    private final boolean allowModify;

    public InventoryViewListener(AuditService audit, boolean allowModify) {
        this.audit = audit;
        this.allowModify = allowModify;
    }

    public void track(OpenView view) {
        views.put(view.viewerId(), view);
    }

    /**
     * HIGH runs after lower-priority listeners, so they cannot undo this cancellation.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent event) {
        HumanEntity viewer = event.getWhoClicked();
        OpenView view = views.get(viewer.getUniqueId());
        // Untracked players are ignored, which covers all ordinary inventory use.
        if (view == null) return;

        // The whole click is cancelled, including clicks in the viewer's own lower inventory.
        if (!mayModify(viewer, view)) {
            event.setCancelled(true);
            return;
        }

        // Only clicks in the viewed inventory, or clicks that can move items across into it, are recorded.
        Inventory clicked = event.getClickedInventory();
        // Compared by reference against the top inventory, which is the viewed one.
        boolean touchesTarget = clicked != null && clicked == event.getView().getTopInventory();
        // These clicks can move items into the top inventory even when made in the viewer's own
        // inventory, so they are recorded too.
        boolean movesAcross = event.isShiftClick() || event.getClick() == ClickType.NUMBER_KEY
                || event.getClick() == ClickType.SWAP_OFFHAND;

        if (touchesTarget || movesAcross) {
            ItemStack current = event.getCurrentItem();
            String detail = (view.enderChest() ? "ender chest" : "inventory")
                    + " slot " + event.getSlot() + " (" + event.getClick() + ") holding "
                    + (current == null || current.getType().isAir()
                            ? "nothing" : current.getAmount() + "x " + current.getType().name());
            // The cast holds because views are only tracked for Player viewers.
            audit.record((Player) viewer, "INVSEE_MODIFY", view.targetName(), detail);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent event) {
        HumanEntity viewer = event.getWhoClicked();
        OpenView view = views.get(viewer.getUniqueId());
        if (view == null) return;

        if (!mayModify(viewer, view)) {
            event.setCancelled(true);
            return;
        }

        // Raw slots below the top size belong to the viewed inventory; with a 27-slot ender chest,
        // raw slots 0–26 are the chest and 27 upward are the viewer's own.
        int topSize = event.getView().getTopInventory().getSize();
        boolean intoTarget = event.getRawSlots().stream().anyMatch(slot -> slot < topSize);
        if (intoTarget) {
            audit.record((Player) viewer, "INVSEE_MODIFY", view.targetName(),
                    "drag of " + event.getOldCursor().getType().name());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        // Any close ends the tracking; MONITOR runs after every other handler has seen the event.
        views.remove(event.getPlayer().getUniqueId());
    }

    /** If the target disconnects, the view is over and every viewer of that target is closed. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        UUID quitting = event.getPlayer().getUniqueId();
        views.remove(quitting);

        // closeInventory fires a close event that removes from this map, so the loop walks a fixed
        // copy.
        for (var entry : Map.copyOf(views).entrySet()) {
            if (!entry.getValue().targetId().equals(quitting)) continue;
            views.remove(entry.getKey());
            Player viewer = Bukkit.getPlayer(entry.getKey());
            if (viewer != null) viewer.closeInventory();
        }
    }

    /**
     * A player may always change their own inventory. Another player's ender chest needs the
     * ender chest permission for others; another player's inventory needs modification to be
     * enabled and the modify permission.
     */
    private boolean mayModify(HumanEntity viewer, OpenView view) {
        // A view of one's own inventory or ender chest is always modifiable.
        if (view.viewerId().equals(view.targetId())) return true;
        // For another player's ender chest, the permission to open it also grants changing it,
        // regardless of allowModify.
        if (view.enderChest()) return viewer.hasPermission("crownstudios.enderchest.use.others");
        return allowModify && viewer.hasPermission("crownstudios.invsee.modify");
    }
}
