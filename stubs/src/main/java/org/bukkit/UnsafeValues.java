// Stand-in for the Bukkit API (org.bukkit.UnsafeValues); not the real library.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface UnsafeValues {

    int getDataVersion();

    byte[] serializeItem(ItemStack item);

    ItemStack deserializeItem(byte[] data);
}
