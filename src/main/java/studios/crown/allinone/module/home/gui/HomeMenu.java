/*
 * Shows one player's homes as pages of item buttons. Clicks are routed to callbacks the module
 * supplies. Entries are read from the home service each time they are asked for, falling back to
 * the list loaded for the menu when the service has none. Each icon is built from the home's
 * world, coordinates, creation date and optional icon name. A left click closes the inventory and
 * then runs the teleport callback. A shift-right click, when deletion is allowed, opens a
 * confirmation menu whose cancel path reopens this same menu.
 */
package studios.crown.allinone.module.home.gui;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studios.crown.allinone.api.gui.MenuService;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.teleport.Home;
import studios.crown.allinone.api.teleport.HomeService;
import studios.crown.allinone.core.gui.Button;
import studios.crown.allinone.core.gui.ConfirmationMenu;
import studios.crown.allinone.core.gui.ItemBuilder;
import studios.crown.allinone.core.gui.LayoutParser;
import studios.crown.allinone.core.gui.MenuStyle;
import studios.crown.allinone.core.gui.PaginatedMenu;
import studios.crown.allinone.util.Locations;

/**
 * A paginated browser of one player's homes. Left-clicking a home closes the inventory and hands
 * control back to the module; shift-right-clicking the icon asks for confirmation before deleting,
 * when deletion is allowed.
 */
public final class HomeMenu extends PaginatedMenu<Home> {

    /**
     * Invoked with the viewer and the home they acted on.
     */
    @FunctionalInterface
    public interface HomeAction {
        /**
         * Receives the player who clicked, not necessarily the owner, together with the home the
         * clicked button was built for.
         */
        void accept(Player viewer, Home home);
    }

    /**
     * Home creation times are Instants, and a date formatter can only format an Instant once it
     * has a zone, so the server's default zone is attached here; without it, formatting would
     * throw.
     */
    private static final DateTimeFormatter CREATED_FORMAT = DateTimeFormatter
            .ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.ROOT).withZone(ZoneId.systemDefault());

    private final HomeService homes;
    private final MessageService messages;
    private final MenuService menus;
    private final UUID owner;
    private final List<Home> loaded;
    /**
     * Controls both whether shift-right clicks act and whether the delete hint is added to each
     * icon's lore.
     */
    private final boolean canDelete;
    private final HomeAction onTeleport;
    private final HomeAction onDelete;

    public HomeMenu(
            Component title,
            LayoutParser.Layout layout,
            MenuStyle style,
            HomeService homes,
            MessageService messages,
            MenuService menus,
            UUID owner,
            List<Home> loaded,
            boolean canDelete,
            HomeAction onTeleport,
            HomeAction onDelete) {
        super("homes", title, layout, style, messages);
        this.homes = homes;
        this.messages = messages;
        this.menus = menus;
        this.owner = owner;
        this.loaded = loaded;
        this.canDelete = canDelete;
        this.onTeleport = onTeleport;
        this.onDelete = onDelete;
    }

    @Override
    protected List<Home> entries() {
        // Homes are read from the service on every call rather than held by the menu. An offline
        // owner is not cached, so the homes loaded from storage for this menu stand in.
        List<Home> cached = homes.homes(owner);
        // An empty service result is treated as "not cached", so an owner with no cached homes
        // always shows the list passed in at construction.
        return cached.isEmpty() ? loaded : cached;
    }

    @Override
    protected Button buttonFor(Home home) {
        return Button.of(icon(home), click -> {
            // Checked before the left-click branch. When deletion is off, a shift-right click
            // matches neither branch and does nothing.
            if (click.isShiftRight() && canDelete) {
                confirmDelete(click.viewer(), home);
            } else if (click.isLeft()) {
                click.viewer().closeInventory();
                onTeleport.accept(click.viewer(), home);
            }
        });
    }

    private void confirmDelete(Player viewer, Home home) {
        // Confirming runs the delete callback. Cancelling reopens this instance rather than
        // building a new menu, so the viewer returns to the same browser.
        menus.open(viewer, new ConfirmationMenu(
                messages.component("home.gui.confirm-delete-title"),
                messages.component("home.gui.confirm-delete-question", Placeholders.text("home", home.name())),
                icon(home),
                messages,
                style(),
                () -> onDelete.accept(viewer, home),
                () -> menus.open(viewer, this)));
    }

    /** The menu icon for one home: its configured icon, else a world-based default, or a barrier if the world is not loaded. */
    private ItemStack icon(Home home) {
        // Looked up by name on each icon build, so a world that is unloaded or missing gets the
        // barrier icon and the "unavailable" line instead of coordinates.
        World world = Bukkit.getWorld(home.worldName());
        Material material = world == null ? Material.BARRIER : materialFor(home, world);

        List<Component> lore = new ArrayList<>();
        if (world == null) {
            lore.add(messages.component("home.gui.unavailable", Placeholders.text("world", home.worldName())));
        } else {
            lore.add(messages.component("home.gui.world", Placeholders.text("world", home.worldName())));
            // Reached only when the world was found, which is the case where the location is
            // expected to be present.
            lore.add(messages.component("home.gui.coordinates", Placeholders.text(
                    "coordinates", Locations.formatBlock(home.toLocation().orElseThrow()))));
        }
        lore.add(messages.component("home.gui.created", Placeholders.text("date", CREATED_FORMAT.format(home.createdAt()))));
        lore.add(Component.empty());
        lore.add(messages.component("home.gui.click-teleport"));
        // Kept in step with the shift-right check in buttonFor, so the hint appears only when the
        // click would act.
        if (canDelete) {
            lore.add(messages.component("home.gui.click-delete"));
        }
        return ItemBuilder.of(material)
                .name(messages.component("home.gui.entry", Placeholders.text("home", home.name())))
                .lore(lore).hideDetails().build();
    }

    private static Material materialFor(Home home, World world) {
        return home.icon()
                .map(Material::matchMaterial)
                .filter(material -> material != null && material.isItem())
                .orElseGet(() -> switch (world.getEnvironment()) {
                    case NETHER -> Material.NETHERRACK;
                    case THE_END -> Material.END_STONE;
                    default -> Material.GRASS_BLOCK;
                });
    }
}
