// Stand-in host: a player's inventory (36 storage slots, 4 armour, off-hand, held slot).
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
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
    public synchronized int getHeldItemSlot() {
        return held;
    }
}
