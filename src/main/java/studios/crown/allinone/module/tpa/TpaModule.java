/*
 * Wires teleport requests into the module system by building one TeleportRequestServiceImpl in
 * onLoad, registering it as the TeleportRequestService and declaring five commands backed by
 * TpaCommands. onEnable then attaches a repeating expiry sweep and a quit listener to that same
 * instance, so onLoad has to run before onEnable or onReload. The teleport and player-data
 * services are required at load time, while the ignore and vanish services are fetched through
 * suppliers on each use. onReload pushes new settings into the existing service rather than
 * rebuilding it.
 */
package studios.crown.allinone.module.tpa;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.message.IgnoreService;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.api.teleport.TeleportRequestService;
import studios.crown.allinone.api.teleport.TeleportService;
import studios.crown.allinone.core.cache.Cooldowns;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.module.tpa.command.TpaCommands;
import studios.crown.allinone.module.tpa.service.TeleportRequestServiceImpl;

/** Teleport requests with timeout, cooldown and ignore awareness. */
public final class TpaModule implements studios.crown.allinone.api.module.Module {

    /**
     * Fallbacks used when the config has no timeout-seconds or cooldown-seconds; onLoad and
     * onReload read them the same way.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);
    private static final Duration DEFAULT_COOLDOWN = Duration.ofSeconds(5);
    /**
     * Used as both the initial delay and the period, so the first sweep runs five seconds after
     * enable and then every five seconds.
     */
    private static final Duration SWEEP_INTERVAL = Duration.ofSeconds(5);

    /**
     * Null until onLoad assigns it; afterwards the command handlers, the sweep task and the quit
     * listener all share this one object.
     */
    private TeleportRequestServiceImpl service;

    @Override
    public ModuleDescriptor descriptor() {
        return new ModuleDescriptor("tpa", "Teleport Requests",
            Set.of("teleport", "profile"),
            Set.of("message", "staff"), true);
    }

    @Override
    public void onLoad(ModuleContext context) {
        // The cooldown tracker and the service share the same millisecond clock.
        // max-pending-per-player defaults to 5, with 1 and 50 passed as its allowed range.
        this.service = new TeleportRequestServiceImpl(
            context.services().require(TeleportService.class),
            context.messages(),
            context.services().require(PlayerDataService.class),
            new Cooldowns(System::currentTimeMillis), System::currentTimeMillis,
            () -> context.services().get(IgnoreService.class),
            () -> context.services().get(VanishService.class),
            context.config().getSeconds("timeout-seconds", DEFAULT_TIMEOUT),
            context.config().getSeconds("cooldown-seconds", DEFAULT_COOLDOWN),
            context.config().getInt("max-pending-per-player", 5, 1, 50));
        // Registering exposes the service through the registry, while TpaCommands and the listener
        // keep the concrete instance.
        context.services().register(TeleportRequestService.class, service);

        // Vanish is again passed as a supplier, so the lookup sees that service whenever it is
        // present.
        PlayerLookup lookup = new PlayerLookup(context.plugin().getServer(),
            () -> context.services().get(VanishService.class));
        TpaCommands commands = new TpaCommands(service, context.messages(), lookup,
            context.services().require(PlayerDataService.class));

        context.commands().declare(CommandSpec.of("tpa", "Ask to teleport to another player.",
            commands::tpa));
        context.commands().declare(CommandSpec.of("tpahere",
            "Ask another player to teleport to you.", commands::tpaHere));
        // tpaccept and tpdeny use the full constructor to add the tpyes and tpno aliases, and
        // CommandSpec.of is used where no alias is given.
        context.commands().declare(new CommandSpec("tpaccept", "Accept a teleport request.",
            List.of("tpyes"), commands::accept));
        context.commands().declare(new CommandSpec("tpdeny", "Deny a teleport request.",
            List.of("tpno"), commands::deny));
        context.commands().declare(CommandSpec.of("tpatoggle",
            "Switch incoming teleport requests on or off.", commands::toggle));
    }

    @Override
    public void onEnable(ModuleContext context) {
        // Scheduled as a sync task, so sweeps run on the server thread alongside the command
        // handlers that read and change the same requests.
        context.tasks().repeatSync(SWEEP_INTERVAL, SWEEP_INTERVAL, service::sweepExpired);
        context.registerListener(new QuitListener(service));
    }

    @Override
    public void onReload(ModuleContext context) {
        // Updates the live instance in place, so the registered service, the sweep task and the
        // listener keep pointing at the same object.
        service.settings(
            context.config().getSeconds("timeout-seconds", DEFAULT_TIMEOUT),
            context.config().getSeconds("cooldown-seconds", DEFAULT_COOLDOWN),
            context.config().getInt("max-pending-per-player", 5, 1, 50));
        context.logger().info("Teleport request settings reloaded.");
    }

    /**
     * MONITOR priority lets other quit handlers run first, then clears the requests held for the
     * leaving player's id.
     */
    private record QuitListener(TeleportRequestServiceImpl service) implements Listener {
        @EventHandler(priority = EventPriority.MONITOR)
        public void onQuit(PlayerQuitEvent event) {
            service.clearFor(event.getPlayer().getUniqueId());
        }
    }
}
