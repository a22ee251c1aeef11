// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView); not the real library.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.jetbrains.annotations.Nullable;

public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    void setItem(int slot, @Nullable ItemStack item);

    @Nullable ItemStack getItem(int slot);

    @Nullable ItemStack getCursor();

    @Nullable Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);

    InventoryType.SlotType getSlotType(int slot);

    int countSlots();

    Component title();
}
