// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack); not the real library.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandinItemCodec;
import standin.StandinItemMeta;

public class ItemStack implements Cloneable {

    private Material type = Material.AIR;
    private int amount = 0;
    private StandinItemMeta meta;

    protected ItemStack() {
    }

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        // A null type becomes air in this stub, whereas Bukkit's constructor rejects null with
        // IllegalArgumentException.
        this.type = type == null ? Material.AIR : type;
        this.amount = amount;
    }

    /** An empty stack: air, amount 0. */
    public static ItemStack empty() {
        return new ItemStack();
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public int getMaxStackSize() {
        if (meta != null && meta.hasMaxStackSize()) {
            return meta.getMaxStackSize();
        }
        return type.getMaxStackSize();
    }

    /** A copy of this stack's meta, or null for air. Changes apply only through {@link #setItemMeta}. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        // A plain StandinItemMeta is given whatever the material, whereas Bukkit's item factory
        // picks a meta type suited to it, such as SkullMeta for heads.
        return meta == null ? new StandinItemMeta() : meta.clone();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isBlank();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!(itemMeta instanceof StandinItemMeta m)) {
            throw new IllegalArgumentException("Unknown meta implementation " + itemMeta.getClass());
        }
        if (type.isAir()) {
            return false;
        }
        meta = m.isBlank() ? null : m.clone();
        return true;
    }

    public void addUnsafeEnchantment(Enchantment ench, int level) {
        ItemMeta m = getItemMeta();
        if (m == null) {
            return;
        }
        m.addEnchant(ench, level, true);
        setItemMeta(m);
    }

    /** Same type and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (stack == this) {
            return true;
        }
        return type == stack.type && Objects.equals(normalMeta(), stack.normalMeta());
    }

    private StandinItemMeta normalMeta() {
        return meta == null || meta.isBlank() ? null : meta;
    }

    /** Stand-in byte form (see {@link StandinItemCodec}); not the real server's. */
    public byte[] serializeAsBytes() {
        return StandinItemCodec.serialize(this);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return StandinItemCodec.deserialize(bytes);
    }

    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        return StandinItemCodec.serializeAll(items);
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        return StandinItemCodec.deserializeAll(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + type.hashCode();
        hash = hash * 31 + amount;
        hash = hash * 31 + (hasItemMeta() ? meta.hashCode() : 0);
        return hash;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
