package studios.crown.allinone.core.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * A permitted click against a menu button.
 *
 * @param viewer the player who clicked
 * @param menu the menu that was clicked - reach the concrete type for refresh/state inspection
 * @param slot the clicked slot
 * @param type the click type as Bukkit reports it
 */
public record MenuClick(Player viewer, Menu menu, int slot, ClickType type) {

    public boolean isLeft() {
        // Only a plain left click. SHIFT_LEFT does not count here.
        return this.type == ClickType.LEFT;
    }

    public boolean isRight() {
        return this.type == ClickType.RIGHT;
    }

    public boolean isShift() {
        // Either shift variant. isShiftRight narrows this to the right-button variant.
        return this.type == ClickType.SHIFT_LEFT || this.type == ClickType.SHIFT_RIGHT;
    }

    public boolean isShiftRight() {
        return this.type == ClickType.SHIFT_RIGHT;
    }
}
