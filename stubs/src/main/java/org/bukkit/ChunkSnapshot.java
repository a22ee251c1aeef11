// Stand-in for the Bukkit API (org.bukkit.ChunkSnapshot); not the real library.
package org.bukkit;

import org.bukkit.block.Biome;

public interface ChunkSnapshot {

    /** The block type at chunk-local x (0-15), world y, chunk-local z (0-15). */
    Material getBlockType(int x, int y, int z);

    Biome getBiome(int x, int y, int z);
}
