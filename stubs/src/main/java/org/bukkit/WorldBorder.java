// Stand-in for the Bukkit API (org.bukkit.WorldBorder); not the real library.
package org.bukkit;

public interface WorldBorder {

    World getWorld();

    void reset();

    double getSize();

    void setSize(double newSize);

    Location getCenter();

    void setCenter(double x, double z);

    void setCenter(Location location);

    double getDamageBuffer();

    double getDamageAmount();

    int getWarningDistance();

    boolean isInside(Location location);

    double getMaxSize();

    double getMaxCenterCoordinate();
}
