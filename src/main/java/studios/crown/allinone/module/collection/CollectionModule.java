/*
 * Sets up the collection box: onLoad reads config, builds the CollectionBoxServiceImpl, registers
 * it for other modules and declares /collect, and onEnable adds a join listener built from fields
 * that onLoad set, so onLoad must run first. Opening the box fetches pending entries off the main
 * thread, then shows a paginated menu on the main executor. Each click claims one entry through
 * the service, reports the result and fetches the list again so the menu shows what storage now
 * holds. The join listener counts pending entries and messages the player when any are waiting.
 */
package studios.crown.allinone.module.collection;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import studios.crown.allinone.api.collection.CollectionBoxService;
import studios.crown.allinone.api.collection.CollectionBoxService.CollectionEntry;
import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.gui.MenuService;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.gui.Button;
import studios.crown.allinone.core.gui.ItemBuilder;
import studios.crown.allinone.core.gui.LayoutParser;
import studios.crown.allinone.core.gui.MenuStyle;
import studios.crown.allinone.core.gui.PaginatedMenu;
import studios.crown.allinone.module.collection.repository.CollectionRepository;
import studios.crown.allinone.module.collection.service.CollectionBoxServiceImpl;

/**
 * The collection box module: {@code /collect} to open the box.
 *
 * <p>The service is registered for other modules to use; showing the player a notice on
 * join is this module's own listener.</p>
 */
public final class CollectionModule implements studios.crown.allinone.api.module.Module {

    /**
     * Checked in the command's requires clause, so a sender without it cannot run /collect.
     */
    public static final String PERMISSION_USE = "crownstudios.collection.use";

    /**
     * Five rows of nine slots, passed to LayoutParser.parse as the default for the gui.layout
     * setting.
     */
    private static final List<String> DEFAULT_LAYOUT = List.of(
        "#########",
        "#.......#",
        "#.......#",
        "#.......#",
        "##<#x#>##"
    );

    /**
     * Short localized style with the root locale and the server's default time zone, so storage
     * times show in server time rather than the player's.
     */
    private static final java.time.format.DateTimeFormatter DATE_FORMAT =
        java.time.format.DateTimeFormatter
            .ofLocalizedDateTime(java.time.format.FormatStyle.SHORT)
            .withLocale(Locale.ROOT)
            .withZone(java.time.ZoneId.systemDefault());

    private CollectionBoxServiceImpl service;

    private MessageService messages;

    private MenuService menus;

    private MenuStyle style;

    private LayoutParser.Layout layout;

    private TaskService tasks;

    private String title;

    private int loadLimit;

    @Override
    public ModuleDescriptor descriptor() {
        return new ModuleDescriptor("collection", "Collection Box", Set.of(), Set.of(), true);
    }

    @Override
    public void onLoad(final ModuleContext context) {
        context.help().summary(
            "The collection box holds items that could not be handed to you — a crate reward or "
            + "auction item that did not fit. Nothing is ever dropped or lost.");
        context.help().usage("/collect", "Open your collection box and click items to take them.");

        this.messages = context.messages();
        this.menus = context.menus();
        this.tasks = context.tasks();
        this.style = MenuStyle.standard(context.messages());
        this.title = context.config().getString("gui.title", "<dark_gray>Collection Box");
        // Read with a default of 200 and bounds of 9 and 1000; it caps how many entries one open
        // or refresh fetches.
        this.loadLimit = context.config().getInt("load-limit", 200, 9, 1000);
        this.layout = LayoutParser.parse(
            context.config().getStringList("gui.layout"), DEFAULT_LAYOUT, "gui.layout", context.logger());

        // The service gets this module's open method as its way of showing the box, and a
        // millisecond clock that matches how createdAt is later formatted.
        this.service = new CollectionBoxServiceImpl(
            context.storage(),
            new CollectionRepository(),
            context.tasks(),
            context.logger(),
            System::currentTimeMillis,
            this::open
        );
        context.services().register(CollectionBoxService.class, this.service);

        context.commands().declare(new CommandSpec(
            "collect", "Collect items that are waiting for you.", List.of("collectionbox", "cb"),
            this::build));
    }

    @Override
    public void onEnable(final ModuleContext context) {
        // Registered only at enable, after onLoad has set the service, messages and tasks fields
        // the listener captures.
        context.registerListener(new JoinNotifier(this.service, this.messages, this.tasks));
    }

