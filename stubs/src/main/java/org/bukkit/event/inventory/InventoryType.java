// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryType); not the real library.
package org.bukkit.event.inventory;

import net.kyori.adventure.text.Component;

public enum InventoryType {
    CHEST(27, "Chest"),
    CRAFTING(5, "Crafting", false),
    PLAYER(41, "Player", false),
    ENDER_CHEST(27, "Ender Chest");

    private final int size;
    private final String title;
    private final boolean creatable;

    InventoryType(int defaultSize, String defaultTitle) {
        this(defaultSize, defaultTitle, true);
    }

    InventoryType(int defaultSize, String defaultTitle, boolean creatable) {
        this.size = defaultSize;
        this.title = defaultTitle;
        this.creatable = creatable;
    }

    public Component defaultTitle() {
        return Component.text(title);
    }

    public enum SlotType {
        ARMOR, CONTAINER, QUICKBAR, OUTSIDE
    }
}
