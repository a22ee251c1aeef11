/*
 * Builds the Brigadier command trees for /home, /sethome, /delhome and /homes, each gated by a
 * permission node, with an extra player argument on home, delhome and homes that needs a separate
 * ".others" permission. Handlers resolve the sender, read or change homes through the home
 * service, and report through message keys, menus or teleports. Results of storage, profile and
 * teleport futures are continued on tasks.mainExecutor(), so messaging, menu opening and teleports
 * run from that executor. Commands that target another player go through withOwner, which prefers
 * an online match and otherwise runs a rate-limited profile lookup by name.
 */
package studios.crown.allinone.module.home.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.event.HomeTeleportEvent;
import studios.crown.allinone.api.gui.MenuService;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.player.PlayerProfile;
import studios.crown.allinone.api.player.ProfileService;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.api.teleport.Home;
import studios.crown.allinone.api.teleport.TeleportCause;
import studios.crown.allinone.api.teleport.TeleportService;
import studios.crown.allinone.core.cache.Cooldowns;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;
import studios.crown.allinone.core.event.Events;
import studios.crown.allinone.core.gui.ConfirmationMenu;
import studios.crown.allinone.core.gui.ItemBuilder;
import studios.crown.allinone.core.gui.LayoutParser;
import studios.crown.allinone.core.gui.MenuStyle;
import studios.crown.allinone.module.home.config.HomeSettings;
import studios.crown.allinone.module.home.gui.HomeMenu;
import studios.crown.allinone.module.home.service.HomeServiceImpl;
import studios.crown.allinone.util.Locations;

/** The four home commands: home, sethome, delhome and homes. */
public final class HomeCommands {

    /**
     * Cooldown key under which offline owner lookups are tracked in lookupLimit, one entry per
     * sender id.
     */
    private static final String LOOKUP_KEY = "home.others-lookup";

    private final HomeServiceImpl homes;
    private final TeleportService teleport;
    private final ProfileService profiles;
    private final MessageService messages;
    private final MenuService menus;
    private final MenuStyle style;
    private final LayoutParser.Layout layout;
    private final PlayerLookup lookup;
    private final AuditService audit;
    private final TaskService tasks;
    /**
     * Holds the per-sender remaining time for offline lookups; lookupCooldown is the length
     * started before each such lookup.
     */
    private final Cooldowns lookupLimit;
    private final Duration lookupCooldown;
    /**
     * Name used when /sethome is run with no argument; /delhome has no such fallback.
     */
    private final String defaultHomeName;

    public HomeCommands(HomeServiceImpl homes, TeleportService teleport, ProfileService profiles,
                        MessageService messages, MenuService menus, MenuStyle style,
                        LayoutParser.Layout layout, PlayerLookup lookup, AuditService audit, TaskService tasks,
                        Cooldowns lookupLimit, Duration lookupCooldown, String defaultHomeName) {
        this.homes = homes;
        this.teleport = teleport;
        this.profiles = profiles;
        this.messages = messages;
        this.menus = menus;
        this.style = style;
        this.layout = layout;
        this.lookup = lookup;
        this.audit = audit;
        this.tasks = tasks;
        this.lookupLimit = lookupLimit;
        this.lookupCooldown = lookupCooldown;
        this.defaultHomeName = defaultHomeName;
    }

