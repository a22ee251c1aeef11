/*
 * Builds the Brigadier trees for the teleport-request commands and turns the service's result
 * enums into player messages. tpa and tpahere both go through request and differ only in the
 * Direction they pass. tpaccept and tpdeny both go through respond, which picks either the newest
 * pending request or one matched by sender name. tpatoggle flips the per-player tpa-accepting flag
 * in PlayerDataService and clears pending requests when it turns off. Every handler answers a
 * non-player source with common.players-only and returns 0.
 */
package studios.crown.allinone.module.tpa.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.teleport.TeleportRequest;
import studios.crown.allinone.api.teleport.TeleportRequestService;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;
import studios.crown.allinone.module.tpa.service.TeleportRequestServiceImpl;

/** {@code /tpa}, {@code /tpahere}, {@code /tpaccept}, {@code /tpdeny} and {@code /tpatoggle}. */
public final class TpaCommands {

    /**
     * Same instance that the module's sweep task and quit listener use, so requests can vanish
     * between a lookup here and the later accept or deny.
     */
    private final TeleportRequestServiceImpl requests;
    private final MessageService messages;
    private final PlayerLookup lookup;
    private final PlayerDataService playerData;

    public TpaCommands(TeleportRequestServiceImpl requests, MessageService messages,
                       PlayerLookup lookup, PlayerDataService playerData) {
        this.requests = requests;
        this.messages = messages;
        this.lookup = lookup;
        this.playerData = playerData;
    }

    public LiteralArgumentBuilder<CommandSourceStack> toggle() {
        return Commands.literal("tpatoggle")
            .requires(source -> Senders.has(source, "crownstudios.tpa.accept"))
            .executes(context -> {
                Optional<Player> player = Senders.player(context.getSource());
                if (player.isEmpty()) {
                    messages.send(context.getSource().getSender(), "common.players-only");
                    return 0;
                }
                UUID id = player.get().getUniqueId();
                // The flag defaults to true, so a player who never toggled counts as accepting,
                // and their first /tpatoggle turns requests off.
                boolean accepting = !playerData.flag(id,
                    "tpa-accepting", true);
                playerData.setFlag(id, "tpa-accepting", accepting);
                // Turning off also drops requests already waiting, so none of them can be accepted
                // after the player opted out.
                if (!accepting) {
                    requests.clearFor(id);
                }
                // Requires the accept permission rather than a separate one, so anyone allowed to
                // accept can also toggle.
                messages.send(player.get(),
                    accepting ? "tpa.toggle-on" : "tpa.toggle-off");
                return 1;
            });
    }

