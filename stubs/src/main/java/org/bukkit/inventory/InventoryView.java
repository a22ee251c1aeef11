// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView); not the real library.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.jetbrains.annotations.Nullable;

public interface InventoryView {

    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    void setItem(int slot, @Nullable ItemStack item);

    @Nullable ItemStack getItem(int slot);

    void setCursor(@Nullable ItemStack item);

    @Nullable ItemStack getCursor();

    @Nullable Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);

    InventoryType.SlotType getSlotType(int slot);

    void close();

    int countSlots();

    Component title();
}
