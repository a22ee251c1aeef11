// Stand-in host: an open inventory window (top inventory + the player's own inventory below, raw slots top first).
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandinView implements InventoryView {

    private final Inventory top;
    private final HumanEntity player;
    private final Component title;
    private final InventoryType type;

    StandinView(Inventory top, HumanEntity player, Component title, InventoryType type) {
        this.top = top;
        this.player = player;
        this.title = title;
        this.type = type;
    }

    /** The player's own window with nothing else open (the 2x2 crafting grid on top). */
    boolean isDefault() {
        return type == InventoryType.CRAFTING;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        if (inventory != null) {
            inventory.setItem(convertSlot(slot), item);
        }
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    @Override
    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** Top slots keep their index; below, 27 storage rows (inventory slots 9-35) then the hotbar (0-8). */
    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int below = rawSlot - top.getSize();
        return below < 27 ? below + 9 : below - 27;
    }

    /**
     * Only OUTSIDE, CONTAINER, ARMOR and QUICKBAR come back here, whereas Bukkit's InventoryView
     * also gives RESULT, CRAFTING or FUEL for the result, grid and fuel slots of crafting and
     * furnace-type tops.
     */
    @Override
    public InventoryType.SlotType getSlotType(int slot) {
        if (slot < 0 || slot >= countSlots()) {
            return InventoryType.SlotType.OUTSIDE;
        }
        if (slot < top.getSize()) {
            return top instanceof PlayerInventory && slot >= 36 ? InventoryType.SlotType.ARMOR
                    : InventoryType.SlotType.CONTAINER;
        }
        return convertSlot(slot) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    @Override
    public int countSlots() {
        return top.getSize() + 36;
    }

    @Override
    public Component title() {
        return title;
    }
}
