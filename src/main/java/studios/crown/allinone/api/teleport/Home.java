package studios.crown.allinone.api.teleport;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * A player's named return point.
 *
 * @param owner     player the home belongs to
 * @param name      the name as the owner typed it; lookups compare it normalised
 * @param worldName world the home is in
 * @param x         X coordinate of the home
 * @param y         Y coordinate of the home
 * @param z         Z coordinate of the home
 * @param yaw       horizontal facing, in degrees
 * @param pitch     vertical facing, in degrees
 * @param icon      material name the home is shown with, when customised
 * @param createdAt when the home was set
 */
public record Home(UUID owner, String name, String worldName, double x, double y, double z,
                   float yaw, float pitch, Optional<String> icon, Instant createdAt) {

    /**
     * An absent icon must be Optional.empty(), never null, or construction throws.
     */
    public Home {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(worldName, "worldName");
        Objects.requireNonNull(icon, "icon");
        Objects.requireNonNull(createdAt, "createdAt");
    }

    /**
     * A home at {@code location}.
     *
     * @param owner     player the home belongs to
     * @param name      home name
     * @param location  where the home is
     * @param icon      material name to show it with, or {@code null} for the default
     * @param createdAt when the home was set
     * @return a home at that location
     */
    public static Home at(UUID owner, String name, Location location, String icon, Instant createdAt) {
        // Only the world's name is stored. Coordinates and facing are copied as numbers, so later
        // changes to the mutable location do not move the home.
        return new Home(owner, name, location.getWorld().getName(), location.getX(), location.getY(),
            location.getZ(), location.getYaw(), location.getPitch(),
            Optional.ofNullable(icon), createdAt);
    }

    /**
     * Resolves the saved world and coordinates to a {@link Location}.
     *
     * @return the live location, or empty when the saved world is not loaded
     */
    public Optional<Location> toLocation() {
        // Looked up by name on every call, so while the world is unloaded this is empty and the
        // stored home is kept.
        World world = Bukkit.getWorld(worldName);
        return world == null ? Optional.empty()
            : Optional.of(new Location(world, x, y, z, yaw, pitch));
    }

    /** Whether the home's world is loaded, so the home can be travelled to. */
    public boolean isAvailable() {
        return Bukkit.getWorld(worldName) != null;
    }

    /**
     * The block coordinates as {@code x, y, z}, e.g. {@code 12, 64, -3}; the same form as
     * {@code Locations.formatBlock}, but readable while the world is unloaded.
     */
    public String blockSummary() {
        // Floored like Location.getBlockX, so -0.5 is block -1.
        return (int) Math.floor(x) + ", " + (int) Math.floor(y) + ", " + (int) Math.floor(z);
    }
}
