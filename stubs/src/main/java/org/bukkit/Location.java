// Stand-in for the Bukkit API (org.bukkit.Location); not the real library.
package org.bukkit;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class Location implements Cloneable {

    private WeakReference<World> world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0.0f, 0.0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world == null ? null : new WeakReference<>(world);
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void setWorld(World world) {
        this.world = world == null ? null : new WeakReference<>(world);
    }

    public World getWorld() {
        if (world == null) {
            return null;
        }
        World w = world.get();
        if (w == null) {
            throw new IllegalArgumentException("World unloaded");
        }
        return w;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return locToBlock(x);
    }

    public int getBlockY() {
        return locToBlock(y);
    }

    public int getBlockZ() {
        return locToBlock(z);
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public static int locToBlock(double loc) {
        return (int) Math.floor(loc);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Location other)) {
            return false;
        }
        World w1 = world == null ? null : world.get();
        World w2 = other.world == null ? null : other.world.get();
        return Objects.equals(w1, w2)
                && Double.doubleToLongBits(x) == Double.doubleToLongBits(other.x)
                && Double.doubleToLongBits(y) == Double.doubleToLongBits(other.y)
                && Double.doubleToLongBits(z) == Double.doubleToLongBits(other.z)
                && Float.floatToIntBits(yaw) == Float.floatToIntBits(other.yaw)
                && Float.floatToIntBits(pitch) == Float.floatToIntBits(other.pitch);
    }

    @Override
    public int hashCode() {
        World w = world == null ? null : world.get();
        // The hash values differ from Bukkit's, which mixes the fields itself. They still agree
        // with equals, because boxed Double and Float hash their bit patterns the same way equals
        // compares them.
        return Objects.hash(w, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        World w = world == null ? null : world.get();
        // Bukkit prints the World object itself here, while this stub prints only the world's
        // name.
        return "Location{world=" + (w == null ? null : w.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
}
