package studios.crown.allinone.api.item;

import java.util.List;
import java.util.Optional;

import org.bukkit.inventory.ItemStack;

/**
 * The registry of custom items, and the way to create them by id.
 */
public interface CustomItemService {

    /** Every item in the registry. */
    List<CustomItem> items();

    /** The item registered under this id, if one is. */
    Optional<CustomItem> item(String id);

    /**
     * Creates a stack of this item.
     *
     * @param id     which item
     * @param amount the stack's amount
     * @return the stack, or empty when the id is unknown
     */
    Optional<ItemStack> create(String id, int amount);

    /** The id a stack is registered under; empty for items that are not custom items. */
    Optional<String> idOf(ItemStack stack);

    /** Registers an item together with its stack. */
    void register(CustomItem item, ItemStack stack);
}
