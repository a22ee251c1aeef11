// Stand-in for the Bukkit API (org.bukkit.block.BlockFace); not the real library.
package org.bukkit.block;

public enum BlockFace {
    SELF
}
