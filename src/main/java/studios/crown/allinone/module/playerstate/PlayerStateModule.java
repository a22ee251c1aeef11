/*
 * Wires the player-state feature into the module system. onLoad builds PlayerStateServiceImpl from
 * PlayerDataService and config, publishes it as PlayerStateService, builds the command handler
 * with its collaborators and declares eight commands. onEnable then registers the event listener
 * and reconciles players who are already online. The service field is written in onLoad and read
 * in onEnable, so onLoad must run first.
 */
package studios.crown.allinone.module.playerstate;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.collection.CollectionBoxService;
import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.playerstate.PlayerStateService;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.core.cache.Cooldowns;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.gui.MenuStyle;
import studios.crown.allinone.module.playerstate.command.PlayerStateCommands;
import studios.crown.allinone.module.playerstate.listener.PlayerStateListener;
import studios.crown.allinone.module.playerstate.service.PlayerStateServiceImpl;

/**
 * Assembles the module: self-utility commands (fly, god, heal, feed, repair,
 * hat, clear, suicide), each with its own {@code crownstudios.*} permission prefix.
 */
public final class PlayerStateModule implements studios.crown.allinone.api.module.Module {

    /**
     * Null until onLoad assigns it. onEnable hands it to the listener and calls reconcile on it,
     * so enabling without loading first would fail.
     */
    private PlayerStateServiceImpl service;

    @Override
    public ModuleDescriptor descriptor() {
        // The first name set lines up with the three services fetched with require below. The
        // second lines up with VanishService, which is fetched only with get.
        return new ModuleDescriptor(
                "playerstate",
                "Player State",
                Set.of("profile", "audit", "collection"),
                Set.of("staff"),
                true);
    }

    @Override
    public void onLoad(ModuleContext context) {
        // Register one permission prefix per action.
        for (String node : new String[] {
            "fly", "god", "heal", "feed", "repair", "hat", "clear", "suicide"
        }) {
            // Each prefix ends in a dot so it covers the permissions under that action, for
            // example "crownstudios.fly." for nodes beneath fly.
            context.help().permissionPrefix("crownstudios." + node + ".");
        }

        PlayerDataService playerData = context.services().require(PlayerDataService.class);
        // World names are lowercased with Locale.ROOT so the set holds one locale-independent
        // form, for example "World_Nether" becomes "world_nether", and the set is unmodifiable.
        // When the keys are absent, flight persists across sessions by default and god mode does
        // not.
        this.service =
                new PlayerStateServiceImpl(
                        playerData,
                        context.config().getStringList("fly.disabled-worlds").stream()
                                .map(world -> world.toLowerCase(Locale.ROOT))
                                .collect(Collectors.toUnmodifiableSet()),
                        context.config().getBoolean("fly.persist-across-sessions", true),
                        context.config().getBoolean("god.persist-across-sessions", false));
        // Published under the API interface so other modules that resolve PlayerStateService get
        // this same instance the commands and listener use.
        context.services().register(PlayerStateService.class, service);

        // VanishService is passed as a supplier and fetched with get, so it is looked up each time
        // the lookup runs rather than once at load.
        PlayerLookup lookup =
                new PlayerLookup(
                        context.plugin().getServer(),
                        () -> context.services().get(VanishService.class));
        // Cooldowns run on wall-clock milliseconds, and the whole config is passed so the commands
        // read their own keys.
        PlayerStateCommands commands =
                new PlayerStateCommands(
                        service,
                        context.messages(),
                        context.menus(),
                        MenuStyle.standard(context.messages()),
                        lookup,
                        context.services().require(AuditService.class),
                        new Cooldowns(System::currentTimeMillis),
                        context.config(),
                        context.services().require(CollectionBoxService.class),
                        context.tasks(),
                        context.logger());

        context.commands()
                .declare(CommandSpec.of(
                        "fly",
                        "Toggle flight.",
                        commands::fly));
        context.commands()
                .declare(CommandSpec.of(
                        "god",
                        "Toggle damage immunity.",
                        commands::god));
        context.commands()
                .declare(CommandSpec.of(
                        "heal",
                        "Restore health.",
                        commands::heal));
        context.commands()
                .declare(CommandSpec.of(
                        "feed", "Restore hunger.", commands::feed));
        // Declared with the full constructor instead of CommandSpec.of so that aliases can be
        // attached: "fix" here, and "clearinventory" and "ci" for clear.
        context.commands()
                .declare(new CommandSpec(
                        "repair",
                        "Repair the held item or everything.",
                        List.of("fix"),
                        commands::repair));
        context.commands()
                .declare(CommandSpec.of(
                        "hat",
                        "Wear the held item on your head.",
                        commands::hat));
        context.commands()
                .declare(new CommandSpec(
                        "clear",
                        "Clear an inventory.",
                        List.of("clearinventory", "ci"),
                        commands::clear));
        context.commands()
                .declare(CommandSpec.of(
                        "suicide",
                        "End your own life.",
                        commands::suicide));
    }

    @Override
    public void onEnable(ModuleContext context) {
        // god.blocks-void is read once here and defaults to false when missing.
        context.registerListener(new PlayerStateListener(
                service, context.config().getBoolean("god.blocks-void", false)));

        // Reconcile the state of everyone already online.
        for (Player online : context.plugin().getServer().getOnlinePlayers()) {
            // Players who are already connected raise no join event for the newly registered
            // listener, so each one is reconciled here, for example when the module is enabled
            // while players are online.
            service.reconcile(online);
        }
    }
}
