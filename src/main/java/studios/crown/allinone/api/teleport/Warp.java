package studios.crown.allinone.api.teleport;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * A publicly named location.
 *
 * @param name        lookup name
 * @param worldName   world the warp points at
 * @param x           X coordinate of the destination
 * @param y           Y coordinate of the destination
 * @param z           Z coordinate of the destination
 * @param yaw         horizontal facing of the destination, in degrees
 * @param pitch       vertical facing of the destination, in degrees
 * @param permission  permission node needed to use the warp, when it is guarded
 * @param category    menu category it is listed under, when categorised
 * @param icon        icon the warp is shown with, when customised
 * @param hidden      whether it is kept out of listings and menus
 * @param createdBy   player who set it, if any
 * @param createdAt   when the warp was set
 */
public record Warp(String name, String worldName, double x, double y, double z,
                   float yaw, float pitch, Optional<String> permission,
                   Optional<String> category, Optional<String> icon,
                   boolean hidden, Optional<UUID> createdBy, Instant createdAt) {

    /**
     * Absent optional values must be Optional.empty(), never null, or construction throws.
     */
    public Warp {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(worldName, "worldName");
        Objects.requireNonNull(permission, "permission");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(icon, "icon");
        Objects.requireNonNull(createdBy, "createdBy");
        Objects.requireNonNull(createdAt, "createdAt");
    }

    /**
     * A visible warp pointing at {@code location}, with no guard, category or
     * icon.
     *
     * @param name      lookup name
     * @param location  where the warp points
     * @param createdBy creator, when known
     * @param createdAt when the warp was set
     * @return a warp at that location
     */
    public static Warp at(String name, Location location, UUID createdBy, Instant createdAt) {
        // Only the world's name is stored, so a location without a world cannot be saved.
        World world = location.getWorld();
        if (world == null) {
            throw new IllegalArgumentException("Cannot create warp '" + name + "' from a location with no world");
        }
        // Coordinates and facing are copied as numbers, so later changes to the mutable location
        // do not move the warp.
        return new Warp(name, world.getName(), location.getX(), location.getY(),
            location.getZ(), location.getYaw(), location.getPitch(),
            Optional.empty(), Optional.empty(), Optional.empty(),
            false, Optional.ofNullable(createdBy), createdAt);
    }

    /**
     * Resolves the saved world and coordinates to a {@link Location}.
     *
     * @return the live location, or empty when the saved world is not loaded
     */
    public Optional<Location> toLocation() {
        // The world is looked up by name on every call, so while it is unloaded this returns empty
        // and the stored warp is kept.
        World world = Bukkit.getWorld(worldName);
        return world == null ? Optional.empty()
            : Optional.of(new Location(world, x, y, z, yaw, pitch));
    }

    /**
     * Whether {@code player} may use the warp.
     * <p>
     * An unguarded warp is usable by anyone.
     *
     * @param player the player wishing to use the warp
     * @return {@code true} when no guard is set or the player holds it
     */
    public boolean isUsableBy(Player player) {
        // An empty permission means no guard, so every player passes.
        return permission.map(player::hasPermission).orElse(true);
    }
}