    private LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("collect")
            .requires(source -> Senders.has(source, PERMISSION_USE))
            .executes(context -> {
                final Optional<Player> player = Senders.player(context.getSource());
                // Console and other non-player senders get a message and a result of 0; a player
                // gets 1 once opening starts.
                if (player.isEmpty()) {
                    this.messages.send(context.getSource().getSender(), "common.players-only");
                    return 0;
                }
                this.open(player.get());
                return 1;
            });
    }

    /**
     * Open the box for {@code player}. Also handed to the service as its way of opening
     * the box.
     */
    private void open(final Player player) {
        // The fetch completes off the main thread, so the message or menu is sent through the main
        // executor. An empty box sends collection.empty instead of opening an empty menu.
        this.service.pending(player.getUniqueId(), this.loadLimit).thenAcceptAsync(entries -> {
            if (entries.isEmpty()) {
                this.messages.send(player, "collection.empty");
                return;
            }
            this.menus.open(player, new CollectionMenu(this.messages.parse(this.title), entries));
        }, this.tasks.mainExecutor());
    }

    /**
     * The collection-box menu over the fetched entries; they are fetched again after
     * each claim.
     */
    private final class CollectionMenu extends PaginatedMenu<CollectionEntry> {

        /**
         * Not final because each claim replaces it with a newly fetched list.
         */
        private List<CollectionEntry> entries;

        CollectionMenu(final Component title, final List<CollectionEntry> entries) {
            super("collection", title, CollectionModule.this.layout, CollectionModule.this.style,
                CollectionModule.this.messages);
            this.entries = entries;
        }

        @Override
        protected List<CollectionEntry> entries() {
            return this.entries;
        }

        @Override
        protected Button buttonFor(final CollectionEntry entry) {
            // Each button captures its own entry, so a click claims that entry's id.
            return Button.of(new EntryIcon(entry).icon(), click -> this.claim(click.viewer(), entry));
        }

        private void claim(final Player viewer, final CollectionEntry entry) {
            CollectionModule.this.service.claim(viewer, entry.id()).thenAcceptAsync(result -> {
                switch (result) {
                    case CLAIMED -> CollectionModule.this.messages.send(viewer, "collection.claimed");
                    case NO_ROOM -> CollectionModule.this.messages.send(viewer, "collection.no-room");
                    case UNREADABLE -> CollectionModule.this.messages.send(viewer, "collection.unreadable");
                    case GONE -> CollectionModule.this.messages.send(viewer, "collection.gone");
                    // Any other result falls back to the generic storage error message.
                    default -> CollectionModule.this.messages.send(viewer, "common.storage-error");
                }
                // The list is fetched again after every result, not only CLAIMED. If nothing is
                // left, the inventory closes with collection.empty; otherwise the menu redraws
                // from the new list.
                CollectionModule.this.service.pending(viewer.getUniqueId(), CollectionModule.this.loadLimit)
                    .thenAcceptAsync(fresh -> {
                        this.entries = fresh;
                        if (fresh.isEmpty()) {
                            viewer.closeInventory();
                            CollectionModule.this.messages.send(viewer, "collection.empty");
                        } else {
                            this.refresh();
                        }
                    }, CollectionModule.this.tasks.mainExecutor());
            }, CollectionModule.this.tasks.mainExecutor());
        }
    }

    /**
     * Builds the icon for one row.
     *
     * <p>An unreadable row still gets a slot: the player can see that something is there
     * and understand that it is damaged rather than missing.</p>
     */
    private final class EntryIcon {

        private final CollectionEntry entry;

        EntryIcon(final CollectionEntry entry) {
            this.entry = entry;
        }

        org.bukkit.inventory.ItemStack icon() {
            final List<Component> lore = new java.util.ArrayList<>();
            // Reasons are lowercased and underscores become spaces, so CRATE_REWARD shows as
            // "crate reward".
            lore.add(CollectionModule.this.messages.component("collection.gui.reason",
                Placeholders.text("reason",
                    this.entry.reason().toLowerCase(Locale.ROOT).replace('_', ' '))));
            // createdAt is read as epoch milliseconds, the same unit as the clock given to the
            // service.
            lore.add(CollectionModule.this.messages.component("collection.gui.stored",
                Placeholders.text("date", DATE_FORMAT.format(Instant.ofEpochMilli(this.entry.createdAt())))));
            lore.add(Component.empty());

            // With no readable item, a barrier icon with the unreadable lines is shown instead of
            // a claim hint.
            if (this.entry.item().isEmpty()) {
                lore.add(CollectionModule.this.messages.component("collection.gui.unreadable"));
                return ItemBuilder.of(org.bukkit.Material.BARRIER)
                    .name(CollectionModule.this.messages.component("collection.gui.unreadable-title"))
                    .lore(lore)
                    .build();
            }

            lore.add(CollectionModule.this.messages.component("collection.gui.click-claim"));
            final org.bukkit.inventory.ItemStack item = this.entry.item().get();
            // The item's own lore is kept, followed by a blank line and then the box lore. For
            // example, an item with 2 lore lines ends with 7: its 2, a blank, then reason, stored,
            // another blank and click-claim.
            final List<Component> existing =
                item.hasItemMeta() && item.getItemMeta().hasLore()
                    ? new java.util.ArrayList<>(item.getItemMeta().lore())
                    : new java.util.ArrayList<>();
            existing.add(Component.empty());
            existing.addAll(lore);
            return ItemBuilder.copyOf(item).lore(existing).build();
        }
    }

    /**
     * Tells a player they have items waiting, once, when they join.
     */
    private record JoinNotifier(
        CollectionBoxServiceImpl service,
        MessageService messages,
        TaskService tasks
    ) implements Listener {

        @EventHandler(priority = EventPriority.MONITOR)
        public void onJoin(final PlayerJoinEvent event) {
            final UUID id = event.getPlayer().getUniqueId();
            // The count arrives later, so the player may have left by then; that case and a count
            // of zero send nothing.
            this.service.pendingCount(id).thenAcceptAsync(pending -> {
                if (pending <= 0 || !event.getPlayer().isOnline()) return;
                this.messages.send(event.getPlayer(), "collection.waiting",
                    Placeholders.number("count", pending));
            }, this.tasks.mainExecutor());
        }
    }
}
