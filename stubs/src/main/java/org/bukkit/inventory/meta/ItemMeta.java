// Stand-in for the Bukkit API (org.bukkit.inventory.meta.ItemMeta); not the real library.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {

    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... itemFlags);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    void setEnchantmentGlintOverride(Boolean override);

    void setItemModel(NamespacedKey itemModel);

    boolean hasMaxStackSize();

    int getMaxStackSize();

    ItemMeta clone();
}
