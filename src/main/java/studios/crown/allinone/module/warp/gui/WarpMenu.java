/*
 * Builds the items of a paged warp picker for one viewer. entries() takes every warp from the warp
 * service, drops hidden ones, drops ones the viewer cannot use unless showLocked is set, and sorts
 * the rest by category and then by name, ignoring case. buttonFor wraps each entry in a button
 * whose icon comes from icon(). Clicking a usable warp closes the clicker's inventory and passes
 * the player and warp to the onSelect callback. Clicking a locked warp does nothing.
 */
package studios.crown.allinone.module.warp.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.teleport.Warp;
import studios.crown.allinone.api.teleport.WarpService;
import studios.crown.allinone.core.gui.Button;
import studios.crown.allinone.core.gui.ItemBuilder;
import studios.crown.allinone.core.gui.LayoutParser;
import studios.crown.allinone.core.gui.MenuStyle;
import studios.crown.allinone.core.gui.PaginatedMenu;
import studios.crown.allinone.module.warp.service.WarpServiceImpl;

/** Paginated browser of public warps; only warps usable by the viewer are selectable. */
public final class WarpMenu extends PaginatedMenu<Warp> {

    private final WarpService warps;
    private final MessageService messages;
    private final Player viewer;
    /**
     * When true, warps the viewer cannot use stay in the list and are drawn as barrier icons that
     * ignore clicks.
     */
    private final boolean showLocked;
    private final WarpAction onSelect;

    public WarpMenu(Component title, LayoutParser.Layout layout, MenuStyle style, WarpService warps,
            MessageService messages, Player viewer, boolean showLocked, WarpAction onSelect) {
        // The same message service goes to the base menu and is kept here for the names and lore
        // of the entries.
        super("warps", title, layout, style, messages);
        this.warps = warps;
        this.messages = messages;
        this.viewer = viewer;
        this.showLocked = showLocked;
        this.onSelect = onSelect;
    }

    @Override
    protected List<Warp> entries() {
        return warps.warps().stream()
                .filter(warp -> !warp.hidden())
                .filter(warp -> showLocked || warp.isUsableBy(viewer))
                .sorted((first, second) -> {
                    // categoryOf lowercases the category, so "Shops" and "shops" group together
                    // and uncategorised warps sort as "general". For example, an "arena" warp
                    // comes before an uncategorised one, and within a category "alpha" comes
                    // before "Beta".
                    int byCategory = WarpServiceImpl.categoryOf(first).compareTo(WarpServiceImpl.categoryOf(second));
                    return byCategory != 0 ? byCategory : first.name().compareToIgnoreCase(second.name());
                })
                .toList();
    }

    @Override
    protected Button buttonFor(Warp warp) {
        // Usability is checked once, when the button is built, and the click handler uses that
        // captured value rather than checking again.
        boolean usable = warp.isUsableBy(viewer);
        ItemStack icon = icon(warp, usable);
        return Button.of(icon, click -> {
            if (!usable) {
                return;
            }
            // The inventory is closed before the callback runs, so the callback acts on a player
            // with no menu open.
            click.viewer().closeInventory();
            onSelect.accept(click.viewer(), warp);
        });
    }

    private ItemStack icon(Warp warp, boolean usable) {
        Material material = usable ? materialFor(warp) : Material.BARRIER;
        List<Component> lore = new ArrayList<>();
        lore.add(messages.component("warp.gui.category", Placeholders.text("category", WarpServiceImpl.categoryOf(warp))));
        lore.add(messages.component("warp.gui.world", Placeholders.text("world", warp.worldName())));
        lore.add(Component.empty());
        if (usable) {
            lore.add(messages.component("warp.gui.click-teleport"));
        } else {
            // Warps with no permission show "-" in the locked line.
            lore.add(messages.component("warp.gui.locked",
                    Placeholders.text("permission", warp.permission().orElse("-"))));
        }
        return ItemBuilder.of(material)
                .name(messages.component("warp.gui.entry", Placeholders.text("warp", warp.name())))
                .lore(lore)
                .hideDetails()
                .build();
    }

    /**
     * The stored icon name is resolved with Material.matchMaterial. An unknown name yields null,
     * and a material that is not an item is rejected, so both fall back to an ender pearl.
     */
    private static Material materialFor(Warp warp) {
        return warp.icon()
                .map(Material::matchMaterial)
                .filter(material -> material != null && material.isItem())
                .orElse(Material.ENDER_PEARL);
    }

    /**
     * Callback run with the clicking player and the chosen warp.
     */
    @FunctionalInterface
    public interface WarpAction {
        void accept(Player player, Warp warp);
    }
}
