// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryHolder); not the real library.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
