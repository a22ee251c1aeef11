// Stand-in for the Bukkit API (org.bukkit.generator.WorldInfo); not the real library.
package org.bukkit.generator;

import org.bukkit.World;

public interface WorldInfo {

    String getName();

    World.Environment getEnvironment();

    int getMinHeight();

    int getMaxHeight();
}
