// Stand-in host: the one item meta implementation (name, lore, enchantments, flags, damage, data).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;

/** Every meta is also {@link Damageable}, as on the real server. getItemMeta hands out copies. */
public final class StandinItemMeta implements Damageable {

    Component displayName;
    Component itemName;
    List<Component> lore;
    Integer customModelData;
    Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    boolean unbreakable;
    Boolean glintOverride;
    NamespacedKey itemModel;
    Integer maxStackSize;
    int damage;
    Integer maxDamage;
    StandinDataContainer data = new StandinDataContainer();

    public StandinItemMeta() {
    }

    /** True when nothing is set, so an item with this meta counts as having none. */
    public boolean isBlank() {
        return displayName == null && itemName == null && lore == null && customModelData == null
                && enchants.isEmpty() && flags.isEmpty() && !unbreakable && glintOverride == null
                && itemModel == null && maxStackSize == null && damage == 0 && maxDamage == null && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore);
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        Objects.requireNonNull(ench, "enchantment");
        if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        this.glintOverride = override;
    }

    @Override
    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    @Override
    public boolean hasMaxStackSize() {
        return maxStackSize != null;
    }

    @Override
    public int getMaxStackSize() {
        if (maxStackSize == null) {
            throw new IllegalStateException("We don't have max_stack_size! Check hasMaxStackSize first!");
        }
        return maxStackSize;
    }

    @Override
    public boolean hasDamage() {
        return damage > 0;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = Math.max(0, damage);
    }

    @Override
    public StandinItemMeta clone() {
        StandinItemMeta copy = new StandinItemMeta();
        copy.displayName = displayName;
        copy.itemName = itemName;
        copy.lore = lore;
        copy.customModelData = customModelData;
        copy.enchants = new LinkedHashMap<>(enchants);
        copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
        copy.unbreakable = unbreakable;
        copy.glintOverride = glintOverride;
        copy.itemModel = itemModel;
        copy.maxStackSize = maxStackSize;
        copy.damage = damage;
        copy.maxDamage = maxDamage;
        copy.data = data.copy();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StandinItemMeta m)) {
            return false;
        }
        return Objects.equals(displayName, m.displayName) && Objects.equals(itemName, m.itemName)
                && Objects.equals(lore, m.lore) && Objects.equals(customModelData, m.customModelData)
                && enchants.equals(m.enchants) && flags.equals(m.flags) && unbreakable == m.unbreakable
                && Objects.equals(glintOverride, m.glintOverride) && Objects.equals(itemModel, m.itemModel)
                && Objects.equals(maxStackSize, m.maxStackSize) && damage == m.damage
                && Objects.equals(maxDamage, m.maxDamage) && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, unbreakable, glintOverride, itemModel, damage);
    }

    @Override
    public String toString() {
        return "ItemMeta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + ", flags=" + flags
                + ", unbreakable=" + unbreakable + ", damage=" + damage + ", data=" + data.getKeys() + "}";
    }
}
