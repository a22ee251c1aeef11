/*
 * Builds the Paper Brigadier command trees for using, listing, creating, editing and deleting
 * warps, and routes each executable node to a handler in this class. Player teleports from `/warp
 * <name>` and from the browser menu both go through `teleportTo`, while `/warp <name> <player>`
 * uses a separate staff path. Storage and teleport calls return futures, and their results are
 * handled on `tasks.mainExecutor()`, so messages and audit records are sent from that executor.
 * Attribute edits go through `editWarp`, which rebuilds the stored `Warp` with one field replaced.
 */
package studios.crown.allinone.module.warp.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.event.WarpUseEvent;
import studios.crown.allinone.api.gui.MenuService;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.api.teleport.TeleportCause;
import studios.crown.allinone.api.teleport.TeleportService;
import studios.crown.allinone.api.teleport.Warp;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;
import studios.crown.allinone.core.event.Events;
import studios.crown.allinone.core.gui.LayoutParser;
import studios.crown.allinone.core.gui.MenuStyle;
import studios.crown.allinone.core.permission.Nodes;
import studios.crown.allinone.module.warp.gui.WarpMenu;
import studios.crown.allinone.module.warp.service.WarpServiceImpl;
import studios.crown.allinone.util.Locations;

/** Brigadier definitions for warps, the warp browser and warp management. */
public final class WarpCommands {

    private final WarpServiceImpl warps;
    private final TeleportService teleport;
    private final MessageService messages;
    private final MenuService menus;
    private final MenuStyle style;
    private final LayoutParser.Layout layout;
    private final PlayerLookup lookup;
    private final AuditService audit;
    private final TaskService tasks;
    /**
     * When false, both `/warp` with no argument and `/warps` print the chat list instead of
     * opening the menu, even for players.
     */
    private final boolean guiEnabled;
    /**
     * Only handed on to `WarpMenu`; this class does not read it otherwise.
     */
    private final boolean showLocked;
    /**
     * Raw title text, parsed by `messages.parse` each time a menu is opened rather than once here.
     */
    private final String guiTitle;

    public WarpCommands(
            WarpServiceImpl warps, TeleportService teleport, MessageService messages,
            MenuService menus, MenuStyle style, LayoutParser.Layout layout, PlayerLookup lookup,
            AuditService audit, TaskService tasks, boolean guiEnabled, boolean showLocked,
            String guiTitle) {
        // Stores the collaborators as given, with no null checks or copying.
        this.warps = warps;
        this.teleport = teleport;
        this.messages = messages;
        this.menus = menus;
        this.style = style;
        this.layout = layout;
        this.lookup = lookup;
        this.audit = audit;
        this.tasks = tasks;
        this.guiEnabled = guiEnabled;
        this.showLocked = showLocked;
        this.guiTitle = guiTitle;
    }

