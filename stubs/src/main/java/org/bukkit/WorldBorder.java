// Stand-in for the Bukkit API (org.bukkit.WorldBorder); not the real library.
package org.bukkit;

public interface WorldBorder {

    double getSize();

    void setSize(double newSize);

    Location getCenter();

    double getMaxSize();
}
