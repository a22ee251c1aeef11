// Stand-in for the Bukkit API (org.bukkit.enchantments.Enchantment); not the real library.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public abstract class Enchantment implements Keyed {

    private static final List<Enchantment> ALL = new ArrayList<>();

    public static final Enchantment PROTECTION = make("protection", 4);
    public static final Enchantment FIRE_PROTECTION = make("fire_protection", 4);
    public static final Enchantment FEATHER_FALLING = make("feather_falling", 4);
    public static final Enchantment BLAST_PROTECTION = make("blast_protection", 4);
    public static final Enchantment PROJECTILE_PROTECTION = make("projectile_protection", 4);
    public static final Enchantment RESPIRATION = make("respiration", 3);
    public static final Enchantment AQUA_AFFINITY = make("aqua_affinity", 1);
    public static final Enchantment THORNS = make("thorns", 3);
    public static final Enchantment DEPTH_STRIDER = make("depth_strider", 3);
    public static final Enchantment FROST_WALKER = make("frost_walker", 2);
    public static final Enchantment BINDING_CURSE = make("binding_curse", 1);
    public static final Enchantment SOUL_SPEED = make("soul_speed", 3);
    public static final Enchantment SWIFT_SNEAK = make("swift_sneak", 3);
    public static final Enchantment SHARPNESS = make("sharpness", 5);
    public static final Enchantment SMITE = make("smite", 5);
    public static final Enchantment BANE_OF_ARTHROPODS = make("bane_of_arthropods", 5);
    public static final Enchantment KNOCKBACK = make("knockback", 2);
    public static final Enchantment FIRE_ASPECT = make("fire_aspect", 2);
    public static final Enchantment LOOTING = make("looting", 3);
    public static final Enchantment SWEEPING_EDGE = make("sweeping_edge", 3);
    public static final Enchantment EFFICIENCY = make("efficiency", 5);
    public static final Enchantment SILK_TOUCH = make("silk_touch", 1);
    public static final Enchantment UNBREAKING = make("unbreaking", 3);
    public static final Enchantment FORTUNE = make("fortune", 3);
    public static final Enchantment POWER = make("power", 5);
    public static final Enchantment PUNCH = make("punch", 2);
    public static final Enchantment FLAME = make("flame", 1);
    public static final Enchantment INFINITY = make("infinity", 1);
    public static final Enchantment LUCK_OF_THE_SEA = make("luck_of_the_sea", 3);
    public static final Enchantment LURE = make("lure", 3);
    public static final Enchantment LOYALTY = make("loyalty", 3);
    public static final Enchantment IMPALING = make("impaling", 5);
    public static final Enchantment RIPTIDE = make("riptide", 3);
    public static final Enchantment CHANNELING = make("channeling", 1);
    public static final Enchantment MULTISHOT = make("multishot", 1);
    public static final Enchantment QUICK_CHARGE = make("quick_charge", 3);
    public static final Enchantment PIERCING = make("piercing", 4);
    public static final Enchantment DENSITY = make("density", 5);
    public static final Enchantment BREACH = make("breach", 4);
    public static final Enchantment WIND_BURST = make("wind_burst", 3);
    public static final Enchantment MENDING = make("mending", 1);
    public static final Enchantment VANISHING_CURSE = make("vanishing_curse", 1);

    /**
     * Each constant is built here and recorded in ALL in declaration order, while Bukkit looks
     * each one up in the server's enchantment registry.
     */
    private static Enchantment make(String path, int maxLevel) {
        Enchantment enchantment = new Simple(NamespacedKey.minecraft(path), maxLevel);
        ALL.add(enchantment);
        return enchantment;
    }

    public abstract int getMaxLevel();

    public abstract int getStartLevel();

    public abstract boolean isCursed();

    /** @deprecated use {@link Registry#ENCHANTMENT}. */
    @Deprecated
    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : Registry.ENCHANTMENT.get(key);
    }

    /** @deprecated use {@link Registry#ENCHANTMENT}. */
    @Deprecated
    public static Enchantment[] values() {
        // Gives only the 42 constants above, in declaration order, rather than the registry's
        // contents as Bukkit does.
        return ALL.toArray(new Enchantment[0]);
    }

    private static final class Simple extends Enchantment {

        private final NamespacedKey key;
        private final int maxLevel;

        Simple(NamespacedKey key, int maxLevel) {
            this.key = key;
            this.maxLevel = maxLevel;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public int getMaxLevel() {
            return maxLevel;
        }

        @Override
        public int getStartLevel() {
            return 1;
        }

        @Override
        public boolean isCursed() {
            return key.getKey().endsWith("_curse");
        }

        @Override
        public String toString() {
            return "Enchantment[" + key + "]";
        }
    }

}
