// Stand-in for the Bukkit API (org.bukkit.Chunk); not the real library.
package org.bukkit;

import org.bukkit.block.Block;

public interface Chunk {

    int getX();

    int getZ();

    World getWorld();

    Block getBlock(int x, int y, int z);

    ChunkSnapshot getChunkSnapshot();

    ChunkSnapshot getChunkSnapshot(boolean includeMaxblocky, boolean includeBiome, boolean includeBiomeTempRain);

    boolean isLoaded();

    boolean load();

    boolean load(boolean generate);

    boolean isGenerated();
}
