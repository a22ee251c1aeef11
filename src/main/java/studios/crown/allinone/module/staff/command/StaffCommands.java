package studios.crown.allinone.module.staff.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;
import studios.crown.allinone.module.staff.service.VanishServiceImpl;
import studios.crown.allinone.util.Text;

/**
 * The three staff tools, registered under {@code /broadcast}, {@code /sudo}, and
 * {@code /vanish}. The command handlers are thin: they parse the input, delegate to
 * the vanish service or the server, send a localized reply, including the refusal for
 * an exempt or absent target, and write an audit record.
 *
 * <p>The console can run any of these except {@code /vanish} with no target, which
 * names the console itself and is refused as not a player.
 */
public final class StaffCommands {

    private static final String CHAT_PREFIX = "c:";

    private final VanishServiceImpl vanish;
    private final MessageService messages;
    private final AuditService audit;
    private final PlayerLookup lookup;
    private final Server server;
    private final Optional<Sound> broadcastSound;
    private final boolean requireActorPermission;

    public StaffCommands(
            final VanishServiceImpl vanish,
            final MessageService messages,
            final AuditService audit,
            final PlayerLookup lookup,
            final Server server,
            final Optional<Sound> broadcastSound,
            final boolean requireActorPermission) {
        this.vanish = vanish;
        this.messages = messages;
        this.audit = audit;
        this.lookup = lookup;
        this.server = server;
        this.broadcastSound = broadcastSound;
        this.requireActorPermission = requireActorPermission;
    }

