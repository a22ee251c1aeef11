// Stand-in for the Bukkit API (org.bukkit.ChunkSnapshot); not the real library.
package org.bukkit;

import org.bukkit.block.Biome;

public interface ChunkSnapshot {

    int getX();

    int getZ();

    String getWorldName();

    /** The block type at chunk-local x (0-15), world y, chunk-local z (0-15). */
    Material getBlockType(int x, int y, int z);

    /** The y of the highest non-air block at chunk-local x, z. */
    int getHighestBlockYAt(int x, int z);

    Biome getBiome(int x, int y, int z);

    long getCaptureFullTime();

    boolean isSectionEmpty(int sy);
}
