// Stand-in host: the slot logic shared by the stand-in inventories (Bukkit's add/remove rules).
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Slots hold private copies (setItem copies); getItem hands out the stored stack itself, so a
 * change to it shows in the inventory, like the real server's mirrors. An empty slot reads as null.
 */
abstract class AbstractStandinInventory implements Inventory {

    protected final ItemStack[] slots;
    private final List<HumanEntity> viewers = new java.util.concurrent.CopyOnWriteArrayList<>();
    private int maxStackSize = 99;

    AbstractStandinInventory(int size) {
        this.slots = new ItemStack[size];
    }

    /** Number of slots that addItem, removeItem and firstEmpty use (all but armour and off-hand). */
    protected int storageSize() {
        return slots.length;
    }

    /** The mutable viewer list; the host adds and removes on open and close. */
    public List<HumanEntity> viewerList() {
        return viewers;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized int getMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.isEmpty() ? null : item;
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        if (items == null) {
            throw new IllegalArgumentException("items cannot be null");
        }
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("ItemStack cannot be null");
            }
            while (true) {
                int partial = firstPartial(item);
                if (partial == -1) {
                    int free = firstEmpty();
                    if (free == -1) {
                        leftover.put(i, item);
                        break;
                    }
                    int max = Math.min(item.getMaxStackSize(), getMaxStackSize());
                    if (item.getAmount() > max) {
                        ItemStack part = item.clone();
                        part.setAmount(max);
                        setItem(free, part);
                        item.setAmount(item.getAmount() - max);
                    } else {
                        setItem(free, item);
                        break;
                    }
                } else {
                    ItemStack existing = slots[partial];
                    int amount = item.getAmount();
                    int have = existing.getAmount();
                    int max = existing.getMaxStackSize();
                    if (amount + have <= max) {
                        existing.setAmount(amount + have);
                        break;
                    }
                    existing.setAmount(max);
                    item.setAmount(amount + have - max);
                }
            }
        }
        return leftover;
    }

    private int firstPartial(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack slot = slots[i];
            if (slot != null && !slot.isEmpty() && slot.getAmount() < slot.getMaxStackSize() && slot.isSimilar(item)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            out[i] = getItem(i);
        }
        return out;
    }

    @Override
    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public synchronized ItemStack[] getStorageContents() {
        ItemStack[] out = new ItemStack[storageSize()];
        for (int i = 0; i < out.length; i++) {
            out[i] = getItem(i);
        }
        return out;
    }

    @Override
    public synchronized boolean contains(Material material) {
        return first(material) != -1;
    }

    @Override
    public synchronized boolean contains(Material material, int amount) {
        if (amount <= 0) {
            return true;
        }
        int total = 0;
        // CraftBukkit counts only storage contents here; this loop also counts slots past
        // storageSize.
        for (int i = 0; i < slots.length; i++) {
            ItemStack slot = getItem(i);
            if (slot != null && slot.getType() == material) {
                total += slot.getAmount();
            }
        }
        return total >= amount;
    }

    @Override
    public synchronized boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) {
            return false;
        }
        if (amount <= 0) {
            return true;
        }
        int total = 0;
        // This also sums every slot, where CraftBukkit sums only storage contents.
        for (int i = 0; i < slots.length; i++) {
            ItemStack slot = getItem(i);
            if (slot != null && item.isSimilar(slot)) {
                total += slot.getAmount();
            }
        }
        return total >= amount;
    }

    @Override
    public synchronized int first(Material material) {
        if (material == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        // This searches every slot, while CraftBukkit's first searches only storage contents.
        for (int i = 0; i < slots.length; i++) {
            ItemStack slot = getItem(i);
            if (slot != null && slot.getType() == material) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (getItem(i) == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized boolean isEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (getItem(i) != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(slots, null);
    }

    @Override
    public ListIterator<ItemStack> iterator() {
        return iterator(0);
    }

    @Override
    public ListIterator<ItemStack> iterator(int index) {
        if (index < 0) {
            index += getSize() + 1;
        }
        return new SlotIterator(index);
    }

    private final class SlotIterator implements ListIterator<ItemStack> {

        private int next;
        private int last = -1;

        SlotIterator(int start) {
            this.next = start;
        }

        @Override
        public boolean hasNext() {
            return next < getSize();
        }

        @Override
        public ItemStack next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            last = next++;
            return getItem(last);
        }

        @Override
        public boolean hasPrevious() {
            return next > 0;
        }

        @Override
        public ItemStack previous() {
            if (!hasPrevious()) {
                throw new NoSuchElementException();
            }
            last = --next;
            return getItem(last);
        }

        @Override
        public int nextIndex() {
            return next;
        }

        @Override
        public int previousIndex() {
            return next - 1;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Can't change the size of an inventory!");
        }

        @Override
        public void set(ItemStack item) {
            if (last == -1) {
                throw new IllegalStateException("No current item!");
            }
            setItem(last, item);
        }

        @Override
        public void add(ItemStack item) {
            throw new UnsupportedOperationException("Can't change the size of an inventory!");
        }
    }
}
