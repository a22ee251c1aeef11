/*
 * Builds the back feature and wires its parts together around a single BackServiceImpl. onLoad
 * creates the service from the history-depth, persist-death-locations and disabled-worlds
 * settings, registers it as the BackService, and declares the back command. The command's builder
 * fetches TeleportService only when it runs. onEnable then registers a BackListener over that same
 * service, passing it the set of teleport causes to record and the save-on-death flag. onLoad must
 * run before onEnable, or the listener would be handed a null service.
 */
package studios.crown.allinone.module.back;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.event.player.PlayerTeleportEvent;

import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.api.teleport.BackService;
import studios.crown.allinone.api.teleport.TeleportService;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.module.back.command.BackCommand;
import studios.crown.allinone.module.back.listener.BackListener;
import studios.crown.allinone.module.back.repository.BackRepository;
import studios.crown.allinone.module.back.service.BackServiceImpl;

/**
 * {@code /back} and the record of where each player came from.
 *
 * <p>Depends on {@code teleport} to actually move anyone, and on {@code staff} because the vanish
 * check behind {@code /back <player>} is staff's concern.
 */
public final class BackModule implements studios.crown.allinone.api.module.Module {

	// Teleport causes recorded when `record-teleport-causes` is empty.
	private static final List<String> DEFAULT_CAUSES =
			List.of("PLUGIN", "COMMAND", "SPECTATE", "ENDER_PEARL", "CONSUMABLE_EFFECT");

	/**
	 * Set in onLoad and then shared by the registered BackService, the command and the listener
	 * created in onEnable.
	 */
	private BackServiceImpl service;

	@Override
	public ModuleDescriptor descriptor() {
		return new ModuleDescriptor("back", "Back", Set.of("teleport"), Set.of("staff"), true);
	}

	@Override
	public void onLoad(ModuleContext context) {
		// Disabled world names are lower-cased with Locale.ROOT, which avoids locale-specific case
		// rules such as the Turkish dotless i.
		service = new BackServiceImpl(
				context.storage(),
				new BackRepository(context.storage().dialect()),
				context.logger(),
				System::currentTimeMillis,
				context.config().getInt("history-depth", 1, 1, 10),
				context.config().getBoolean("persist-death-locations", true),
				context.config().getStringList("disabled-worlds").stream()
						.map(world -> world.toLowerCase(Locale.ROOT))
						.collect(Collectors.toUnmodifiableSet()));
		context.services().register(BackService.class, service);

		// VanishService is fetched through a supplier on each use, so the lookup does not hold on
		// to an instance taken during load.
		PlayerLookup lookup = new PlayerLookup(
				context.plugin().getServer(), () -> context.services().get(VanishService.class));
		// TeleportService is fetched with require inside the supplier, so it is resolved when the
		// command tree is built rather than during onLoad.
		context.commands().declare(CommandSpec.of(
				"back",
				"Return to where you last teleported from.",
				() -> new BackCommand(
						service, context.services().require(TeleportService.class), context.messages(), lookup, context.tasks())
						.build()));
	}

	@Override
	public void onEnable(ModuleContext context) {
		context.registerListener(new BackListener(
				service,
				context.logger(),
				parseCauses(context),
				context.config().getBoolean("save-on-death", true)));
	}

	/**
	 * Unknown cause names in the config are logged and skipped rather than stopping the module from
	 * loading.
	 */
	private Set<PlayerTeleportEvent.TeleportCause> parseCauses(ModuleContext context) {
		List<String> configured = context.config().getStringList("record-teleport-causes");
		// An empty list falls back to the defaults, so config cannot be used to record no causes
		// this way; a list made up only of unknown names still ends up as an empty set.
		List<String> names = configured.isEmpty() ? DEFAULT_CAUSES : configured;
		Set<PlayerTeleportEvent.TeleportCause> causes =
				EnumSet.noneOf(PlayerTeleportEvent.TeleportCause.class);
		for (String name : names) {
			try {
				// Each name is trimmed and upper-cased before valueOf, so " ender_pearl " matches
				// ENDER_PEARL.
				causes.add(PlayerTeleportEvent.TeleportCause.valueOf(
						name.trim().toUpperCase(Locale.ROOT)));
			} catch (IllegalArgumentException e) {
				// The warning logs the name exactly as written in config, not the trimmed and
				// upper-cased form.
				context.logger().warn(
						"record-teleport-causes lists '{}', which this server does not know about; ignoring it.", name);
			}
		}
		// EnumSet ignores duplicates, so listing COMMAND twice adds it only once.
		return causes;
	}
}
