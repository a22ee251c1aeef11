// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryType); not the real library.
package org.bukkit.event.inventory;

import net.kyori.adventure.text.Component;

/**
 * Only four of Bukkit's many inventory types exist here.
 */
public enum InventoryType {
    CHEST("Chest"),
    CRAFTING("Crafting"),
    PLAYER("Player"),
    ENDER_CHEST("Ender Chest");

    private final String title;

    InventoryType(String defaultTitle) {
        this.title = defaultTitle;
    }

    public Component defaultTitle() {
        return Component.text(title);
    }

    public enum SlotType {
        ARMOR, CONTAINER, QUICKBAR, OUTSIDE
    }
}
