// Stand-in for the Bukkit API (org.bukkit.block.Block); not the real library.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public interface Block {

    Material getType();

    void setType(Material type);

    World getWorld();
}
