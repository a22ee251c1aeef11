// Stand-in host: a world with flat terrain from a simple rule, settable blocks and a border.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/**
 * Terrain rules (a block set with {@link Block#setType} overrides them):
 * <ul>
 *   <li>NORMAL: y -64..319; bedrock at -64, stone to 60, dirt 61-63, grass block at 64; biome plains.</li>
 *   <li>NETHER: y 0..255; bedrock at 0, netherrack 1-64; biome nether wastes.</li>
 *   <li>THE_END: y 0..255; end stone 1-64 where |x| and |z| are at most 200, void elsewhere; biome the end.</li>
 * </ul>
 * Spawn is (0.5, 65, 0.5); the border is centred on 0,0 with size 20000. Particles are recorded.
 */
public class StandinWorld implements World {

    private final String name;
    private final Environment environment;
    private final NamespacedKey key;
    private final int minHeight;
    private final int maxHeight;
    private final Map<Long, Material> changed = new ConcurrentHashMap<>();
    private final StandinBorder border = new StandinBorder();
    private volatile Location spawn;
    /** Stacks dropped on the ground; nothing picks them up or despawns them. */
    private final List<Entity> drops = new java.util.concurrent.CopyOnWriteArrayList<>();

    public StandinWorld(String name, World.Environment environment) {
        this.name = Objects.requireNonNull(name, "name");
        this.environment = Objects.requireNonNull(environment, "environment");
        this.key = NamespacedKey.fromString(name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"));
        this.minHeight = environment == Environment.NORMAL ? -64 : 0;
        this.maxHeight = environment == Environment.NORMAL ? 320 : 256;
        this.spawn = new Location(this, 0.5, 65, 0.5);
    }

    // ---- terrain ----

    /** The generated block at a position, before any change. */
    protected Material baseType(int x, int y, int z) {
        if (y < minHeight || y >= maxHeight) {
            return Material.VOID_AIR;
        }
        switch (environment) {
            case NETHER:
                if (y == 0) {
                    return Material.BEDROCK;
                }
                return y <= 64 ? Material.NETHERRACK : Material.AIR;
            case THE_END:
                if (Math.abs(x) <= 200 && Math.abs(z) <= 200 && y >= 1 && y <= 64) {
                    return Material.END_STONE;
                }
                return Material.AIR;
            default:
                if (y == minHeight) {
                    return Material.BEDROCK;
                }
                if (y <= 60) {
                    return Material.STONE;
                }
                if (y <= 63) {
                    return Material.DIRT;
                }
                return y == 64 ? Material.GRASS_BLOCK : Material.AIR;
        }
    }

    protected Biome baseBiome(int x, int y, int z) {
        return switch (environment) {
            case NETHER -> Biome.NETHER_WASTES;
            case THE_END -> Math.abs(x) <= 200 && Math.abs(z) <= 200 ? Biome.THE_END : Biome.SMALL_END_ISLANDS;
            default -> Biome.PLAINS;
        };
    }

    private static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /** The block type at a position, including changes. */
    public Material typeAt(int x, int y, int z) {
        if (y < minHeight || y >= maxHeight) {
            return Material.VOID_AIR;
        }
        Material m = changed.get(pack(x, y, z));
        return m != null ? m : baseType(x, y, z);
    }

    /** Sets a block (the host's setblock); air clears to air. */
    public void setTypeAt(int x, int y, int z, Material type) {
        if (y < minHeight || y >= maxHeight) {
            return;
        }
        Material t = type == null ? Material.AIR : type;
        if (t == baseType(x, y, z)) {
            changed.remove(pack(x, y, z));
        } else {
            changed.put(pack(x, y, z), t);
        }
    }

    // ---- WorldInfo ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public int getMinHeight() {
        return minHeight;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    // ---- blocks ----

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        // Scans down for the first non-air block, so blocks without collision count too, unlike
        // Bukkit, whose default uses the MOTION_BLOCKING heightmap; a column of only air gives
        // minHeight - 1.
        for (int y = maxHeight - 1; y >= minHeight; y--) {
            if (!typeAt(x, y, z).isAir()) {
                return y;
            }
        }
        return minHeight - 1;
    }

    // ---- chunks ----

    @Override
    public Chunk getChunkAt(int x, int z) {
        return new StandinChunk(x, z);
    }

    /** Completes at once: every chunk is generated on demand by the rule. */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen) {
        // The gen flag is ignored, whereas Paper loads asynchronously and, with gen false,
        // completes with null for a chunk not yet generated.
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    // ---- entities ----

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> candidates = new ArrayList<>(getPlayers());
        candidates.addAll(drops);
        List<Entity> found = new ArrayList<>();
        for (Entity entity : candidates) {
            Location at = entity.getLocation();
            if (box.contains(at.getX(), at.getY(), at.getZ()) && (filter == null || filter.test(entity))) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        StandinServer server = (StandinServer) Bukkit.getServer();
        server.checkMain("dropItemNaturally");
        StandinEntity.DroppedItem drop = new StandinEntity.DroppedItem(server, location, item);
        drops.add(drop);
        return drop;
    }

    // ---- spawn, border, time ----

    @Override
    public Location getSpawnLocation() {
        return spawn.clone();
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    // ---- particles: there is no renderer, so they are ignored ----

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
    }

    @Override
    public String toString() {
        return "StandinWorld{name=" + name + "}";
    }

    // ---- parts ----

    private final class StandinBlock implements Block {

        private final int x;
        private final int y;
        private final int z;

        StandinBlock(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public Material getType() {
            return typeAt(x, y, z);
        }

        @Override
        public void setType(Material type) {
            setTypeAt(x, y, z, type);
        }

        @Override
        public World getWorld() {
            return StandinWorld.this;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StandinBlock b && b.getWorld() == getWorld() && b.x == x && b.y == y && b.z == z;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, x, y, z);
        }

        @Override
        public String toString() {
            return "Block{" + name + " " + x + "," + y + "," + z + " " + getType() + "}";
        }
    }

    private final class StandinChunk implements Chunk {

        private final int cx;
        private final int cz;

        StandinChunk(int cx, int cz) {
            this.cx = cx;
            this.cz = cz;
        }

        @Override
        public World getWorld() {
            return StandinWorld.this;
        }

        @Override
        public ChunkSnapshot getChunkSnapshot(boolean includeMaxblocky, boolean includeBiome,
                                              boolean includeBiomeTempRain) {
            // includeMaxblocky and includeBiomeTempRain are ignored, so biome reads need
            // includeBiome; CraftBukkit also keeps biomes when includeBiomeTempRain alone is set.
            return new Snapshot(cx, cz, includeBiome);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StandinChunk c && c.getWorld() == getWorld() && c.cx == cx && c.cz == cz;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, cx, cz);
        }
    }

    /** An immutable copy of one chunk's changed blocks, over the terrain rule. */
    private final class Snapshot implements ChunkSnapshot {

        private final int cx;
        private final int cz;
        private final boolean biomes;
        private final Map<Long, Material> changes = new HashMap<>();

        Snapshot(int cx, int cz, boolean biomes) {
            this.cx = cx;
            this.cz = cz;
            this.biomes = biomes;
            for (Map.Entry<Long, Material> e : changed.entrySet()) {
                long k = e.getKey();
                int x = ((int) (k >>> 38) << 6) >> 6;
                int z = ((int) ((k >>> 12) & 0x3FFFFFF) << 6) >> 6;
                if (x >> 4 == cx && z >> 4 == cz) {
                    changes.put(k, e.getValue());
                }
            }
        }

        private void check(int x, int z) {
            if (x < 0 || x > 15 || z < 0 || z > 15) {
                throw new IllegalArgumentException("Chunk-local coordinates must be 0-15 (got " + x + "," + z + ")");
            }
        }

        @Override
        public Material getBlockType(int x, int y, int z) {
            check(x, z);
            if (y < minHeight || y >= maxHeight) {
                return Material.VOID_AIR;
            }
            int wx = (cx << 4) + x;
            int wz = (cz << 4) + z;
            Material m = changes.get(pack(wx, y, wz));
            return m != null ? m : baseType(wx, y, wz);
        }

        @Override
        public Biome getBiome(int x, int y, int z) {
            check(x, z);
            if (!biomes) {
                throw new IllegalStateException("ChunkSnapshot created without biome. Please call getSnapshot with includeBiome=true");
            }
            return baseBiome((cx << 4) + x, y, (cz << 4) + z);
        }
    }

    private final class StandinBorder implements WorldBorder {

        private double centreX;
        private double centreZ;
        private double size = 20000.0;

        @Override
        public synchronized double getSize() {
            return size;
        }

        @Override
        public synchronized void setSize(double newSize) {
            if (newSize < 1.0 || newSize > getMaxSize()) {
                throw new IllegalArgumentException("newSize must be between 1.0D and " + getMaxSize());
            }
            this.size = newSize;
        }

        @Override
        public synchronized Location getCenter() {
            return new Location(StandinWorld.this, centreX, 0, centreZ);
        }

        @Override
        public double getMaxSize() {
            return 5.9999968E7;
        }
    }
}
