// Stand-in for the Bukkit API (org.bukkit.Registry); not the real library.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.block.Biome;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

import standin.StandinBiome;

public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Enchantment> ENCHANTMENT = new SimpleRegistry<>(() -> java.util.Arrays.asList(Enchantment.values()));
    Registry<Biome> BIOME = new SimpleRegistry<>(StandinBiome::all);
    Registry<PotionEffectType> EFFECT = new SimpleRegistry<>(() -> java.util.Arrays.asList(PotionEffectType.values()));
    Registry<Material> MATERIAL = new SimpleRegistry<>(() -> java.util.Arrays.asList(Material.values()));
    Registry<Particle> PARTICLE_TYPE = new SimpleRegistry<>(() -> java.util.Arrays.asList(Particle.values()));

    /**
     * This stub offers only get and iteration, while Bukkit's Registry also has lookups such as
     * match and stream.
     */
    T get(NamespacedKey key);

    /** A registry over a fixed list of values, built on first use. */
    final class SimpleRegistry<T extends Keyed> implements Registry<T> {

        private final Supplier<? extends Iterable<? extends T>> source;
        private volatile Map<NamespacedKey, T> map;

        public SimpleRegistry(Supplier<? extends Iterable<? extends T>> source) {
            this.source = source;
        }

        private Map<NamespacedKey, T> map() {
            Map<NamespacedKey, T> m = map;
            if (m == null) {
                Map<NamespacedKey, T> built = new LinkedHashMap<>();
                for (T value : source.get()) {
                    built.put(value.getKey(), value);
                }
                m = java.util.Collections.unmodifiableMap(built);
                map = m;
            }
            return m;
        }

        @Override
        public T get(NamespacedKey key) {
            return key == null ? null : map().get(key);
        }

        @Override
        public Iterator<T> iterator() {
            return map().values().iterator();
        }
    }
}