    /** {@code /broadcast <message>}. */
    public LiteralArgumentBuilder<CommandSourceStack> broadcast() {
        return Commands.literal("broadcast")
                .requires(s -> Senders.has(s, "crownstudios.broadcast.use"))
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(this::broadcastMessage));
    }

    /** {@code /sudo <player> <action>}. */
    public LiteralArgumentBuilder<CommandSourceStack> sudo() {
        return Commands.literal("sudo")
                .requires(s -> Senders.has(s, "crownstudios.sudo.use"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggestions.of(s -> lookup.visibleNames(s.getSender())))
                        .then(Commands.argument("action", StringArgumentType.greedyString())
                                .executes(this::sudoPlayer)));
    }

    /** {@code /vanish}, {@code /vanish <on|off>} and {@code /vanish <on|off> <player>}. */
    public LiteralArgumentBuilder<CommandSourceStack> vanish() {
        return Commands.literal("vanish")
                .requires(s -> Senders.has(s, "crownstudios.vanish.use"))
                .executes(context -> toggleVanish(context, null, null))
                .then(Commands.argument("state", StringArgumentType.word())
                        .suggests(Suggestions.literals("on", "off"))
                        .executes(context -> toggleVanish(
                                context, null, StringArgumentType.getString(context, "state")))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(s -> Senders.has(
                                        s, "crownstudios.vanish.use.others"))
                                .suggests(Suggestions.of(s -> lookup.visibleNames(s.getSender())))
                                .executes(context -> toggleVanish(
                                        context,
                                        StringArgumentType.getString(context, "player"),
                                        StringArgumentType.getString(context, "state")))));
    }

    // --- /broadcast ---

    private int broadcastMessage(final CommandContext<CommandSourceStack> context) {
        final CommandSender sender = context.getSource().getSender();
        final String raw = StringArgumentType.getString(context, "message").trim();
        if (raw.isEmpty()) {
            this.messages.send(sender, "broadcast.empty");
            return 0;
        }

        final TagResolver body = sender.hasPermission("crownstudios.broadcast.format")
                ? Placeholders.formatted("message", raw)
                : Placeholders.text("message", raw);
        final Component rendered = this.messages.component(
                "broadcast.format", body, Placeholders.text("sender", sender.getName()));

        for (final Player online : this.server.getOnlinePlayers()) {
            online.sendMessage(rendered);
            this.broadcastSound.ifPresent(online::playSound);
        }
        // The console never appears in getOnlinePlayers(), so it is told separately.
        this.server.getConsoleSender().sendMessage(rendered);

        this.audit.record(sender, "BROADCAST", null, Text.truncate(raw, 200));
        return 1;
    }

    // --- /sudo ---

    private int sudoPlayer(final CommandContext<CommandSourceStack> context) {
        final CommandSender actor = context.getSource().getSender();
        final String name = StringArgumentType.getString(context, "player");
        final String action = StringArgumentType.getString(context, "action").trim();

        final Optional<Player> resolved = this.lookup.online(actor, name);
        if (resolved.isEmpty()) {
            this.messages.send(actor, "common.player-not-found", Placeholders.text("player", name));
            return 0;
        }
        final Player target = resolved.get();

        if (target.equals(actor)) {
            this.messages.send(actor, "sudo.self");
            return 0;
        }

        // Exempt players and other sudo users cannot be targeted.
        if (target.hasPermission("crownstudios.sudo.exempt")
                || target.hasPermission("crownstudios.sudo.use")) {
            this.messages.send(actor, "sudo.exempt", Placeholders.text("player", target.getName()));
            this.audit.record(actor, "SUDO", target.getName(),
                    "REFUSED (exempt): " + Text.truncate(action, 200));
            return 0;
        }

        if (action.isEmpty()) {
            this.messages.send(actor, "sudo.empty");
            return 0;
        }

        // "c:" forces chat, so a message may itself begin with "/".
        if (action.toLowerCase(Locale.ROOT).startsWith(CHAT_PREFIX)) {
            final String chat = action.substring(CHAT_PREFIX.length()).trim();
            if (chat.isEmpty()) {
                this.messages.send(actor, "sudo.empty");
                return 0;
            }
            this.audit.record(actor, "SUDO", target.getName(), "CHAT: " + Text.truncate(chat, 200));
            target.chat(chat);
            this.messages.send(actor, "sudo.executed-chat",
                    Placeholders.text("player", target.getName()), Placeholders.text("message", chat));
            return 1;
        }

        final String command = action.startsWith("/") ? action.substring(1) : action;

        // Dispatching as the target with no rank check would give the actor every
        // permission the target holds. So when the actor cannot run it, the command
        // is not run. A command registered with no permission node is taken to be
        // open to all; only a command the actor may not use is refused.
        if (this.requireActorPermission && !this.actorMayRun(actor, command)) {
            this.messages.send(actor, "sudo.no-permission-for-command", Placeholders.text("command", command));
            this.audit.record(actor, "SUDO", target.getName(),
                    "REFUSED (actor lacks permission): " + Text.truncate(command, 200));
            return 0;
        }

        // Recorded before dispatch, whether or not it succeeds.
        this.audit.record(actor, "SUDO", target.getName(), "COMMAND: " + Text.truncate(command, 200));

        final boolean dispatched = this.server.dispatchCommand(target, command);
        this.messages.send(actor,
                dispatched ? "sudo.executed" : "sudo.unknown-command",
                Placeholders.text("player", target.getName()),
                Placeholders.text("command", command));
        return dispatched ? 1 : 0;
    }

    /**
     * {@code true} when the actor may run the command. A command with no permission
     * node is open to all, and one the server does not know about is treated as open.
     */
    private boolean actorMayRun(final CommandSender actor, final String fullCommand) {
        final String label = fullCommand.split(" ", 2)[0];
        final Command command = this.server.getCommandMap().getCommand(label);
        if (command == null || command.getPermission() == null) {
            return true;
        }
        return command.testPermissionSilent(actor);
    }

    // --- /vanish ---

    private int toggleVanish(
            final CommandContext<CommandSourceStack> context, final String targetName, final String state) {
        final CommandSender actor = context.getSource().getSender();

        final Player target;
        if (targetName == null) {
            final Optional<Player> self = Senders.player(context.getSource());
            if (self.isEmpty()) {
                this.messages.send(actor, "common.players-only");
                return 0;
            }
            target = self.get();
        } else {
            final Optional<Player> resolved = this.lookup.online(actor, targetName);
            if (resolved.isEmpty()) {
                this.messages.send(actor, "common.player-not-found", Placeholders.text("player", targetName));
                return 0;
            }
            target = resolved.get();
        }

        final boolean currently = this.vanish.isVanished(target.getUniqueId());
        final boolean wanted;
        if (state == null) {
            wanted = !currently;
        } else if ("on".equalsIgnoreCase(state)) {
            wanted = true;
        } else if ("off".equalsIgnoreCase(state)) {
            wanted = false;
        } else {
            this.messages.send(actor, "common.invalid-toggle", Placeholders.text("value", state));
            return 0;
        }

        if (!this.vanish.setVanished(target, wanted)) {
            this.messages.send(actor,
                    wanted ? "vanish.already-enabled" : "vanish.already-disabled",
                    Placeholders.text("player", target.getName()));
            return 0;
        }

        this.messages.send(target, wanted ? "vanish.enabled" : "vanish.disabled");
        if (!target.equals(actor)) {
            this.messages.send(actor,
                    wanted ? "vanish.enabled-other" : "vanish.disabled-other",
                    Placeholders.text("player", target.getName()));
        }
        this.audit.record(actor, "VANISH", target.getName(), wanted ? "enabled" : "disabled");
        return 1;
    }
}
