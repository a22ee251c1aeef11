package studios.crown.allinone.module.back.model;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** A player's persisted {@code /back} point, so a death location survives a restart. */
public record StoredReturn(
        UUID playerId,
        String worldName,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        String reason,
        long createdAt) {

    /**
     * Copies {@code location} into a row.
     *
     * @param createdAt epoch milliseconds
     */
    public static StoredReturn of(UUID playerId, Location location, String reason, long createdAt) {
        return new StoredReturn(playerId, location.getWorld().getName(), location.getX(), location.getY(),
                location.getZ(), location.getYaw(), location.getPitch(), reason, createdAt);
    }

    /** The stored point as a live location, or empty when its world is not loaded. */
    public Optional<Location> toLocation() {
        World world = Bukkit.getWorld(worldName);
        return world == null ? Optional.empty() : Optional.of(new Location(world, x, y, z, yaw, pitch));
    }
}
