// Stand-in for the Bukkit API (org.bukkit.Registry); not the real library.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Supplier;
import java.util.stream.Stream;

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

    T get(NamespacedKey key);

    default T getOrThrow(NamespacedKey key) {
        T value = get(key);
        if (value == null) {
            throw new NoSuchElementException("No value for " + key + " in this registry");
        }
        return value;
    }

    Stream<T> stream();

    /** Looks up a key like {@code minecraft:name}, {@code name} or {@code NAME}; null when unknown. */
    default T match(String input) {
        if (input == null) {
            return null;
        }
        NamespacedKey key = NamespacedKey.fromString(input.trim().toLowerCase(Locale.ROOT).replace(' ', '_'));
        return key == null ? null : get(key);
    }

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
        public Stream<T> stream() {
            return map().values().stream();
        }

        @Override
        public Iterator<T> iterator() {
            return map().values().iterator();
        }
    }
}
