/*
 * Builds the Brigadier trees for /enderchest and /invsee and runs them. Each execution first
 * requires a player sender, then resolves the target among online players. Ender chests and full
 * inventories are registered with the shared view listener and then opened directly, so the
 * listener can gate and audit clicks. The armour view instead opens a separate menu and is not
 * tracked. Executors return 1 on success and 0 on any refusal, each refusal having already
 * messaged the sender.
 */
package studios.crown.allinone.module.inventory.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Optional;

import org.bukkit.Server;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.gui.MenuService;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;
import studios.crown.allinone.core.gui.MenuStyle;
import studios.crown.allinone.module.inventory.gui.ArmourMenu;
import studios.crown.allinone.module.inventory.listener.InventoryViewListener;

/** {@code /enderchest} and {@code /invsee}. */
public final class InventoryCommands {

    private final MessageService messages;
    private final MenuService menus;
    private final MenuStyle style;
    private final PlayerLookup lookup;
    private final AuditService audit;
    /**
     * The same listener instance the module registers for events, so views tracked here are the
     * ones its click and drag handlers look up.
     */
    private final InventoryViewListener views;

    /**
     * Used only to tell an offline but known name apart from an unknown one when resolving
     * targets.
     */
    private final Server server;

    public InventoryCommands(MessageService messages, MenuService menus, MenuStyle style,
                             PlayerLookup lookup, AuditService audit,
                             InventoryViewListener views, Server server) {
        this.messages = messages;
        this.menus = menus;
        this.style = style;
        this.lookup = lookup;
        this.audit = audit;
        this.views = views;
        this.server = server;
    }

    /**
     * With no argument the sender opens their own chest. The player argument carries its own
     * stricter requirement, so senders lacking the "others" permission cannot use that branch at
     * all.
     */
    public LiteralArgumentBuilder<CommandSourceStack> enderChest() {
        return Commands.literal("enderchest")
                .requires(src -> Senders.has(src, "crownstudios.enderchest.use"))
                .executes(ctx -> openEnderChest(ctx, null))
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(src -> Senders.has(src, "crownstudios.enderchest.use.others"))
                        .suggests(Suggestions.of(src -> lookup.visibleNames(src.getSender())))
                        .executes(ctx -> openEnderChest(ctx, StringArgumentType.getString(ctx, "player"))));
    }

    /**
     * The bare literal has no executes, so a player name is required; "armour" and "armor" are two
     * spellings of the same armour-only view.
     */
    public LiteralArgumentBuilder<CommandSourceStack> invsee() {
        return Commands.literal("invsee")
                .requires(src -> Senders.has(src, "crownstudios.invsee.use"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggestions.of(src -> lookup.visibleNames(src.getSender())))
                        .executes(ctx -> openInventory(ctx, false))
                        .then(Commands.literal("armour").executes(ctx -> openInventory(ctx, true)))
                        .then(Commands.literal("armor").executes(ctx -> openInventory(ctx, true))));
    }

    // ─── ender chest ──────────────────────────────────────────────────────────

    private int openEnderChest(CommandContext<CommandSourceStack> ctx, String targetName) {
        Optional<Player> viewer = requirePlayer(ctx);
        if (viewer.isEmpty()) return 0;

        Player target;
        // A null name comes only from the no-argument branch, so the viewer is also the target.
        if (targetName == null) {
            target = viewer.get();
        } else {
            Optional<Player> found = resolve(viewer.get(), targetName);
            if (found.isEmpty()) return 0;
            target = found.get();
        }

        // Own-chest views are tracked too; the listener always allows changes when viewer and
        // target are the same player.
        views.track(new InventoryViewListener.OpenView(viewer.get().getUniqueId(), target.getUniqueId(),
                target.getName(), true));
        viewer.get().openInventory(target.getEnderChest());

        // Opening your own chest sends no message and writes no audit entry.
        if (!target.equals(viewer.get())) {
            messages.send(viewer.get(), "enderchest.opened-other",
                    Placeholders.text("player", target.getName()));
            audit.record(viewer.get(), "INVSEE_VIEW", target.getName(), "ender chest");
        }
        return 1;
    }

    // ─── inventory ────────────────────────────────────────────────────────────

    private int openInventory(CommandContext<CommandSourceStack> ctx, boolean armourOnly) {
        Optional<Player> viewer = requirePlayer(ctx);
        if (viewer.isEmpty()) return 0;

        String name = StringArgumentType.getString(ctx, "player");
        Optional<Player> found = resolve(viewer.get(), name);
        if (found.isEmpty()) return 0;

        Player target = found.get();
        // Unlike the ender chest command, inspecting yourself is refused outright.
        if (target.equals(viewer.get())) {
            messages.send(viewer.get(), "invsee.self");
            return 0;
        }
        // The exemption is checked on the target, so an exempt player cannot be inspected by
        // anyone through this command.
        if (target.hasPermission("crownstudios.invsee.exempt")) {
            messages.send(viewer.get(), "invsee.target-exempt",
                    Placeholders.text("player", target.getName()));
            return 0;
        }

        // The armour menu is not tracked, so clicks in it never reach the listener's modify checks
        // or audit.
        if (armourOnly) {
            menus.open(viewer.get(), new ArmourMenu(
                    messages.component("invsee.armour.title", Placeholders.text("player", target.getName())),
                    target.getInventory(), messages, style));
        } else {
            views.track(new InventoryViewListener.OpenView(viewer.get().getUniqueId(), target.getUniqueId(),
                    target.getName(), false));
            viewer.get().openInventory(target.getInventory());
        }

        messages.send(viewer.get(), "invsee.opened", Placeholders.text("player", target.getName()));
        // The audit detail records which view was used, "armour" or "inventory", for the same
        // INVSEE_VIEW action.
        audit.record(viewer.get(), "INVSEE_VIEW", target.getName(), armourOnly ? "armour" : "inventory");
        return 1;
    }

    /**
     * A real-time inventory view needs the target online. Offline players are not reachable through
     * this command, and the viewer is told so.
     */
    private Optional<Player> resolve(Player viewer, String name) {
        Optional<Player> online = lookup.online(viewer, name);
        if (online.isPresent()) return online;

        // Is that a player we have simply never seen, or one who is merely offline?
        boolean known = server.getOfflinePlayerIfCached(name) != null;
        messages.send(viewer, known ? "invsee.offline-not-supported" : "common.player-not-found",
                Placeholders.text("player", name));
        return Optional.empty();
    }

    /**
     * Non-player senders such as the console get "common.players-only" here, and the caller then
     * returns 0.
     */
    private Optional<Player> requirePlayer(CommandContext<CommandSourceStack> ctx) {
        Optional<Player> player = Senders.player(ctx.getSource());
        if (player.isEmpty()) {
            messages.send(ctx.getSource().getSender(), "common.players-only");
        }
        return player;
    }
}
