package studios.crown.allinone.api.gui;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * A menu that can be addressed by id and rebuilt on request.
 */
public interface MenuHandle extends InventoryHolder {

    /** Names the menu, e.g. "kits" or "help/moderation". */
    String id();

    /** The inventory actually shown; the handle is its holder. */
    Inventory getInventory();

    /** Rebuilds the menu in place. */
    void refresh();

    /** Tears down whatever the menu started, once its viewer has closed it. */
    void closedBy(Player viewer);
}
