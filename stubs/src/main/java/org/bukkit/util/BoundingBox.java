// Stand-in for the Bukkit API (org.bukkit.util.BoundingBox); not the real library.
package org.bukkit.util;

import org.bukkit.Location;

/**
 * No equals or hashCode here, unlike Bukkit, so boxes compare by identity.
 */
public class BoundingBox implements Cloneable {

    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        resize(x1, y1, z1, x2, y2, z2);
    }

    public static BoundingBox of(Location center, double x, double y, double z) {
        return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z,
                center.getX() + x, center.getY() + y, center.getZ() + z);
    }

    public BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Unlike Bukkit, NaN and infinite values are accepted; Bukkit's resize throws on them.
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
        return this;
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX
                + ", maxY=" + maxY + ", maxZ=" + maxZ + "]";
    }
}
