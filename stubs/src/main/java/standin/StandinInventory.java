// Stand-in host: a chest-like inventory (what Bukkit.createInventory returns).
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;

public class StandinInventory extends AbstractStandinInventory {

    private final InventoryHolder holder;
    private final InventoryType type;
    private final Component title;

    /** A chest inventory; size must be a multiple of 9 from 9 to 54, as for Bukkit.createInventory. */
    public StandinInventory(InventoryHolder holder, int size, Component title) {
        super(checkSize(size));
        this.holder = holder;
        this.type = InventoryType.CHEST;
        this.title = title == null ? InventoryType.CHEST.defaultTitle() : title;
    }

    /** Any other type (e.g. ENDER_CHEST, HOPPER) with the given size. */
    public StandinInventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        super(size);
        this.holder = holder;
        this.type = type;
        this.title = title == null ? type.defaultTitle() : title;
    }

    private static int checkSize(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got "
                    + size + ")");
        }
        return size;
    }

    /** The title a view of this inventory shows. */
    public Component title() {
        return title;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
