// Stand-in for the Bukkit API (org.bukkit.event.block.Action); not the real library.
package org.bukkit.event.block;

public enum Action {
    PHYSICAL;
}
