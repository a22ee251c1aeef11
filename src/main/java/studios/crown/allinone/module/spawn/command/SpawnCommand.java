/*
 * Builds the /spawn command tree. Bare /spawn teleports the sender, and /spawn <player> needs an
 * extra permission and targets an online player found through PlayerLookup. Both paths meet in
 * send, which uses the "default" spawn point or falls back to spawns.defaultSpawn whenever a world
 * is loaded. Self-teleports use teleport with the SPAWN cause; others use teleportNow with STAFF.
 * Messages go out only when the teleport result is COMPLETED.
 */
package studios.crown.allinone.module.spawn.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.teleport.SpawnService;
import studios.crown.allinone.api.teleport.TeleportCause;
import studios.crown.allinone.api.teleport.TeleportResult;
import studios.crown.allinone.api.teleport.TeleportService;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;

/**
 * {@code /spawn [player]}.
 */
public final class SpawnCommand {

    private final SpawnService spawns;
    private final TeleportService teleport;
    private final MessageService messages;
    private final PlayerLookup lookup;

    public SpawnCommand(SpawnService spawns, TeleportService teleport,
                        MessageService messages, PlayerLookup lookup) {
        this.spawns = spawns;
        this.teleport = teleport;
        this.messages = messages;
        this.lookup = lookup;
    }

    public LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("spawn")
                .requires(source -> Senders.has(source, "crownstudios.spawn.use"))
                .executes(this::spawnSelf)
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(source -> Senders.has(source, "crownstudios.spawn.use.others"))
                        .suggests(Suggestions.of(source -> lookup.visibleNames(source.getSender())))
                        .executes(this::spawnOther));
    }

    private int spawnSelf(CommandContext<CommandSourceStack> context) {
        Optional<Player> player = Senders.player(context.getSource());
        if (player.isEmpty()) {
            messages.send(context.getSource().getSender(), "common.players-only");
            return 0;
        }
        send(player.get(), player.get(), false);
        return 1;
    }

    private int spawnOther(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        String name = StringArgumentType.getString(context, "player");
        // The sender is passed along, so the lookup can depend on who is asking.
        Optional<Player> target = lookup.online(sender, name);
        if (target.isEmpty()) {
            messages.send(sender, "common.player-not-found", Placeholders.text("player", name));
            return 0;
        }
        // forOther stays true even when a player names themselves, so that case uses teleportNow
        // with the STAFF cause.
        send(sender, target.get(), true);
        return 1;
    }

    private void send(CommandSender actor, Player target, boolean forOther) {
        // Always looks up the "default" key, whatever spawn-key is set in the module config.
        Optional<Location> destination = spawns.spawn("default");
        // A missing "default" point only fails when no world is loaded; otherwise
        // spawns.defaultSpawn supplies the location.
        if (destination.isEmpty() && !hasFallback()) {
            messages.send(actor, "spawn.no-spawn-set");
            return;
        }
        Location location = destination.orElseGet(spawns::defaultSpawn);
        CompletableFuture<TeleportResult> result = forOther
                ? teleport.teleportNow(target, location, TeleportCause.STAFF)
                : teleport.teleport(target, location, TeleportCause.SPAWN);
        // If the future completes exceptionally, announce is skipped and nobody is told.
        result.thenAccept(outcome -> announce(actor, target, forOther, outcome));
    }

    private void announce(CommandSender actor, Player target, boolean forOther, TeleportResult outcome) {
        // Only a completed teleport is announced.
        if (outcome != TeleportResult.COMPLETED) {
            return;
        }
        messages.send(target, "spawn.teleported");
        // Example: the console running /spawn Steve messages Steve and then the console; a player
        // targeting themselves gets only the first message.
        if (forOther && !actor.equals(target)) {
            messages.send(actor, "spawn.teleported-other", Placeholders.text("player", target.getName()));
        }
    }

    private boolean hasFallback() {
        // True whenever at least one world is loaded.
        return !Bukkit.getWorlds().isEmpty();
    }
}
