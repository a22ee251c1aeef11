package studios.crown.allinone.core.gui;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import studios.crown.allinone.api.gui.MenuHandle;

/**
 * A menu backed by a real inventory rather than drawn items: something a player puts things into and
 * takes things out of.
 *
 * <p>What a caller gets here is an inventory and nothing else; the inventory is created on first
 * access and filled from {@link #initialContents()}.
 */
public abstract class StorageMenu implements MenuHandle {

  private final String id;
  private final Component title;
  private final int size;

  private Inventory inventory;

  protected StorageMenu(String id, Component title, int rows) {
    // Inventories are whole rows of nine, up to six rows (54 slots).
    if (rows < 1 || rows > Menu.MAX_ROWS) {
      throw new IllegalArgumentException("Storage '" + id + "' asked for " + rows + " rows; 1-6 is valid.");
    }
    this.id = id;
    this.title = title;
    this.size = rows * Menu.ROW_WIDTH;
  }

  @Override
  public final String id() {
    return id;
  }

  /** The number of slots: rows times nine. */
  public final int size() {
    return size;
  }

  @Override
  public final Inventory getInventory() {
    // The inventory is created once, on first access, so initialContents runs at most once; this
    // menu is its holder.
    if (inventory == null) {
      inventory = Bukkit.createInventory(this, size, title);
      // The array must not hold more items than size().
      inventory.setContents(initialContents());
    }
    return inventory;
  }

  /** There is never anything here for the menu itself to redraw. The player edits it directly. */
  @Override
  public final void refresh() {}

  /** The items the inventory starts with. */
  protected abstract ItemStack[] initialContents();

  /** Whether an item may be placed in. */
  public abstract boolean accepts(ItemStack item);

  /** A copy of whatever is in the inventory. */
  public final ItemStack[] contents() {
    // Calling this also creates the inventory if it does not exist yet.
    ItemStack[] current = getInventory().getContents();
    ItemStack[] copy = new ItemStack[current.length];
    for (int slot = 0; slot < current.length; slot++) {
      // Items are cloned, so changing the returned stacks does not change the inventory.
      copy[slot] = current[slot] == null ? null : current[slot].clone();
    }
    return copy;
  }

  @Override
  public abstract void closedBy(Player viewer);
}
