// Stand-in for the Bukkit API (org.bukkit.block.BlockFace); not the real library.
package org.bukkit.block;

public enum BlockFace {
    SELF(0, 0, 0);

    private final int modX;
    private final int modY;
    private final int modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }
}
