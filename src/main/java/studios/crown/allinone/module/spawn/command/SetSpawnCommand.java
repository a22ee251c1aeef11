/*
 * Builds the /setspawn command tree. Bare /setspawn sets the "default" point, /setspawn <name>
 * sets a named one, and /setspawn delete <name> removes one. Names are normalised with
 * Text.normalise, then must be 1 to 32 characters of a-z, 0-9, underscore or hyphen, and must not
 * be reserved. Setting stores the player's current location, confirms it and writes an audit
 * entry. Deleting is asynchronous and replies only once its future completes.
 */
package studios.crown.allinone.module.spawn.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Optional;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;
import studios.crown.allinone.module.spawn.service.SpawnServiceImpl;
import studios.crown.allinone.util.Locations;
import studios.crown.allinone.util.Text;

/**
 * {@code /setspawn [name]}.
 */
public final class SetSpawnCommand {

    // Keys that would otherwise be ambiguous with the command's own subcommands.
    private static final Set<String> RESERVED = Set.of("delete");
    /**
     * Applies to the normalised key, not the raw input.
     */
    private static final int MAX_KEY_LENGTH = 32;

    private final SpawnServiceImpl spawns;
    private final MessageService messages;
    private final AuditService audit;

    public SetSpawnCommand(SpawnServiceImpl spawns, MessageService messages, AuditService audit) {
        this.spawns = spawns;
        this.messages = messages;
        this.audit = audit;
    }

    public LiteralArgumentBuilder<CommandSourceStack> build() {
        // Every branch, delete included, needs the crownstudios.spawn.set permission; because the
        // "delete" literal sits beside the name argument, a name of "delete" would always be
        // parsed as the subcommand.
        return Commands.literal("setspawn")
                .requires(source -> Senders.has(source, "crownstudios.spawn.set"))
                // Bare /setspawn sets the "default" spawn.
                .executes(context -> set(context, "default"))
                .then(Commands.literal("delete")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests(Suggestions.of(spawns::keys))
                                .executes(this::delete)))
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(context -> set(context, StringArgumentType.getString(context, "name"))));
    }

    /**
     * Only players can set a point, since the stored location is the sender's own position.
     */
    private int set(CommandContext<CommandSourceStack> context, String rawKey) {
        CommandSender sender = context.getSource().getSender();
        Optional<Player> player = Senders.player(context.getSource());
        if (player.isEmpty()) {
            messages.send(sender, "common.players-only");
            return 0;
        }

        // Validation runs on the normalised key, but a rejection echoes the raw input so the
        // sender sees what they typed.
        String key = Text.normalise(rawKey);
        String rejection = validate(key);
        if (rejection != null) {
            messages.send(sender, rejection, Placeholders.text("name", rawKey));
            return 0;
        }

        spawns.setSpawn(key, player.get().getLocation(), sender);
        messages.send(sender, "spawn.set.success",
                Placeholders.text("name", key),
                Placeholders.text("location", Locations.formatBlock(player.get().getLocation())));
        // The audit detail is the block-formatted location followed by the world name.
        audit.record(sender, "SPAWN_SET", key,
                Locations.formatBlock(player.get().getLocation()) + " in " + player.get().getWorld().getName());
        return 1;
    }

    /**
     * Unlike set, deletion skips validate and the players-only check, so the console can delete
     * any normalised key.
     */
    private int delete(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        String rawKey = StringArgumentType.getString(context, "name");
        String key = Text.normalise(rawKey);

        // The command returns 1 at once; whether anything was removed is only known when the
        // future completes.
        spawns.deleteSpawn(key).thenAccept(removed -> {
            if (removed) {
                messages.send(sender, "spawn.deleted", Placeholders.text("name", key));
                // Deletions are audited under the same SPAWN_SET action, with "deleted" as the
                // detail.
                audit.record(sender, "SPAWN_SET", key, "deleted");
            } else {
                messages.send(sender, "spawn.not-found", Placeholders.text("name", rawKey));
            }
        });
        return 1;
    }

    /**
     * Returns null for a valid key, otherwise the message key to send. Checks run in order:
     * length, then reserved, then pattern; examples: an empty string and 33 characters fail on
     * length, "delete" is reserved, and "my spawn" fails the pattern on its space.
     */
    private static String validate(String key) {
        if (key.isEmpty() || key.length() > MAX_KEY_LENGTH) {
            return "spawn.invalid-name";
        }
        if (RESERVED.contains(key)) {
            return "spawn.reserved-name";
        }
        return key.matches("[a-z0-9_-]+") ? null : "spawn.invalid-name";
    }
}
