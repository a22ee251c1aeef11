// Stand-in for the Bukkit API (org.bukkit.event.inventory.DragType); not the real library.
package org.bukkit.event.inventory;

public enum DragType {
    SINGLE, EVEN
}
