/*
 * Builds the Brigadier tree for back. The bare literal sends the sender back, and the player
 * argument sends back an online player found through PlayerLookup; each form is gated by its own
 * permission. Both paths end in returnPlayer, which checks the target's last reason, applies the
 * death permission to the target, pops the stored location and starts the teleport. The pop
 * happens before the asynchronous teleport. The callback runs on tasks.mainExecutor(), where a
 * failed teleport pushes the location back with its original reason.
 */
package studios.crown.allinone.module.back.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.api.teleport.BackService;
import studios.crown.allinone.api.teleport.TeleportCause;
import studios.crown.allinone.api.teleport.TeleportService;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;

/** {@code /back} and {@code /back <player>}. */
public final class BackCommand {

	private final BackService back;
	private final TeleportService teleport;
	private final MessageService messages;
	private final PlayerLookup lookup;
	private final TaskService tasks;

	public BackCommand(
			BackService back,
			TeleportService teleport,
			MessageService messages,
			PlayerLookup lookup,
			TaskService tasks) {
		this.back = back;
		this.teleport = teleport;
		this.messages = messages;
		this.lookup = lookup;
		this.tasks = tasks;
	}

	public LiteralArgumentBuilder<CommandSourceStack> build() {
		// The argument node has its own requires, so a sender with only the base permission can
		// run the bare form but not the player form. Suggestions come from the names the lookup
		// reports as visible to that sender.
		return Commands.literal("back")
				.requires(source -> Senders.has(source, "crownstudios.back.use"))
				.executes(this::backSelf)
				.then(Commands.argument("player", StringArgumentType.word())
						.requires(source -> Senders.has(source, "crownstudios.back.use.others"))
						.suggests(Suggestions.of(source -> lookup.visibleNames(source.getSender())))
						.executes(this::backOther));
	}

	private int backSelf(CommandContext<CommandSourceStack> context) {
		var player = Senders.player(context.getSource());
		// Senders that are not players, such as the console, get the players-only message and a 0
		// result.
		if (player.isEmpty()) {
			messages.send(context.getSource().getSender(), "common.players-only");
			return 0;
		}
		return returnPlayer(context.getSource().getSender(), player.get(), false);
	}

	private int backOther(CommandContext<CommandSourceStack> context) {
		CommandSender sender = context.getSource().getSender();
		String name = StringArgumentType.getString(context, "player");
		var target = lookup.online(sender, name);
		// On a miss, the not-found message repeats the name exactly as it was typed.
		if (target.isEmpty()) {
			messages.send(sender, "common.player-not-found", Placeholders.text("player", name));
			return 0;
		}
		return returnPlayer(sender, target.get(), true);
	}

	/**
	 * Every refusal returns 0. The message goes to the actor when acting for another player;
	 * otherwise it goes to the target, who is the sender in that case.
	 */
	private int returnPlayer(CommandSender actor, Player target, boolean forOther) {
		var reason = back.lastReason(target.getUniqueId());
		if (reason.isEmpty()) {
			messages.send(forOther ? actor : target, "back.no-location");
			return 0;
		}
		// Returning to a death point needs its own permission.
		if (reason.get() == BackService.Reason.DEATH && !target.hasPermission("crownstudios.back.ondeath")) {
			messages.send(forOther ? actor : target, "back.no-death-permission");
			return 0;
		}

		var destination = back.pop(target.getUniqueId());
		// An empty pop is handled exactly like having no stored reason.
		if (destination.isEmpty()) {
			messages.send(forOther ? actor : target, "back.no-location");
			return 0;
		}
		// Popped before teleporting; restored below if the teleport fails.
		Location location = destination.get();

		// thenAcceptAsync on the main executor runs the messages and the push there, not on
		// whichever thread completes the teleport.
		teleport.teleport(target, location, TeleportCause.BACK)
				.thenAcceptAsync(result -> {
					// On failure nothing is sent to either player. The location is pushed back
					// with the reason read before the pop, so for example a DEATH entry returns to
					// the history as DEATH.
					if (result.isSuccess()) {
						messages.send(target, "back.returned");
						if (forOther) {
							messages.send(
									actor, "back.returned-other", Placeholders.text("player", target.getName()));
						}
					} else {
						// Put it back so the location is not lost.
						back.push(target.getUniqueId(), location, reason.get());
					}
				}, tasks.mainExecutor());
		// A result of 1 means only that the teleport was started; whether it succeeded is known
		// later, in the callback.
		return 1;
	}
}
