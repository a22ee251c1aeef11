// Stand-in for the Bukkit API (org.bukkit.World); not the real library.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public interface World extends WorldInfo, Keyed {

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    int getHighestBlockYAt(int x, int z);

    Chunk getChunkAt(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(BoundingBox boundingBox, Predicate<? super Entity> filter);

    Location getSpawnLocation();

    Item dropItemNaturally(Location location, ItemStack item);

    WorldBorder getWorldBorder();

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                       double offsetZ, double extra);

    /**
     * This enum lacks the CUSTOM constant that Bukkit's Environment has, and it has no getter for
     * id, so the stored id cannot be read outside the enum.
     */
    enum Environment {
        NORMAL(0),
        NETHER(-1),
        THE_END(1);

        private final int id;

        Environment(int id) {
            this.id = id;
        }
    }
}
