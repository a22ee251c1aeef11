// Stand-in for the Paper API (io.papermc.paper.registry.RegistryKey); not the real library.
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.bukkit.Particle;
import org.bukkit.block.Biome;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

public sealed interface RegistryKey<T> extends Keyed permits RegistryKeyImpl {

    /**
     * Paper defines many more keys; this stub has only these four.
     */
    RegistryKey<Enchantment> ENCHANTMENT = RegistryKeyImpl.create("enchantment");
    RegistryKey<Biome> BIOME = RegistryKeyImpl.create("worldgen/biome");
    RegistryKey<PotionEffectType> MOB_EFFECT = RegistryKeyImpl.create("mob_effect");
    RegistryKey<Particle> PARTICLE_TYPE = RegistryKeyImpl.create("particle_type");

    @Override
    Key key();
}
