package studios.crown.allinone.util;

import java.util.EnumSet;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * Location helpers: display, distance, and finding a spot a player can safely stand on.
 *
 * <p>A spot is safe when the block below the feet is {@linkplain #isStandable standable} and the
 * feet and head blocks are open (not solid, not a liquid, not something that hurts or traps).
 */
public final class Locations {

    /** Blocks that are solid enough to stand on but hurt whoever does. */
    private static final Set<Material> HARMFUL_GROUND = EnumSet.of(
            Material.MAGMA_BLOCK, Material.CACTUS, Material.CAMPFIRE, Material.SOUL_CAMPFIRE);

    /** Non-solid blocks a player must not be placed inside. */
    private static final Set<Material> HARMFUL_OPEN = EnumSet.of(
            Material.LAVA, Material.WATER, Material.FIRE, Material.SOUL_FIRE, Material.COBWEB,
            Material.SWEET_BERRY_BUSH, Material.POWDER_SNOW, Material.NETHER_PORTAL,
            Material.END_PORTAL);

    private Locations() {
        throw new AssertionError("Utility class");
    }

    /** The block coordinates as {@code x, y, z}, e.g. {@code 12, 64, -3}; the world is not included. */
    public static String formatBlock(Location location) {
        return location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
    }

    /**
     * The squared distance between two locations; {@link Double#MAX_VALUE} when they are in
     * different worlds, so "too far" checks treat them as far apart instead of throwing.
     */
    public static double distanceSquared(Location a, Location b) {
        if (!a.getWorld().getName().equals(b.getWorld().getName())) {
            return Double.MAX_VALUE;
        }
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /** Whether a player can stand with their feet in block {@code (x, y, z)}. Main thread only. */
    public static boolean isSafe(World world, int x, int y, int z) {
        // The ground and the head block must both lie inside the world's build height.
        if (y - 1 < world.getMinHeight() || y + 1 >= world.getMaxHeight()) {
            return false;
        }
        return fits(world.getBlockAt(x, y - 1, z).getType(), world.getBlockAt(x, y, z).getType(),
                world.getBlockAt(x, y + 1, z).getType());
    }

    /**
     * The nearest safe spot around {@code origin}: columns are tried ring by ring outwards up to
     * {@code radius} blocks, and in each column the heights closest to the origin's first, up to
     * {@code height} blocks above and below. The result is centred on its block and keeps the
     * origin's facing. Main thread only.
     *
     * @return the spot, or empty when there is none in range
     */
    public static Optional<Location> findSafe(Location origin, int radius, int height) {
        World world = origin.getWorld();
        int originX = origin.getBlockX();
        int originY = origin.getBlockY();
        int originZ = origin.getBlockZ();
        for (int ring = 0; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only the ring's edge; the inside was tried on earlier rings.
                    if (Math.abs(dx) != ring && Math.abs(dz) != ring) {
                        continue;
                    }
                    OptionalInt y = safeYNear(world, originX + dx, originY, originZ + dz, height);
                    if (y.isPresent()) {
                        return Optional.of(centred(world, originX + dx, y.getAsInt(), originZ + dz,
                                origin.getYaw(), origin.getPitch()));
                    }
                }
            }
        }
        return Optional.empty();
    }

    /** In one column: y, y+1, y-1, y+2, y-2, ... up to {@code height} away. */
    private static OptionalInt safeYNear(World world, int x, int y, int z, int height) {
        for (int offset = 0; offset <= height; offset++) {
            if (isSafe(world, x, y + offset, z)) {
                return OptionalInt.of(y + offset);
            }
            if (offset > 0 && isSafe(world, x, y - offset, z)) {
                return OptionalInt.of(y - offset);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * The highest safe feet height in one column of a chunk snapshot, scanning down from the top
     * of the range, so the surface wins over caves below it. Reads only the snapshot, so it can run
     * off the main thread.
     *
     * @param localX column inside the chunk, 0 to 15
     * @param localZ column inside the chunk, 0 to 15
     * @param minY   lowest block the ground may be at (inclusive)
     * @param maxY   top of the range (exclusive); the head block must lie below it
     * @return the feet Y, or empty when the column has no safe spot in range
     */
    public static OptionalInt findSafeY(ChunkSnapshot snapshot, int localX, int localZ, int minY, int maxY) {
        for (int feet = maxY - 2; feet - 1 >= minY; feet--) {
            if (fits(snapshot.getBlockType(localX, feet - 1, localZ), snapshot.getBlockType(localX, feet, localZ),
                    snapshot.getBlockType(localX, feet + 1, localZ))) {
                return OptionalInt.of(feet);
            }
        }
        return OptionalInt.empty();
    }

    /** A location at the centre of block {@code (x, z)}, with the feet at {@code y}. */
    public static Location centred(World world, int x, int y, int z, float yaw, float pitch) {
        return new Location(world, x + 0.5, y, z + 0.5, yaw, pitch);
    }

    /** Whether a player can stand on top of {@code material}: solid and harmless. */
    public static boolean isStandable(Material material) {
        return material.isSolid() && !HARMFUL_GROUND.contains(material);
    }

    /** Whether a player fits: standable ground, and feet and head blocks a player may occupy. */
    private static boolean fits(Material ground, Material feet, Material head) {
        return isStandable(ground) && isOpen(feet) && isOpen(head);
    }

    /** Whether a player's feet or head may occupy {@code material}. */
    private static boolean isOpen(Material material) {
        return !material.isSolid() && !HARMFUL_OPEN.contains(material);
    }
}
