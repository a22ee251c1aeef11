// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffectType); not the real library.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public abstract class PotionEffectType implements Keyed {

    private static final List<PotionEffectType> ALL = new ArrayList<>();
    private static final PotionEffectTypeCategory B = PotionEffectTypeCategory.BENEFICIAL;
    private static final PotionEffectTypeCategory H = PotionEffectTypeCategory.HARMFUL;
    private static final PotionEffectTypeCategory N = PotionEffectTypeCategory.NEUTRAL;

    public static final PotionEffectType SPEED = make("speed", B, false);
    public static final PotionEffectType SLOWNESS = make("slowness", H, false);
    public static final PotionEffectType HASTE = make("haste", B, false);
    public static final PotionEffectType MINING_FATIGUE = make("mining_fatigue", H, false);
    public static final PotionEffectType STRENGTH = make("strength", B, false);
    public static final PotionEffectType INSTANT_HEALTH = make("instant_health", B, true);
    public static final PotionEffectType INSTANT_DAMAGE = make("instant_damage", H, true);
    public static final PotionEffectType JUMP_BOOST = make("jump_boost", B, false);
    public static final PotionEffectType NAUSEA = make("nausea", H, false);
    public static final PotionEffectType REGENERATION = make("regeneration", B, false);
    public static final PotionEffectType RESISTANCE = make("resistance", B, false);
    public static final PotionEffectType FIRE_RESISTANCE = make("fire_resistance", B, false);
    public static final PotionEffectType WATER_BREATHING = make("water_breathing", B, false);
    public static final PotionEffectType INVISIBILITY = make("invisibility", B, false);
    public static final PotionEffectType BLINDNESS = make("blindness", H, false);
    public static final PotionEffectType NIGHT_VISION = make("night_vision", B, false);
    public static final PotionEffectType HUNGER = make("hunger", H, false);
    public static final PotionEffectType WEAKNESS = make("weakness", H, false);
    public static final PotionEffectType POISON = make("poison", H, false);
    public static final PotionEffectType WITHER = make("wither", H, false);
    public static final PotionEffectType HEALTH_BOOST = make("health_boost", B, false);
    public static final PotionEffectType ABSORPTION = make("absorption", B, false);
    public static final PotionEffectType SATURATION = make("saturation", B, true);
    public static final PotionEffectType GLOWING = make("glowing", N, false);
    public static final PotionEffectType LEVITATION = make("levitation", H, false);
    public static final PotionEffectType LUCK = make("luck", B, false);
    public static final PotionEffectType UNLUCK = make("unluck", H, false);
    public static final PotionEffectType SLOW_FALLING = make("slow_falling", B, false);
    public static final PotionEffectType CONDUIT_POWER = make("conduit_power", B, false);
    public static final PotionEffectType DOLPHINS_GRACE = make("dolphins_grace", B, false);
    public static final PotionEffectType BAD_OMEN = make("bad_omen", N, false);
    public static final PotionEffectType HERO_OF_THE_VILLAGE = make("hero_of_the_village", B, false);
    public static final PotionEffectType DARKNESS = make("darkness", H, false);
    public static final PotionEffectType TRIAL_OMEN = make("trial_omen", N, false);
    public static final PotionEffectType RAID_OMEN = make("raid_omen", N, false);
    public static final PotionEffectType WIND_CHARGED = make("wind_charged", H, false);
    public static final PotionEffectType WEAVING = make("weaving", H, false);
    public static final PotionEffectType OOZING = make("oozing", H, false);
    public static final PotionEffectType INFESTED = make("infested", H, false);

    private static PotionEffectType make(String path, PotionEffectTypeCategory category, boolean instant) {
        PotionEffectType type = new Simple(NamespacedKey.minecraft(path), category, instant, ALL.size() + 1);
        ALL.add(type);
        return type;
    }

    public abstract PotionEffectTypeCategory getCategory();

    public abstract boolean isInstant();

    /** @deprecated the key is the identifier. */
    @Deprecated
    public abstract int getId();

    /** @deprecated the key is the identifier. */
    @Deprecated
    public abstract String getName();

    public PotionEffect createEffect(int duration, int amplifier) {
        return new PotionEffect(this, isInstant() ? 1 : duration, amplifier);
    }

    /** @deprecated use {@link Registry#EFFECT}. */
    @Deprecated
    public static PotionEffectType getByKey(NamespacedKey key) {
        return key == null ? null : Registry.EFFECT.get(key);
    }

    /** @deprecated use {@link Registry#EFFECT}. */
    @Deprecated
    public static PotionEffectType getByName(String name) {
        if (name == null) {
            return null;
        }
        for (PotionEffectType type : ALL) {
            if (type.getName().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    /** @deprecated use {@link Registry#EFFECT}. */
    @Deprecated
    public static PotionEffectType[] values() {
        // Bukkit builds this array from Registry.EFFECT; this stub returns its own list of the
        // constants above in declaration order, whatever the registry holds.
        return ALL.toArray(new PotionEffectType[0]);
    }

    private static final class Simple extends PotionEffectType {

        private final NamespacedKey key;
        private final PotionEffectTypeCategory category;
        private final boolean instant;
        private final int id;

        Simple(NamespacedKey key, PotionEffectTypeCategory category, boolean instant, int id) {
            this.key = key;
            this.category = category;
            this.instant = instant;
            this.id = id;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public PotionEffectTypeCategory getCategory() {
            return category;
        }

        @Override
        public boolean isInstant() {
            return instant;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return key.getKey().toUpperCase(Locale.ROOT);
        }

        @Override
        public String toString() {
            return "PotionEffectType[" + key + "]";
        }
    }
}
