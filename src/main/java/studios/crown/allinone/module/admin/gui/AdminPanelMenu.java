/*
 * Extends PaginatedMenu to show the admin panel. entries() reads the module list from its supplier
 * on each call, and buttonFor turns each module into a colour-coded button whose click asks
 * Actions to flip that module's state. decorate places the reload button and two info items, pool
 * statistics and the cache summary, at the first slot of their layout character, and skips any
 * character the layout lacks. The menu changes nothing itself; every click goes to the Actions it
 * was given.
 */
package studios.crown.allinone.module.admin.gui;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.module.ModuleState;
import studios.crown.allinone.api.storage.PoolSnapshot;
import studios.crown.allinone.core.gui.Button;
import studios.crown.allinone.core.gui.ItemBuilder;
import studios.crown.allinone.core.gui.LayoutParser;
import studios.crown.allinone.core.gui.MenuStyle;
import studios.crown.allinone.core.gui.PaginatedMenu;
import studios.crown.allinone.core.module.RegisteredModule;

/**
 * The admin panel menu.
 *
 * Shows one button per module with its state, plus fixed slots for reloading,
 * the storage connection pool and the caches. Clicks are handed to
 * {@link Actions}.
 */
public final class AdminPanelMenu extends PaginatedMenu<RegisteredModule> {

    /** Characters the default layout uses for the fixed slots. */
    public static final char SLOT_RELOAD = 'r';
    public static final char SLOT_STORAGE = 's';
    public static final char SLOT_CACHES = 'k';

    private final MessageService messages;
    private final Supplier<List<RegisteredModule>> modules;
    private final Supplier<PoolSnapshot> pool;
    private final Supplier<Component> cacheSummary;
    private final Actions actions;

    public AdminPanelMenu(Component title, LayoutParser.Layout layout, MenuStyle style,
                          MessageService messages, Supplier<List<RegisteredModule>> modules,
                          Supplier<PoolSnapshot> pool, Supplier<Component> cacheSummary,
                          Actions actions) {
        // "admin-panel" is the menu id passed to PaginatedMenu, alongside the title, layout, style
        // and messages.
        super("admin-panel", title, layout, style, messages);
        this.messages = messages;
        this.modules = modules;
        this.pool = pool;
        this.cacheSummary = cacheSummary;
        this.actions = actions;
    }

    @Override
    protected List<RegisteredModule> entries() {
        return modules.get();
    }

    @Override
    protected Button buttonFor(RegisteredModule module) {
        ModuleState state = module.state();
        // Colour by state: lime for enabled, yellow for loaded or registered, gray for either
        // disabled state, and red for any other state.
        Material material = switch (state) {
            case ENABLED -> Material.LIME_CONCRETE;
            case LOADED, REGISTERED -> Material.YELLOW_CONCRETE;
            case DISABLED, DISABLED_BY_CONFIG -> Material.GRAY_CONCRETE;
            default -> Material.RED_CONCRETE;
        };
        // running decides both the click hint and the toggle direction: clicking a running module
        // asks to disable it, any other asks to enable it.
        boolean running = state.isRunning();
        ItemStack icon = ItemBuilder.of(material)
                .name(messages.component("admin.panel.module",
                        Placeholders.text("name", module.descriptor().displayName())))
                .lore(List.of(
                        messages.component("admin.panel.id", Placeholders.text("id", module.id())),
                        messages.component("admin.panel.state." + state.name().toLowerCase(Locale.ROOT).replace('_', '-')),
                        messages.component("admin.panel.enable-time",
                                Placeholders.number("ms", module.enableMillis())),
                        messages.component("admin.panel.depends",
                                Placeholders.text("deps", module.descriptor().dependsOn().isEmpty()
                                        ? "-" : String.join(", ", module.descriptor().dependsOn()))),
                        Component.empty(),
                        messages.component(running ? "admin.panel.click-disable" : "admin.panel.click-enable")
                ))
                .hideDetails()
                .build();
        // The module and its direction are fixed when the button is built, so a click asks for the
        // state opposite to what this icon shows.
        return Button.of(icon, click -> actions.toggle(click.viewer(), module, !running));
    }

    @Override
    protected void decorate() {
        // -1 is the fallback when the layout has no slot with this character, so a custom layout
        // can leave out any fixed slot.
        int reload = layout().firstSlot(SLOT_RELOAD, -1);
        if (reload >= 0) {
            button(reload, Button.of(ItemBuilder.of(Material.COMPARATOR)
                    .name(messages.component("admin.panel.reload"))
                    .lore(List.of(messages.component("admin.panel.reload-lore")))
                    .hideDetails()
                    .build(), click -> actions.reload(click.viewer())));
        }

        int storage = layout().firstSlot(SLOT_STORAGE, -1);
        if (storage >= 0) {
            // The snapshot is taken once per decorate call; the average query time is shown with
            // two decimals.
            PoolSnapshot snapshot = pool.get();
            decoration(storage, ItemBuilder.of(Material.BOOKSHELF)
                    .name(messages.component("admin.panel.storage"))
                    .lore(List.of(
                            messages.component("admin.panel.storage-pool",
                                    Placeholders.number("active", snapshot.active()),
                                    Placeholders.number("idle", snapshot.idle()),
                                    Placeholders.number("waiting", snapshot.waiting())),
                            messages.component("admin.panel.storage-queries",
                                    Placeholders.number("queries", snapshot.totalQueries()),
                                    Placeholders.number("avg", snapshot.averageMillis(), 2),
                                    Placeholders.number("failures", snapshot.totalFailures()))
                    ))
                    .hideDetails()
                    .build());
        }

        int caches = layout().firstSlot(SLOT_CACHES, -1);
        if (caches >= 0) {
            // cacheSummary is called on each decorate, so the lore shows the cache numbers as they
            // stand when the panel is drawn.
            decoration(caches, ItemBuilder.of(Material.HOPPER)
                    .name(messages.component("admin.panel.caches"))
                    .lore(List.of(cacheSummary.get()))
                    .hideDetails()
                    .build());
        }
    }

    /** What the panel asks for when one of its buttons is clicked. */
    public interface Actions {

        /**
         * enable is the state being requested, not the module's current state.
         */
        void toggle(Player actor, RegisteredModule module, boolean enable);

        void reload(Player actor);
    }
}
