// Stand-in host: a player's inventory (36 storage slots, 4 armour, off-hand, held slot).
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Slots: 0-8 hotbar, 9-35 main storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet,
 * 40 off-hand.
 */
public class StandinPlayerInventory extends AbstractStandinInventory implements PlayerInventory {

    public static final int BOOTS = 36;
    public static final int LEGGINGS = 37;
    public static final int CHESTPLATE = 38;
    public static final int HELMET = 39;
    public static final int OFF_HAND = 40;

    private final HumanEntity owner;
    private int held;

    public StandinPlayerInventory(HumanEntity owner) {
        super(41);
        this.owner = owner;
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public InventoryType getType() {
        return InventoryType.PLAYER;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }

    @Override
    public synchronized ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(BOOTS), getItem(LEGGINGS), getItem(CHESTPLATE), getItem(HELMET)};
    }

    @Override
    public synchronized ItemStack[] getExtraContents() {
        return new ItemStack[] {getItem(OFF_HAND)};
    }

    @Override
    public synchronized void setArmorContents(ItemStack[] items) {
        if (items.length > 4) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected 4 or less");
        }
        for (int i = 0; i < 4; i++) {
            setItem(BOOTS + i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public synchronized void setExtraContents(ItemStack[] items) {
        if (items.length > 1) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected 1 or less");
        }
        setItem(OFF_HAND, items.length == 0 ? null : items[0]);
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(HELMET);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setItem(HELMET, helmet);
    }

    @Override
    public void setChestplate(ItemStack chestplate) {
        setItem(CHESTPLATE, chestplate);
    }

    @Override
    public void setLeggings(ItemStack leggings) {
        setItem(LEGGINGS, leggings);
    }

    @Override
    public void setBoots(ItemStack boots) {
        setItem(BOOTS, boots);
    }

    private int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> getHeldItemSlot();
            case OFF_HAND -> OFF_HAND;
            case FEET -> BOOTS;
            case LEGS -> LEGGINGS;
            case CHEST -> CHESTPLATE;
            case HEAD -> HELMET;
            case BODY -> -1;
        };
    }

    @Override
    public synchronized void setItem(EquipmentSlot slot, ItemStack item) {
        int index = slotOf(slot);
        if (index < 0) {
            throw new IllegalArgumentException("A player has no " + slot + " slot");
        }
        setItem(index, item);
    }

    @Override
    public synchronized ItemStack getItem(EquipmentSlot slot) {
        int index = slotOf(slot);
        ItemStack item = index < 0 ? null : getItem(index);
        return item == null ? ItemStack.empty() : item;
    }

    /** Never null: an empty hand is an air stack. */
    @Override
    public synchronized ItemStack getItemInMainHand() {
        ItemStack item = getItem(getHeldItemSlot());
        return item == null ? ItemStack.empty() : item;
    }

    @Override
    public synchronized void setItemInMainHand(ItemStack item) {
        setItem(getHeldItemSlot(), item);
    }

    /** Never null: an empty hand is an air stack. */
    @Override
    public synchronized ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND);
        return item == null ? ItemStack.empty() : item;
    }

    @Override
    public synchronized void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public synchronized int getHeldItemSlot() {
        return held;
    }

    @Override
    public synchronized void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        this.held = slot;
    }
}
