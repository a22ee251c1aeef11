// Stand-in for the Bukkit API (org.bukkit.entity.HumanEntity); not the real library.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.Nullable;

public interface HumanEntity extends LivingEntity, InventoryHolder {

    @Override
    String getName();

    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    InventoryView getOpenInventory();

    @Nullable InventoryView openInventory(Inventory inventory);

    void closeInventory();

    void closeInventory(InventoryCloseEvent.Reason reason);

    ItemStack getItemOnCursor();

    void setItemOnCursor(@Nullable ItemStack item);

    GameMode getGameMode();

    void setExhaustion(float value);

    void setSaturation(float value);

    int getFoodLevel();

    void setFoodLevel(int value);
}
