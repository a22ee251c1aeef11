// Stand-in for the Bukkit API (org.bukkit.block.Biome); not the real library.
package org.bukkit.block;

import org.bukkit.Keyed;
import org.bukkit.Registry;

import standin.StandinBiome;

/** A biome, looked up in {@link Registry#BIOME}. */
public interface Biome extends Keyed, Comparable<Biome> {

    /**
     * Each constant comes from StandinBiome.of rather than from a lookup in Registry.BIOME, as in
     * Bukkit's interface. Many of Bukkit's biomes are absent here.
     */
    Biome PLAINS = StandinBiome.of("plains");
    Biome SUNFLOWER_PLAINS = StandinBiome.of("sunflower_plains");
    Biome FOREST = StandinBiome.of("forest");
    Biome BIRCH_FOREST = StandinBiome.of("birch_forest");
    Biome DARK_FOREST = StandinBiome.of("dark_forest");
    Biome TAIGA = StandinBiome.of("taiga");
    Biome SNOWY_PLAINS = StandinBiome.of("snowy_plains");
    Biome DESERT = StandinBiome.of("desert");
    Biome SAVANNA = StandinBiome.of("savanna");
    Biome JUNGLE = StandinBiome.of("jungle");
    Biome BADLANDS = StandinBiome.of("badlands");
    Biome SWAMP = StandinBiome.of("swamp");
    Biome MANGROVE_SWAMP = StandinBiome.of("mangrove_swamp");
    Biome MEADOW = StandinBiome.of("meadow");
    Biome CHERRY_GROVE = StandinBiome.of("cherry_grove");
    Biome RIVER = StandinBiome.of("river");
    Biome FROZEN_RIVER = StandinBiome.of("frozen_river");
    Biome BEACH = StandinBiome.of("beach");
    Biome OCEAN = StandinBiome.of("ocean");
    Biome DEEP_OCEAN = StandinBiome.of("deep_ocean");
    Biome WARM_OCEAN = StandinBiome.of("warm_ocean");
    Biome COLD_OCEAN = StandinBiome.of("cold_ocean");
    Biome FROZEN_OCEAN = StandinBiome.of("frozen_ocean");
    Biome MUSHROOM_FIELDS = StandinBiome.of("mushroom_fields");
    Biome DEEP_DARK = StandinBiome.of("deep_dark");
    Biome NETHER_WASTES = StandinBiome.of("nether_wastes");
    Biome SOUL_SAND_VALLEY = StandinBiome.of("soul_sand_valley");
    Biome CRIMSON_FOREST = StandinBiome.of("crimson_forest");
    Biome WARPED_FOREST = StandinBiome.of("warped_forest");
    Biome BASALT_DELTAS = StandinBiome.of("basalt_deltas");
    Biome THE_END = StandinBiome.of("the_end");
    Biome END_HIGHLANDS = StandinBiome.of("end_highlands");
    Biome END_BARRENS = StandinBiome.of("end_barrens");
    Biome SMALL_END_ISLANDS = StandinBiome.of("small_end_islands");
    Biome THE_VOID = StandinBiome.of("the_void");

    /** The upper-case name, like the old enum constant's. */
    String name();

    int ordinal();
}
