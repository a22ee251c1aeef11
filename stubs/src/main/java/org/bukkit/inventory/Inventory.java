// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory); not the real library.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.ListIterator;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/**
 * Declares only part of Bukkit's Inventory methods, so others such as remove and removeItem are
 * absent.
 */
public interface Inventory extends Iterable<ItemStack> {

    int getSize();

    int getMaxStackSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    ItemStack[] getContents();

    void setContents(ItemStack[] items) throws IllegalArgumentException;

    ItemStack[] getStorageContents();

    boolean contains(Material material) throws IllegalArgumentException;

    boolean contains(Material material, int amount) throws IllegalArgumentException;

    boolean containsAtLeast(ItemStack item, int amount);

    int first(Material material) throws IllegalArgumentException;

    int firstEmpty();

    boolean isEmpty();

    void clear();

    InventoryType getType();

    InventoryHolder getHolder();

    @Override
    ListIterator<ItemStack> iterator();

    ListIterator<ItemStack> iterator(int index);
}
