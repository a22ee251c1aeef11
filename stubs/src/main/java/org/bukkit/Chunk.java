// Stand-in for the Bukkit API (org.bukkit.Chunk); not the real library.
package org.bukkit;

public interface Chunk {

    World getWorld();

    ChunkSnapshot getChunkSnapshot(boolean includeMaxblocky, boolean includeBiome, boolean includeBiomeTempRain);
}
