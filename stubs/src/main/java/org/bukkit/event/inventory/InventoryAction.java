// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryAction); not the real library.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_ONE,
    SWAP_WITH_CURSOR, DROP_ALL_SLOT, DROP_ONE_SLOT, MOVE_TO_OTHER_INVENTORY,
    HOTBAR_SWAP, COLLECT_TO_CURSOR, UNKNOWN
}
