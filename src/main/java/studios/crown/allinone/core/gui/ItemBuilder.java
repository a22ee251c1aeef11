package studios.crown.allinone.core.gui;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Fluent builder for menu icons.
 *
 * <p>Names and lore lines are not italic unless the component itself asks for it (Minecraft shows
 * custom item text in italics by default).
 */
public final class ItemBuilder {

    private final ItemStack item;
    /** Null for items that carry no meta, such as air; the setters then change nothing. */
    private final ItemMeta meta;

    private ItemBuilder(ItemStack item) {
        this.item = item;
        this.meta = item.getItemMeta();
    }

    /** A builder for one item of {@code material}. */
    public static ItemBuilder of(Material material) {
        return new ItemBuilder(new ItemStack(material));
    }

    /** A builder over a copy of {@code item}; the original is never changed. */
    public static ItemBuilder copyOf(ItemStack item) {
        return new ItemBuilder(item.clone());
    }

    /** Sets the display name. */
    public ItemBuilder name(Component name) {
        if (meta != null) {
            meta.displayName(upright(name));
        }
        return this;
    }

    /** Replaces the lore with {@code lines}. */
    public ItemBuilder lore(List<Component> lines) {
        if (meta != null) {
            meta.lore(lines.stream().map(ItemBuilder::upright).toList());
        }
        return this;
    }

    /** Hides attributes, enchantments and the other tooltip details, leaving name and lore. */
    public ItemBuilder hideDetails() {
        if (meta != null) {
            meta.addItemFlags(ItemFlag.values());
        }
        return this;
    }

    /**
     * Forces the enchantment glint on; {@code false} leaves the item's own glint (none for an
     * unenchanted item).
     */
    public ItemBuilder glowing(boolean glowing) {
        if (meta != null) {
            meta.setEnchantmentGlintOverride(glowing ? Boolean.TRUE : null);
        }
        return this;
    }

    /** The finished item. */
    public ItemStack build() {
        if (meta != null) {
            item.setItemMeta(meta);
        }
        return item;
    }

    private static Component upright(Component text) {
        return text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
