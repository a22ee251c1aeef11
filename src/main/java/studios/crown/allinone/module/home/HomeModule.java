/*
 * Wires the home feature into the module system. onLoad builds the home service over a session
 * cache and the storage layer, registers it, builds the command handlers from the teleport,
 * profile and audit services, and declares four commands. onEnable registers the session listener
 * and preloads homes for players already online, and onReload swaps in fresh settings only. onLoad
 * must run first, since it creates the service that the other two methods use.
 */
package studios.crown.allinone.module.home;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.cache.SessionCache;
import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.player.ProfileService;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.api.teleport.Home;
import studios.crown.allinone.api.teleport.HomeService;
import studios.crown.allinone.api.teleport.TeleportService;
import studios.crown.allinone.core.cache.Cooldowns;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.gui.LayoutParser;
import studios.crown.allinone.core.gui.MenuStyle;
import studios.crown.allinone.module.home.command.HomeCommands;
import studios.crown.allinone.module.home.config.HomeSettings;
import studios.crown.allinone.module.home.listener.HomeSessionListener;
import studios.crown.allinone.module.home.repository.HomeRepository;
import studios.crown.allinone.module.home.service.HomeServiceImpl;

public final class HomeModule implements studios.crown.allinone.api.module.Module {

    /** Default pause between lookups of other players' homes. */
    private static final Duration DEFAULT_LOOKUP_COOLDOWN = Duration.ofSeconds(3);

    /**
     * Null until onLoad; onEnable and onReload both dereference it.
     */
    private HomeServiceImpl service;

    @Override
    public ModuleDescriptor descriptor() {
        // The first set names exactly the modules whose services onLoad fetches with require
        // (teleport, profile, audit); staff stands apart, matching VanishService, which is fetched
        // only with get, inside a supplier.
        return new ModuleDescriptor(
                "home",
                "Homes",
                Set.of("teleport", "profile", "audit"),
                Set.of("staff"),
                true);
    }

    @Override
    public void onLoad(ModuleContext context) {
        // Per-player cache of home lists, shared with the service built below.
        SessionCache<List<Home>> cache = context.caches().sessionCache("homes");
        HomeSettings settings = HomeSettings.from(context.config(), context.logger());
        this.service = new HomeServiceImpl(
                cache,
                context.storage(),
                new HomeRepository(context.storage().dialect()),
                settings,
                context.logger(),
                System::currentTimeMillis);
        // Registered during load, so the service is available through the registry before onEnable
        // runs.
        context.services().register(HomeService.class, this.service);

        // Parsed once here with DEFAULT_LAYOUT as fallback; onReload does not parse it again, so
        // layout changes take effect only after a restart.
        LayoutParser.Layout layout = LayoutParser.parse(
                settings.guiLayout(), HomeSettings.DEFAULT_LAYOUT, "gui.layout", context.logger());
        // The supplier calls get on every invocation, so the vanish service is looked up when
        // needed rather than fixed at load time.
        PlayerLookup lookup = new PlayerLookup(
                context.plugin().getServer(),
                () -> context.services().get(VanishService.class));
        // Gets its own Cooldowns on the wall clock for the pause between lookups of other players'
        // homes (3 seconds unless configured), separate from any cooldown service, plus the
        // default home name, which falls back to home.
        HomeCommands commands = new HomeCommands(
                this.service,
                context.services().require(TeleportService.class),
                context.services().require(ProfileService.class),
                context.messages(),
                context.menus(),
                MenuStyle.standard(context.messages()),
                layout,
                lookup,
                context.services().require(AuditService.class),
                context.tasks(),
                new Cooldowns(System::currentTimeMillis),
                context.config().getSeconds("others-lookup-cooldown-seconds",
                        DEFAULT_LOOKUP_COOLDOWN),
                context.config().getString("default-name", "home"));
        context.commands().declare(CommandSpec.of("home", "Teleport to one of your homes.",
                commands::home));
        context.commands().declare(CommandSpec.of("sethome", "Save your current location as a home.",
                commands::setHome));
        context.commands().declare(CommandSpec.of("delhome", "Delete one of your homes.",
                commands::delHome));
        // Only the homes command gets an alias, homelist.
        context.commands().declare(new CommandSpec("homes", "List your homes.",
                List.of("homelist"), commands::homes));
    }

    @Override
    public void onEnable(ModuleContext context) {
        context.registerListener(new HomeSessionListener(this.service, context.logger()));
        adoptOnlinePlayers(context);
        // Reads the limit through the service, so it shows the settings the service currently
        // holds.
        context.logger().info("Homes ready; default limit {}.",
                this.service.settings().defaultLimit());
    }

    @Override
    public void onReload(ModuleContext context) {
        // Only the settings are replaced; the layout, lookup pause, default name and command
        // objects built in onLoad keep their old values.
        this.service.settings(HomeSettings.from(context.config(), context.logger()));
        context.logger().info("Home settings reloaded. Menu layout changes need a restart.");
    }

    /**
     * Preloads the homes of players already online when the module enables, so they need no
     * rejoin.
     */
    private void adoptOnlinePlayers(ModuleContext context) {
        // The set is copied once, so the loop and the count below work on one fixed snapshot.
        Set<? extends Player> online = Set.copyOf(
                context.plugin().getServer().getOnlinePlayers());
        // With nobody online, the method returns before logging anything.
        if (online.isEmpty()) {
            return;
        }
        // runAsync with no executor argument uses CompletableFuture's default async pool, the
        // common ForkJoinPool.
        for (Player player : online) {
            // Each player loads in a separate async task; one failure is logged and does not stop
            // the others.
            // Not on the task pool: hydrate blocks on a storage query that needs a pool thread.
            java.util.concurrent.CompletableFuture.runAsync(() -> this.service.hydrate(player.getUniqueId()))
                    .exceptionally(error -> {
                        // A failure is reported with the player's name; other players' loads
                        // continue.
                        context.logger().error(
                                "Could not load homes for online player " + player.getName(), error);
                        return null;
                    });
        }
        // Counts the loads that were started; this line can run before any of them have finished.
        context.logger().info("Loading homes for {} player(s) already online.", online.size());
    }
}
