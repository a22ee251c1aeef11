// Stand-in for the Bukkit API (org.bukkit.inventory.PlayerInventory); not the real library.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * Unlike Bukkit, only setHelmet among armour setters exists.
 */
public interface PlayerInventory extends Inventory {

    ItemStack getHelmet();

    ItemStack getChestplate();

    ItemStack getLeggings();

    ItemStack getBoots();

    void setHelmet(ItemStack helmet);

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    int getHeldItemSlot();

    @Override
    HumanEntity getHolder();
}
