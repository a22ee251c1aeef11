package studios.crown.allinone.core.gui;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.slf4j.Logger;

import studios.crown.allinone.api.gui.MenuHandle;

/**
 * Routes clicks, drags and closes for our menus. It depends only on {@link MenuRegistry} and a
 * {@link Logger}.
 */
public final class MenuListener implements Listener {

    private final MenuRegistry registry;
    private final Logger logger;

    public MenuListener(final MenuRegistry registry, final Logger logger) {
        this.registry = registry;
        this.logger = logger;
    }

    /**
     * ignoreCancelled = false, so these handlers run even when an earlier listener already
     * cancelled the event.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onClick(final InventoryClickEvent event) {
        // Stored items: the storage's accept predicate decides what may enter the top inventory.
        // The viewer's own bottom inventory stays freely usable.
        if (event.getView().getTopInventory().getHolder() instanceof final StorageMenu storage) {
            final ItemStack entering = enteringStorage(event, storage);
            // A null stack means nothing moves inward, so the click is left alone.
            if (entering != null && !storage.accepts(entering)) {
                event.setCancelled(true);
            }
            return;
        }

        if (!(event.getView().getTopInventory().getHolder() instanceof final Menu menu)) {
            return;   // someone else's window - not ours to touch
        }
        if (!(event.getWhoClicked() instanceof final Player viewer)) {
            return;
        }

        final Inventory clicked = event.getClickedInventory();
        // Identity check against the holder. A null clicked inventory, outside the window, is not
        // inside the menu.
        final boolean insideMenu = clicked != null && clicked.getHolder() == menu;
        // By default every click is cancelled. Menus that opt in let clicks in the viewer's own
        // inventory through, unless they could move items into the menu. Menu-side clicks always cancel.
        if (!insideMenu && menu.allowsPlayerInventoryUse() && !movesItemsIntoMenu(event)) {
            return;
        }
        // Cancelled before dispatch, so a menu item is never picked up whether or not a button
        // handles the click.
        event.setCancelled(true);
        if (!insideMenu) {
            return;   // only menu-side clicks reach the button dispatcher
        }

        // Inside the menu, getSlot is the menu's own slot index, which matches the button map.
        dispatch(menu, viewer, event.getSlot(), event.getClick());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
    public void onDrag(final InventoryDragEvent event) {
        // Raw slots number the top inventory first, so any raw slot below its size is in the top.
        final int topSize = event.getView().getTopInventory().getSize();

        if (event.getView().getTopInventory().getHolder() instanceof final StorageMenu storage) {
            // Any raw slot below the top size lies in the storage - gate it. A drag that stays
            // entirely inside the viewer's bottom inventory is the viewer's own business.
            final boolean intoStorage = event.getRawSlots().stream().anyMatch(slot -> slot < topSize);
            // The stack being dragged. An air cursor carries nothing and is never blocked.
            final ItemStack dragged = event.getOldCursor();
            if (intoStorage && !dragged.getType().isAir() && !storage.accepts(dragged)) {
                event.setCancelled(true);
            }
            return;
        }

        if (!(event.getView().getTopInventory().getHolder() instanceof final Menu menu)) {
            return;
        }
        // A drag that touches the menu's top inventory is always cancelled. A drag fully inside
        // the viewer's own inventory is allowed only when the menu opts in.
        final boolean touchesMenu = event.getRawSlots().stream().anyMatch(slot -> slot < topSize);
        // Cancels when the drag reaches the menu, or when the menu has not opted in, even for
        // bottom-only drags.
        if (touchesMenu || !menu.allowsPlayerInventoryUse()) {
            event.setCancelled(true);
        }
    }

    /**
     * MONITOR runs after all other priorities, once the close is final.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onClose(final InventoryCloseEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof final MenuHandle menu)) {
            return;
        }
        final HumanEntity closer = event.getPlayer();
        // Forgotten before closedBy runs, so a failing closedBy still leaves the registry clean.
        // This also applies to non-player closers.
        this.registry.forget(closer.getUniqueId());
        if (closer instanceof final Player viewer) {
            // A throwing menu is logged, so it cannot break other close handling.
            try {
                menu.closedBy(viewer);
            } catch (final RuntimeException failure) {
                this.logger.error("Menu '{}' threw while closing for {}", menu.id(), viewer.getName(), failure);
            }
        }
    }

    /**
     * The stack that would land in a {@link StorageMenu}'s top inventory for this click, or
     * {@code null} when the click moves nothing inward.
     */
    private static ItemStack enteringStorage(final InventoryClickEvent event, final StorageMenu storage) {
        final Inventory clicked = event.getClickedInventory();
        final boolean insideStorage = clicked != null && clicked.getHolder() == storage;
        final ClickType click = event.getClick();

        // Clicks in the storage bring in the cursor, the hotbar item under the number key, or the
        // offhand item.
        if (insideStorage) {
            return switch (click) {
                case LEFT, RIGHT, MIDDLE -> nonEmpty(event.getCursor());
                case NUMBER_KEY -> nonEmpty(event.getWhoClicked().getInventory().getItem(event.getHotbarButton()));
                case SWAP_OFFHAND -> nonEmpty(event.getWhoClicked().getInventory().getItemInOffHand());
                default -> null;
            };
        }

        // From the bottom inventory, only a shift-click sends the clicked stack into the storage.
        return switch (click) {
            case SHIFT_LEFT, SHIFT_RIGHT -> nonEmpty(event.getCurrentItem());
            default -> null;
        };
    }

    private static ItemStack nonEmpty(final ItemStack item) {
        // Null, air or a non-positive amount all count as moving nothing.
        return (item == null || item.getType().isAir() || item.getAmount() <= 0) ? null : item;
    }

    /** Whether {@code event} could push items into the menu's top inventory. */
    private static boolean movesItemsIntoMenu(final InventoryClickEvent event) {
        final ClickType click = event.getClick();
        // These click types can move items from the bottom inventory into the top one.
        return click == ClickType.SHIFT_LEFT
            || click == ClickType.SHIFT_RIGHT
            || click == ClickType.DOUBLE_CLICK
            || click == ClickType.SWAP_OFFHAND
            || click == ClickType.NUMBER_KEY;
    }

    private void dispatch(
        final Menu menu,
        final Player viewer,
        final int slot,
        final ClickType clickType
    ) {
        menu.buttonAt(slot).ifPresent(button -> {
            final MenuClick click = new MenuClick(viewer, menu, slot, clickType);
            // An unpermitted click does nothing. The event is already cancelled.
            if (!button.isPermitted(click)) {
                return;
            }
            try {
                button.action().accept(click);
            } catch (final RuntimeException failure) {
                // A button's bug must not take down the listener.
                this.logger.error(
                    "Button in slot {} of menu '{}' failed for {}",
                    slot,
                    menu.id(),
                    viewer.getName(),
                    failure
                );
            }
        });
    }
}