    /** {@code /warp [warp] [player]} — bare opens the browser, otherwise a teleport. */
    public LiteralArgumentBuilder<CommandSourceStack> warp() {
        // The `player` child has its own `requires`, so senders without the others permission
        // cannot use the two-argument form, while `/warp <warp>` stays available to them.
        return Commands.literal("warp")
                .requires(stack -> Senders.has(stack, "crownstudios.warp.use"))
                .executes(this::openBrowser)
                .then(Commands.argument("warp", StringArgumentType.word())
                        .suggests(Suggestions.of(this::usableWarpNames))
                        .executes(this::warpSelf)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(stack -> Senders.has(stack, "crownstudios.warp.use.others"))
                                .suggests(Suggestions.of(stack -> lookup.visibleNames(stack.getSender())))
                                .executes(this::warpOther)));
    }

    /** {@code /setwarp <warp> [category|permission|icon|hidden]} — create or edit attributes. */
    public LiteralArgumentBuilder<CommandSourceStack> setWarp() {
        // `/setwarp <warp>` alone creates or moves the warp to the sender's position. Each
        // attribute literal needs its value argument before it runs, and for permission and
        // category the value `none` clears the field.
        return Commands.literal("setwarp")
                .requires(stack -> Senders.has(stack, "crownstudios.warp.set"))
                .then(Commands.argument("warp", StringArgumentType.word())
                        .suggests(Suggestions.of(this::allWarpNames))
                        .executes(this::createWarp)
                        .then(Commands.literal("permission")
                                .then(Commands.argument("node", StringArgumentType.word())
                                        .suggests(Suggestions.of(this::permissionSuggestions))
                                        .executes(this::setPermission)))
                        .then(Commands.literal("category")
                                .then(Commands.argument("category", StringArgumentType.word())
                                        .suggests(Suggestions.of(warps::categories))
                                        .executes(this::setCategory)))
                        .then(Commands.literal("icon")
                                .then(Commands.argument("material", StringArgumentType.word())
                                        .suggests(Suggestions.of(WarpCommands::materialNames))
                                        .executes(this::setIcon)))
                        .then(Commands.literal("hidden")
                                .then(Commands.argument("hidden", BoolArgumentType.bool())
                                        .executes(this::setHidden))));
    }

    /** {@code /delwarp <warp>}. */
    public LiteralArgumentBuilder<CommandSourceStack> delWarp() {
        // Suggests every warp name, hidden ones included, because deletion is an admin action.
        return Commands.literal("delwarp")
                .requires(stack -> Senders.has(stack, "crownstudios.warp.delete"))
                .then(Commands.argument("warp", StringArgumentType.word())
                        .suggests(Suggestions.of(this::allWarpNames))
                        .executes(this::deleteWarp));
    }

    /** {@code /warps} — opens the browser, or lists the visible warps in chat. */
    public LiteralArgumentBuilder<CommandSourceStack> warps() {
        // Shares `openBrowser` with bare `/warp` but is gated by the list permission instead of
        // the use permission.
        return Commands.literal("warps")
                .requires(stack -> Senders.has(stack, "crownstudios.warp.list"))
                .executes(this::openBrowser);
    }

    // ---- /warp -----------------------------------------------------------

    private int openBrowser(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        Optional<Player> player = Senders.player(context.getSource());
        // A non-player sender always gets the chat list, since the menu needs a player; players
        // get it only when the GUI is disabled.
        if (player.isEmpty() || !guiEnabled) {
            printList(sender);
            return Command.SINGLE_SUCCESS;
        }
        // `teleportTo` is passed as the click callback, so a menu pick goes through the same
        // world, permission and event checks as a typed `/warp <name>`.
        menus.open(player.get(), new WarpMenu(
                messages.parse(guiTitle), layout, style, warps, messages, player.get(),
                showLocked, this::teleportTo));
        return Command.SINGLE_SUCCESS;
    }

    /** Chat fallback for console senders or when the browser is disabled. */
    private void printList(CommandSender sender) {
        // Players see only `visibleTo(player)`, while console and other senders get every warp,
        // hidden ones included.
        List<Warp> visible = sender instanceof Player player
                ? warps.visibleTo(player)
                : warps.warps();
        if (visible.isEmpty()) {
            messages.send(sender, "warp.list.empty");
            return;
        }
        messages.send(sender, "warp.list.header",
                Placeholders.number("count", visible.size()));
        for (Warp warp : visible) {
            messages.send(sender, "warp.list.entry",
                    Placeholders.text("warp", warp.name()),
                    Placeholders.text("category", WarpServiceImpl.categoryOf(warp)),
                    Placeholders.text("world", warp.worldName()));
        }
    }

    /**
     * Returns 0 on any failure and `SINGLE_SUCCESS` once the teleport has been requested, before
     * it completes.
     */
    private int warpSelf(CommandContext<CommandSourceStack> context) {
        Optional<Player> player = Senders.player(context.getSource());
        if (player.isEmpty()) {
            messages.send(context.getSource().getSender(), "common.players-only");
            return 0;
        }
        Optional<Warp> warp = resolve(player.get(), context);
        if (warp.isEmpty()) {
            // `resolve` has already sent the player the reason, so nothing more is sent here.
            return 0;
        }
        teleportTo(player.get(), warp.get());
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Unlike `warpSelf`, this looks the warp up without the hidden or `isUsableBy` checks and
     * fires no `WarpUseEvent`. Access is gated only by the command's use and use-others
     * permissions.
     */
    private int warpOther(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        String name = StringArgumentType.getString(context, "warp");
        String targetName = StringArgumentType.getString(context, "player");
        Optional<Warp> warp = warps.warp(name);
        if (warp.isEmpty()) {
            messages.send(sender, "warp.not-found", Placeholders.text("warp", name));
            return 0;
        }
        Optional<Player> target = lookup.online(sender, targetName);
        if (target.isEmpty()) {
            messages.send(sender, "common.player-not-found",
                    Placeholders.text("player", targetName));
            return 0;
        }
        // `toLocation` is empty when the warp's world cannot be resolved. In that case the sender
        // is told, and the target is never touched.
        Optional<Location> destination = warp.get().toLocation();
        if (destination.isEmpty()) {
            messages.send(sender, "warp.world-unavailable",
                    Placeholders.text("warp", warp.get().name()),
                    Placeholders.text("world", warp.get().worldName()));
            return 0;
        }
        // Uses `teleportNow` with the STAFF cause, unlike the WARP path in `teleportTo`. On
        // failure neither side gets a message from this callback, and on success both the target
        // and the sender are told.
        teleport.teleportNow(target.get(), destination.get(), TeleportCause.STAFF)
                .thenAcceptAsync(result -> {
                    if (!result.isSuccess()) {
                        return;
                    }
                    messages.send(target.get(), "warp.teleported",
                            Placeholders.text("warp", warp.get().name()));
                    messages.send(sender, "warp.teleported-other",
                            Placeholders.text("warp", warp.get().name()),
                            Placeholders.text("player", target.get().getName()));
                }, tasks.mainExecutor());
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Reports a hidden warp as `warp.not-found` unless the player holds the set permission. This
     * makes a hidden name look the same as a missing one; for example, an ordinary player typing a
     * hidden warp gets exactly the not-found reply.
     */
    private Optional<Warp> resolve(Player player, CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "warp");
        Optional<Warp> warp = warps.warp(name);
        if (warp.isEmpty() || (warp.get().hidden() && !player.hasPermission("crownstudios.warp.set"))) {
            messages.send(player, "warp.not-found", Placeholders.text("warp", name));
            return Optional.empty();
        }
        // A warp that is visible but restricted gets a separate `warp.no-permission` reply, so the
        // player learns that it exists.
        if (!warp.get().isUsableBy(player)) {
            messages.send(player, "warp.no-permission",
                    Placeholders.text("warp", warp.get().name()));
            return Optional.empty();
        }
        return warp;
    }

    /**
     * Checks run in this order: world loaded, warp usable, then event not cancelled. The
     * permission check is repeated here because the menu callback reaches this method without
     * going through `resolve`.
     */
    private void teleportTo(Player player, Warp warp) {
        Optional<Location> destination = warp.toLocation();
        if (destination.isEmpty()) {
            messages.send(player, "warp.world-unavailable",
                    Placeholders.text("warp", warp.name()), Placeholders.text("world", warp.worldName()));
            return;
        }
        if (!warp.isUsableBy(player)) {
            messages.send(player, "warp.no-permission",
                    Placeholders.text("warp", warp.name()));
            return;
        }
        // The event fires only after the other checks pass, so listeners never see a warp the
        // player could not use. A cancelled event ends silently, and any message is left to the
        // listener.
        if (Events.cancelled(new WarpUseEvent(player, warp))) {
            return;
        }
        // Only success sends a message, so a failed teleport gets no reply from this method.
        teleport.teleport(player, destination.get(), TeleportCause.WARP)
                .thenAcceptAsync(result -> {
                    if (result.isSuccess()) {
                        messages.send(player, "warp.teleported",
                                Placeholders.text("warp", warp.name()));
                    }
                }, tasks.mainExecutor());
    }

    // ---- /setwarp --------------------------------------------------------

    private int createWarp(CommandContext<CommandSourceStack> context) {
        // Requires a player because the new warp's position is taken from the sender's own
        // location.
        CommandSender sender = context.getSource().getSender();
        Optional<Player> player = Senders.player(context.getSource());
        if (player.isEmpty()) {
            messages.send(sender, "common.players-only");
            return 0;
        }
        String name = StringArgumentType.getString(context, "warp");
        // The name is rejected early here, and the service can still return `INVALID_NAME`, which
        // the switch below also handles.
        if (!WarpServiceImpl.isValidName(name)) {
            messages.send(sender, "warp.invalid-name", Placeholders.text("warp", name));
            return 0;
        }
        // The location is captured when the command runs, and the same object is formatted in the
        // reply after the save completes.
        Location location = player.get().getLocation();
        warps.setWarp(name, location, player.get().getUniqueId(), sender)
                .thenAcceptAsync(result -> {
                    // Only CREATED and OVERWRITTEN write an audit record. The `default` branch
                    // reports any other result as a storage error.
                    switch (result) {
                        case CREATED -> {
                            messages.send(sender, "warp.created",
                                    Placeholders.text("warp", name),
                                    Placeholders.text("location", Locations.formatBlock(location)));
                            audit.record(sender, "WARP", name, "created");
                        }
                        case OVERWRITTEN -> {
                            messages.send(sender, "warp.moved",
                                    Placeholders.text("warp", name),
                                    Placeholders.text("location", Locations.formatBlock(location)));
                            audit.record(sender, "WARP", name, "moved");
                        }
                        case INVALID_NAME -> messages.send(sender, "warp.invalid-name",
                                Placeholders.text("warp", name));
                        case CANCELLED -> messages.send(sender, "warp.cancelled",
                                Placeholders.text("warp", name));
                        default -> messages.send(sender, "common.storage-error");
                    }
                }, tasks.mainExecutor());
        return Command.SINGLE_SUCCESS;
    }

    private int deleteWarp(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        String name = StringArgumentType.getString(context, "warp");
        // No existence check is made first, so a false result from the service is always reported
        // as `warp.not-found`.
        warps.deleteWarp(name).thenAcceptAsync(deleted -> {
            if (deleted) {
                messages.send(sender, "warp.deleted", Placeholders.text("warp", name));
                audit.record(sender, "WARP", name, "deleted");
            } else {
                messages.send(sender, "warp.not-found", Placeholders.text("warp", name));
            }
        }, tasks.mainExecutor());
        return Command.SINGLE_SUCCESS;
    }

    private int setPermission(CommandContext<CommandSourceStack> context) {
        String node = StringArgumentType.getString(context, "node");
        // `none` in any letter case clears the permission. Any other node is stored exactly as
        // typed; for example, `NONE` clears it and the reply shows the value `none`.
        boolean clear = "none".equalsIgnoreCase(node);
        return editWarp(context, "permission", clear ? "none" : node, warp -> new Warp(
                warp.name(), warp.worldName(), warp.x(), warp.y(), warp.z(), warp.yaw(), warp.pitch(),
                clear ? Optional.empty() : Optional.of(node), warp.category(), warp.icon(),
                warp.hidden(), warp.createdBy(), warp.createdAt()));
    }

    private int setCategory(CommandContext<CommandSourceStack> context) {
        // Lowercased before the comparison and before storing, so `Shops` is saved as `shops`, and
        // `None` clears the category.
        String category = StringArgumentType.getString(context, "category").toLowerCase(Locale.ROOT);
        boolean clear = "none".equals(category);
        return editWarp(context, "category", category, warp -> new Warp(
                warp.name(), warp.worldName(), warp.x(), warp.y(), warp.z(), warp.yaw(), warp.pitch(),
                warp.permission(), clear ? Optional.empty() : Optional.of(category), warp.icon(),
                warp.hidden(), warp.createdBy(), warp.createdAt()));
    }

    private int setIcon(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        String raw = StringArgumentType.getString(context, "material");
        // `matchMaterial` resolves the typed name, and non-item materials are also rejected. The
        // value stored is the enum constant's name; for example, typing `diamond_sword` stores
        // `DIAMOND_SWORD`.
        Material material = Material.matchMaterial(raw);
        if (material == null || !material.isItem()) {
            messages.send(sender, "warp.invalid-icon", Placeholders.text("material", raw));
            return 0;
        }
        String name = material.name();
        return editWarp(context, "icon", name, warp -> new Warp(
                warp.name(), warp.worldName(), warp.x(), warp.y(), warp.z(), warp.yaw(), warp.pitch(),
                warp.permission(), warp.category(), Optional.of(name), warp.hidden(),
                warp.createdBy(), warp.createdAt()));
    }

    private int setHidden(CommandContext<CommandSourceStack> context) {
        boolean hidden = BoolArgumentType.getBool(context, "hidden");
        // The value comes from `BoolArgumentType`, so only `true` or `false` reach this point, and
        // it is echoed back as that text.
        return editWarp(context, "hidden", Boolean.toString(hidden), warp -> new Warp(
                warp.name(), warp.worldName(), warp.x(), warp.y(), warp.z(), warp.yaw(), warp.pitch(),
                warp.permission(), warp.category(), warp.icon(), hidden, warp.createdBy(),
                warp.createdAt()));
    }

    /**
     * Reads the current warp, passes it through `change` to build the replacement, and saves that
     * with `warps.update`. The reply and audit use the stored name rather than the typed one, and
     * the audit text has the form `category = shops`.
     */
    private int editWarp(CommandContext<CommandSourceStack> context, String attribute,
                         String value, UnaryOperator<Warp> change) {
        CommandSender sender = context.getSource().getSender();
        String name = StringArgumentType.getString(context, "warp");
        Optional<Warp> existing = warps.warp(name);
        if (existing.isEmpty()) {
            messages.send(sender, "warp.not-found", Placeholders.text("warp", name));
            return 0;
        }
        // `change` is applied to the snapshot read just above. If the warp is altered elsewhere
        // before `update` runs, the untouched fields are written back from this snapshot.
        warps.update(change.apply(existing.get())).thenAcceptAsync(saved -> {
            if (!saved) {
                messages.send(sender, "common.storage-error");
                return;
            }
            messages.send(sender, "warp.attribute-set",
                    Placeholders.text("warp", existing.get().name()),
                    Placeholders.text("attribute", attribute),
                    Placeholders.text("value", value));
            audit.record(sender, "WARP", existing.get().name(), attribute + " = " + value);
        }, tasks.mainExecutor());
        // Returns success once the save is requested, and the outcome is reported later from the
        // callback.
        return Command.SINGLE_SUCCESS;
    }

    // ---- suggestions -----------------------------------------------------

    private Collection<String> usableWarpNames(CommandSourceStack stack) {
        // Uses the same visibility split as `printList`, so tab completion for `/warp` offers
        // players only `visibleTo` results.
        CommandSender sender = stack.getSender();
        List<Warp> candidates = sender instanceof Player player
                ? warps.visibleTo(player)
                : warps.warps();
        List<String> names = new ArrayList<>(candidates.size());
        candidates.forEach(warp -> names.add(warp.name()));
        return names;
    }

    /**
     * Lists every warp, hidden ones included, for the admin commands `/setwarp` and `/delwarp`.
     */
    private Collection<String> allWarpNames() {
        List<String> names = new ArrayList<>();
        warps.warps().forEach(warp -> names.add(warp.name()));
        return names;
    }

    private Collection<String> permissionSuggestions() {
        List<String> suggestions = new ArrayList<>();
        // `none` comes first because `setPermission` treats it as clearing the node.
        suggestions.add("none");
        // Suggests one node per existing warp, built by `Nodes.warpNode`, although any node text
        // is accepted.
        warps.warps().forEach(warp -> suggestions.add(Nodes.warpNode(warp.name())));
        return suggestions;
    }

    /**
     * Rebuilt on each suggestion request by scanning every `Material` constant and keeping only
     * items that are not legacy. Names are lowercased for typing, and `matchMaterial` in `setIcon`
     * maps them back to constants.
     */
    private static Collection<String> materialNames() {
        List<String> names = new ArrayList<>();
        for (Material material : Material.values()) {
            if (material.isItem() && !material.isLegacy()) {
                names.add(material.name().toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }
}