    /**
     * Only the argument node has an executor, so a bare /tpa has nothing to run; suggestions come
     * from the lookup's visible names for the sender.
     */
    public LiteralArgumentBuilder<CommandSourceStack> tpa() {
        return Commands.literal("tpa")
            .requires(source -> Senders.has(source, "crownstudios.tpa.send"))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(Suggestions.of(source -> lookup.visibleNames(source.getSender())))
                .executes(context -> request(context, TeleportRequest.Direction.TO_TARGET)));
    }

    /**
     * Uses its own crownstudios.tpa.here permission and TO_SENDER, so an accepted request brings
     * the target to the actor.
     */
    public LiteralArgumentBuilder<CommandSourceStack> tpaHere() {
        return Commands.literal("tpahere")
            .requires(source -> Senders.has(source, "crownstudios.tpa.here"))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(Suggestions.of(source -> lookup.visibleNames(source.getSender())))
                .executes(context -> request(context, TeleportRequest.Direction.TO_SENDER)));
    }

    /**
     * The bare form answers the newest pending request; the argument form matches a sender name
     * case-insensitively through findByName.
     */
    public LiteralArgumentBuilder<CommandSourceStack> accept() {
        return Commands.literal("tpaccept")
            .requires(source -> Senders.has(source, "crownstudios.tpa.accept"))
            .executes(context -> respond(context, null, true))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(Suggestions.of(this::pendingSenderNames))
                .executes(context -> respond(context,
                    StringArgumentType.getString(context, "player"), true)));
    }

    /**
     * Same two forms as accept, gated by the separate crownstudios.tpa.deny permission.
     */
    public LiteralArgumentBuilder<CommandSourceStack> deny() {
        return Commands.literal("tpdeny")
            .requires(source -> Senders.has(source, "crownstudios.tpa.deny"))
            .executes(context -> respond(context, null, false))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(Suggestions.of(this::pendingSenderNames))
                .executes(context -> respond(context,
                    StringArgumentType.getString(context, "player"), false)));
    }

    private int request(CommandContext<CommandSourceStack> context,
                        TeleportRequest.Direction direction) {
        Optional<Player> sender = Senders.player(context.getSource());
        if (sender.isEmpty()) {
            messages.send(context.getSource().getSender(), "common.players-only");
            return 0;
        }
        String name = StringArgumentType.getString(context, "player");
        Player actor = sender.get();
        // The actor is passed along with the name, letting the lookup resolve the name relative to
        // who is asking.
        Optional<Player> target = lookup.online(actor, name);
        if (target.isEmpty()) {
            messages.send(actor, "common.player-not-found", Placeholders.text("player", name));
            return 0;
        }
        // Self-requests are rejected here, before the service is reached.
        if (target.get().equals(actor)) {
            messages.send(actor, "tpa.self-request");
            return 0;
        }
        TeleportRequestService.SendResult result = requests.send(actor, target.get(), direction);
        switch (result) {
            // SENT and REPLACED both notify both players with the current timeout; only the
            // actor's message key differs.
            case SENT, REPLACED -> {
                messages.send(actor,
                    result == TeleportRequestService.SendResult.REPLACED
                        ? "tpa.replaced" : "tpa.sent",
                    Placeholders.text("player", target.get().getName()),
                    Placeholders.duration("time", requests.timeout()));
                messages.send(target.get(),
                    direction == TeleportRequest.Direction.TO_TARGET
                        ? "tpa.received" : "tpa.received-here",
                    Placeholders.argument("player", actor.getName()),
                    Placeholders.duration("time", requests.timeout()));
            }
            // IGNORED shares the target-disabled message, so the actor cannot tell an ignore from
            // a toggled-off target.
            case IGNORED, TARGET_DISABLED -> messages.send(actor, "tpa.target-disabled",
                Placeholders.text("player", target.get().getName()));
            case TOO_MANY_PENDING -> messages.send(actor, "tpa.too-many-pending");
            case COOLDOWN -> messages.send(actor, "tpa.cooldown");
            case CANCELLED -> messages.send(actor, "tpa.cancelled");
            // Any result not listed above falls back to the storage-error message.
            default -> messages.send(actor, "common.storage-error");
        }
        // Only CANCELLED returns 0; refusals such as COOLDOWN or TOO_MANY_PENDING still return 1
        // after messaging the actor.
        return result == TeleportRequestService.SendResult.CANCELLED ? 0 : 1;
    }

    private int respond(CommandContext<CommandSourceStack> context, String senderName,
                        boolean accepting) {
        Optional<Player> player = Senders.player(context.getSource());
        if (player.isEmpty()) {
            messages.send(context.getSource().getSender(), "common.players-only");
            return 0;
        }
        Player actor = player.get();
        // A null senderName marks the bare form; newestFor then picks the request without any name
        // matching.
        Optional<TeleportRequest> request = senderName == null
            ? requests.newestFor(actor.getUniqueId())
            : findByName(actor, senderName);
        if (request.isEmpty()) {
            // The bare form has no name, so an empty string fills the player placeholder.
            messages.send(actor, senderName == null
                    ? "tpa.none-pending" : "tpa.no-request-from",
                Placeholders.text("player", senderName == null ? "" : senderName));
            return 0;
        }
        // The requester may be offline by now; "?" then stands in for the name, and messages that
        // go only to the requester are skipped.
        Player sender = Bukkit.getPlayer(request.get().sender());
        String displayName = sender == null ? "?" : sender.getName();
        // Denying does not check a result; the actor is always told the request was denied.
        if (!accepting) {
            requests.deny(request.get());
            messages.send(actor, "tpa.denied", Placeholders.text("player", displayName));
            if (sender != null) {
                messages.send(sender, "tpa.denied-by", Placeholders.text("player", actor.getName()));
            }
            return 1;
        }
        TeleportRequestService.RespondResult result = requests.accept(request.get());
        switch (result) {
            case ACCEPTED -> {
                messages.send(actor, "tpa.accepted", Placeholders.text("player", displayName));
                if (sender != null) {
                    messages.send(sender, "tpa.accepted-by",
                        Placeholders.text("player", actor.getName()));
                }
            }
            case EXPIRED -> messages.send(actor, "tpa.already-expired");
            case PLAYER_OFFLINE -> messages.send(actor, "tpa.player-left",
                Placeholders.text("player", displayName));
            case CANCELLED -> messages.send(actor, "tpa.cancelled");
            default -> messages.send(actor, "common.storage-error");
        }
        // Only ACCEPTED counts as success; EXPIRED, PLAYER_OFFLINE and CANCELLED return 0 after
        // their message.
        return result == TeleportRequestService.RespondResult.ACCEPTED ? 1 : 0;
    }

    /**
     * Returns the first match in the order pendingFor yields. Requests whose sender is offline are
     * skipped, so they can only be reached through the bare form.
     */
    private Optional<TeleportRequest> findByName(Player target, String senderName) {
        for (TeleportRequest request : requests.pendingFor(target.getUniqueId())) {
            Player sender = Bukkit.getPlayer(request.sender());
            if (sender != null && sender.getName().equalsIgnoreCase(senderName)) {
                return Optional.of(request);
            }
        }
        return Optional.empty();
    }

    /**
     * A non-player source gets an empty list, and senders who are offline are left out of the
     * suggestions.
     */
    private Collection<String> pendingSenderNames(CommandSourceStack source) {
        return Senders.playerId(source).map(id -> {
            List<String> names = new ArrayList<>();
            for (TeleportRequest request : requests.pendingFor(id)) {
                Player sender = Bukkit.getPlayer(request.sender());
                if (sender != null) {
                    names.add(sender.getName());
                }
            }
            return names;
        }).orElse(List.of());
    }
}