    /**
     * Argument order is name then player, so "/home base Steve" targets Steve's home "base";
     * word() limits each argument to a single token without spaces.
     */
    public LiteralArgumentBuilder<CommandSourceStack> home() {
        return Commands.literal("home")
                .requires(source -> Senders.has(source, "crownstudios.home.use"))
                .executes(this::homeDefault)
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(Suggestions.of(this::ownHomeNames))
                        .executes(this::homeNamed)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(source -> Senders.has(source, "crownstudios.home.use.others"))
                                .suggests(Suggestions.of(source -> lookup.visibleNames(source.getSender())))
                                .executes(this::homeOfOther)));
    }

    /**
     * Both branches funnel into setHome(context, name), the bare form passing defaultHomeName.
     */
    public LiteralArgumentBuilder<CommandSourceStack> setHome() {
        return Commands.literal("sethome")
                .requires(source -> Senders.has(source, "crownstudios.home.set"))
                .executes(context -> setHome(context, defaultHomeName))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(Suggestions.of(this::ownHomeNames))
                        .executes(context -> setHome(context, StringArgumentType.getString(context, "name"))));
    }

    /**
     * The literal node has no executes of its own, so a name argument is required for both the own
     * and the others form.
     */
    public LiteralArgumentBuilder<CommandSourceStack> delHome() {
        return Commands.literal("delhome")
                .requires(source -> Senders.has(source, "crownstudios.home.delete"))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(Suggestions.of(this::ownHomeNames))
                        .executes(this::deleteOwn)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(source -> Senders.has(source, "crownstudios.home.delete.others"))
                                .suggests(Suggestions.of(source -> lookup.visibleNames(source.getSender())))
                                .executes(this::deleteOther)));
    }

    /**
     * Without an argument the sender's own homes are listed; with one, another player's homes,
     * which also works from the console.
     */
    public LiteralArgumentBuilder<CommandSourceStack> homes() {
        return Commands.literal("homes")
                .requires(source -> Senders.has(source, "crownstudios.home.list"))
                .executes(this::listOwn)
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(source -> Senders.has(source, "crownstudios.home.list.others"))
                        .suggests(Suggestions.of(source -> lookup.visibleNames(source.getSender())))
                        .executes(this::listOther));
    }

    // ---------------------------------------------------------------- /home

    private int homeDefault(CommandContext<CommandSourceStack> context) {
        // Zero homes sends the empty-list message, exactly one teleports straight to it, and two
        // or more open the browser for the sender's own homes with no preloaded list.
        Optional<Player> player = requirePlayer(context);
        if (player.isEmpty()) {
            return 0;
        }
        List<Home> owned = homes.homes(player.get().getUniqueId());
        if (owned.isEmpty()) {
            messages.send(player.get(), "home.list.empty");
            return 0;
        }
        if (owned.size() == 1) {
            teleportTo(player.get(), owned.getFirst());
            return 1;
        }
        openBrowser(player.get(), player.get().getUniqueId(), true, List.of());
        return 1;
    }

    private int homeNamed(CommandContext<CommandSourceStack> context) {
        Optional<Player> player = requirePlayer(context);
        if (player.isEmpty()) {
            return 0;
        }
        String name = StringArgumentType.getString(context, "name");
        // Looked up by the service; any case handling of the name is left to homes.home.
        Optional<Home> home = homes.home(player.get().getUniqueId(), name);
        if (home.isEmpty()) {
            messages.send(player.get(), "home.not-found", Placeholders.text("home", name));
            return 0;
        }
        teleportTo(player.get(), home.get());
        return 1;
    }

    private int homeOfOther(CommandContext<CommandSourceStack> context) {
        Optional<Player> player = requirePlayer(context);
        if (player.isEmpty()) {
            return 0;
        }
        String name = StringArgumentType.getString(context, "name");
        String ownerName = StringArgumentType.getString(context, "player");
        // The owner's homes come back from a future, and matching here ignores case and takes the
        // first hit, so "Base" finds a home stored as "base". The method returns 1 at once because
        // the outcome arrives later.
        withOwner(player.get(), ownerName, owner -> homes.homesOf(owner).thenAcceptAsync(owned -> {
            Optional<Home> match = owned.stream()
                    .filter(home -> home.name().equalsIgnoreCase(name))
                    .findFirst();
            if (match.isEmpty()) {
                messages.send(player.get(), "home.not-found-other",
                        Placeholders.text("home", name), Placeholders.text("player", ownerName));
                return;
            }
            teleportTo(player.get(), match.get());
        }, tasks.mainExecutor()));
        return 1;
    }

    // ------------------------------------------------------------- /sethome

    private int setHome(CommandContext<CommandSourceStack> context, String name) {
        Optional<Player> player = requirePlayer(context);
        if (player.isEmpty()) {
            return 0;
        }
        Player actor = player.get();
        HomeSettings settings = homes.settings();
        // Name validity is checked first, then the world, so an invalid name is reported even in a
        // disabled world.
        if (!settings.isValidName(name)) {
            messages.send(actor, "home.invalid-name", Placeholders.text("home", name),
                    Placeholders.number("max", settings.maxNameLength()));
            return 0;
        }
        if (!settings.allowsWorld(actor.getWorld().getName())) {
            messages.send(actor, "home.world-disabled", Placeholders.text("world", actor.getWorld().getName()));
            return 0;
        }

        // A confirmation menu is shown only when the name already exists and the setting asks for
        // it; otherwise applySetHome runs at once and the service reports OVERWRITTEN itself.
        boolean exists = homes.home(actor.getUniqueId(), name).isPresent();
        if (exists && settings.confirmOverwrite()) {
            confirmOverwrite(actor, name);
            return 1;
        }
        applySetHome(actor, name);
        return 1;
    }

    /**
     * Confirming runs applySetHome, which reads the player's location at that moment, not when the
     * command was typed; cancelling only sends the cancelled message.
     */
    private void confirmOverwrite(Player actor, String name) {
        menus.open(actor, new ConfirmationMenu(
                messages.component("home.gui.confirm-overwrite-title"),
                messages.component("home.gui.confirm-overwrite-question", Placeholders.text("home", name)),
                ItemBuilder.of(Material.RED_BED).name(messages.component("home.gui.entry",
                        Placeholders.text("home", name))).hideDetails().build(),
                messages, style,
                () -> applySetHome(actor, name),
                () -> messages.send(actor, "home.set.cancelled", Placeholders.text("home", name))));
    }

    private void applySetHome(Player actor, String name) {
        // The location is captured once so the coordinates in the reply match the ones passed to
        // the service.
        Location location = actor.getLocation();
        homes.setHome(actor, name, location).thenAcceptAsync(result -> {
            // The service repeats its own checks, so limit, name and world failures can still
            // arrive here; FAILED and any value not listed fall back to the storage error message.
            switch (result) {
                case CREATED -> messages.send(actor, "home.set.success",
                        Placeholders.text("home", name),
                        Placeholders.text("location", Locations.formatBlock(location)));
                case OVERWRITTEN -> messages.send(actor, "home.set.overwritten",
                        Placeholders.text("home", name),
                        Placeholders.text("location", Locations.formatBlock(location)));
                case LIMIT_REACHED -> messages.send(actor, "home.limit-reached",
                        Placeholders.number("limit", homes.limitFor(actor)));
                case INVALID_NAME -> messages.send(actor, "home.invalid-name",
                        Placeholders.text("home", name),
                        Placeholders.number("max", homes.settings().maxNameLength()));
                case WORLD_DISABLED -> messages.send(actor, "home.world-disabled",
                        Placeholders.text("world", actor.getWorld().getName()));
                case CANCELLED -> messages.send(actor, "home.set.cancelled", Placeholders.text("home", name));
                case FAILED -> messages.send(actor, "common.storage-error");
                default -> messages.send(actor, "common.storage-error");
            }
        }, tasks.mainExecutor());
    }

    // ------------------------------------------------------------ /delhome

    private int deleteOwn(CommandContext<CommandSourceStack> context) {
        Optional<Player> player = requirePlayer(context);
        if (player.isEmpty()) {
            return 0;
        }
        String name = StringArgumentType.getString(context, "name");
        Player actor = player.get();
        // Existence is checked beforehand, so a false result from deleteHome is reported as a
        // storage error rather than as a missing home.
        if (homes.home(actor.getUniqueId(), name).isEmpty()) {
            messages.send(actor, "home.not-found", Placeholders.text("home", name));
            return 0;
        }
        homes.deleteHome(actor.getUniqueId(), name, actor).thenAcceptAsync(deleted -> messages.send(actor,
                deleted ? "home.deleted" : "common.storage-error", Placeholders.text("home", name)),
                tasks.mainExecutor());
        return 1;
    }

    /**
     * Works for any sender, including the console, since no player is required.
     */
    private int deleteOther(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        String name = StringArgumentType.getString(context, "name");
        String ownerName = StringArgumentType.getString(context, "player");
        // The delete is started through tasks.runSync; with no prior existence check, a false
        // result is reported as not found, and the audit record is written only after a successful
        // delete.
        withOwner(sender, ownerName, owner -> tasks.runSync(() -> homes.deleteHome(owner, name, sender)
                .thenAcceptAsync(deleted -> {
                    if (deleted) {
                        messages.send(sender, "home.deleted-other",
                                Placeholders.text("home", name), Placeholders.text("player", ownerName));
                        audit.record(sender, "HOME_DELETE_OTHERS", ownerName, name);
                    } else {
                        messages.send(sender, "home.not-found-other",
                                Placeholders.text("home", name), Placeholders.text("player", ownerName));
                    }
                }, tasks.mainExecutor())));
        return 1;
    }

    // --------------------------------------------------------------- /homes

    private int listOwn(CommandContext<CommandSourceStack> context) {
        Optional<Player> player = requirePlayer(context);
        if (player.isEmpty()) {
            return 0;
        }
        openBrowser(player.get(), player.get().getUniqueId(), true, List.of());
        return 1;
    }

    private int listOther(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        String ownerName = StringArgumentType.getString(context, "player");
        // An empty list is reported before any GUI or chat output is chosen.
        withOwner(sender, ownerName, owner -> homes.homesOf(owner).thenAcceptAsync(owned -> {
            if (owned.isEmpty()) {
                messages.send(sender, "home.list.empty-other", Placeholders.text("player", ownerName));
                return;
            }
            // The menu opens only for player senders with the GUI enabled; the console, or any
            // sender with the GUI off, gets the chat list.
            if (sender instanceof Player viewer && homes.settings().guiEnabled()) {
                openBrowser(viewer, owner, false, owned);
                return;
            }
            printList(sender, ownerName, owned);
        }, tasks.mainExecutor()));
        return 1;
    }

    /**
     * Sends a header with the home count, then one line per home, using a separate message key for
     * homes whose isAvailable() is false.
     */
    private void printList(CommandSender sender, String ownerName, List<Home> owned) {
        messages.send(sender, "home.list.header", Placeholders.text("player", ownerName),
                Placeholders.number("count", owned.size()));
        for (Home home : owned) {
            messages.send(sender, home.isAvailable() ? "home.list.entry" : "home.list.unavailable",
                    Placeholders.text("home", home.name()),
                    Placeholders.text("world", home.worldName()),
                    Placeholders.text("coordinates", home.blockSummary()));
        }
    }

    // ---------------------------------------------------------------- GUI

    private void openBrowser(Player viewer, UUID owner, boolean own, List<Home> loaded) {
        // With the GUI off, the homes are read again from the service and printed in chat with the
        // viewer's name as the player placeholder, ignoring the passed list.
        if (!homes.settings().guiEnabled()) {
            List<Home> owned = homes.homes(owner);
            if (owned.isEmpty()) {
                messages.send(viewer, "home.list.empty");
                return;
            }
            printList(viewer, viewer.getName(), owned);
            return;
        }
        menus.open(viewer, new HomeMenu(
                messages.parse(homes.settings().guiTitle()),
                layout, style, homes, messages, menus, owner, loaded,
                own && viewer.hasPermission("crownstudios.home.delete"),
                this::teleportTo,
                (clicker, home) -> homes.deleteHome(owner, home.name(), clicker).thenAcceptAsync(deleted -> {
                    messages.send(clicker, deleted ? "home.deleted" : "common.storage-error",
                            Placeholders.text("home", home.name()));
                    openBrowser(clicker, owner, own, loaded);
                }, tasks.mainExecutor())));
    }

    // ------------------------------------------------------------- internals

    /** Sends a player to a saved home. */
    private void teleportTo(Player player, Home home) {
        // Checks run in order: the home must resolve to a location, then the cross-world rule,
        // then the event; the first failure stops the teleport.
        Optional<Location> destination = home.toLocation();
        if (destination.isEmpty()) {
            messages.send(player, "home.world-unavailable",
                    Placeholders.text("home", home.name()), Placeholders.text("world", home.worldName()));
            return;
        }
        if (!homes.settings().allowCrossWorld() && !player.getWorld().getName().equals(home.worldName())) {
            messages.send(player, "home.cross-world-denied", Placeholders.text("world", home.worldName()));
            return;
        }
        // A listener that cancels the event stops the teleport with no message from here.
        if (Events.cancelled(new HomeTeleportEvent(player, home))) {
            return;
        }
        // Only a successful result produces a message; an unsuccessful one is not reported here.
        teleport.teleport(player, destination.get(), TeleportCause.HOME).thenAcceptAsync(result -> {
            if (result.isSuccess()) {
                messages.send(player, "home.teleported", Placeholders.text("home", home.name()));
            }
        }, tasks.mainExecutor());
    }

    private void withOwner(CommandSender sender, String ownerName, Consumer<UUID> action) {
        // An online match runs the action immediately, on the calling thread, and never touches
        // the cooldown.
        Optional<Player> online = lookup.online(sender, ownerName);
        if (online.isPresent()) {
            action.accept(online.get().getUniqueId());
            return;
        }
        // Every non-player sender maps to the same constant id, so they all share one cooldown
        // entry.
        UUID senderId = sender instanceof Player player ? player.getUniqueId() : new UUID(0, 0);
        Optional<Duration> waiting = lookupLimit.remaining(senderId, LOOKUP_KEY);
        if (waiting.isPresent()) {
            messages.send(sender, "common.rate-limited", Placeholders.duration("time", waiting.get()));
            return;
        }
        // The cooldown starts before the lookup, so a lookup that finds nobody still uses it up;
        // with a 5 second cooldown, a second offline lookup 2 seconds later is refused with about
        // 3 seconds remaining.
        lookupLimit.start(senderId, LOOKUP_KEY, lookupCooldown);
        profiles.lookupByName(ownerName).thenAcceptAsync(profile -> {
            if (profile.isEmpty()) {
                messages.send(sender, "common.player-not-found", Placeholders.text("player", ownerName));
                return;
            }
            // Cannot throw, because the empty case returned above.
            action.accept(profile.map(PlayerProfile::uuid).orElseThrow());
        }, tasks.mainExecutor());
    }

    /**
     * Sends the players-only message itself, so callers only need to return 0 on empty.
     */
    private Optional<Player> requirePlayer(CommandContext<CommandSourceStack> context) {
        Optional<Player> player = Senders.player(context.getSource());
        if (player.isEmpty()) {
            messages.send(context.getSource().getSender(), "common.players-only");
        }
        return player;
    }

    /**
     * Tab suggestions for the sender's own home names, in the order the service returns them;
     * non-player sources get an empty list.
     */
    private Collection<String> ownHomeNames(CommandSourceStack source) {
        return Senders.playerId(source).<Collection<String>>map(id -> {
            List<String> names = new ArrayList<>();
            homes.homes(id).forEach(home -> names.add(home.name()));
            return names;
        }).orElse(List.of());
    }
}
