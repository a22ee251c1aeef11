/*
 * Builds the standard menu chrome: a gray glass pane with an empty name as filler, arrows for the
 * previous and next page, a barrier for close and an oak door for back, each named from a gui
 * message key. ChoiceMenu and ConfirmationMenu take their filler, close and back items from it.
 */
package studios.crown.allinone.core.gui;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import studios.crown.allinone.api.message.MessageService;

/**
 * The shared chrome menus draw from: the filler for dead space, and the four nav icons.
 */
public record MenuStyle(
    ItemStack filler, ItemStack previous, ItemStack next, ItemStack close, ItemStack back
) {

    public static MenuStyle standard(final MessageService messages) {
        return new MenuStyle(
            ItemBuilder.of(Material.GRAY_STAINED_GLASS_PANE).name(Component.empty()).hideDetails().build(),
            ItemBuilder.of(Material.ARROW).name(messages.component("gui.previous-page")).hideDetails().build(),
            ItemBuilder.of(Material.ARROW).name(messages.component("gui.next-page")).hideDetails().build(),
            ItemBuilder.of(Material.BARRIER).name(messages.component("gui.close")).hideDetails().build(),
            ItemBuilder.of(Material.OAK_DOOR).name(messages.component("gui.back")).hideDetails().build()
        );
    }
}
