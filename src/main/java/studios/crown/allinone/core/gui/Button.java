package studios.crown.allinone.core.gui;

import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.inventory.ItemStack;

/**
 * One slot of a {@link Menu}: an icon, an optional permission, and what happens when it's clicked.
 *
 * @param icon the item shown in the slot
 * @param permission the permission required to click it, or {@code null} for no requirement
 * @param action what to do on a permitted click
 */
public record Button(ItemStack icon, String permission, Consumer<MenuClick> action) {

    /**
     * Icon and action are required. A null permission is allowed and means unrestricted.
     */
    public Button {
        Objects.requireNonNull(icon, "icon");
        Objects.requireNonNull(action, "action");
    }

    /** A button anyone can click. */
    public static Button of(final ItemStack icon, final Consumer<MenuClick> action) {
        return new Button(icon, null, action);
    }

    /** A button only viewers holding {@code permission} can click. */
    public static Button of(
        final ItemStack icon,
        final String permission,
        final Consumer<MenuClick> action
    ) {
        return new Button(icon, permission, action);
    }

    /** A slot that shows {@code icon} but does nothing - for decoration and filler. */
    public static Button inert(final ItemStack icon) {
        // The no-op action leaves the click with no effect beyond the listener cancelling it.
        return new Button(icon, null, click -> { });
    }

    /** Whether {@code click} is allowed to fire this button. */
    public boolean isPermitted(final MenuClick click) {
        // A null permission passes everyone. Otherwise the clicking viewer must hold it.
        return this.permission == null || click.viewer().hasPermission(this.permission);
    }
}
