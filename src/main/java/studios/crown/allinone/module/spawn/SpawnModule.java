/*
 * Wires the spawn feature into the module system. onLoad builds the spawn service, registers it
 * and declares /spawn and /setspawn, whose builders fetch the teleport and audit services only
 * when the command trees are built. onEnable starts loading the stored points and registers the
 * join and death listener using values read from config. onReload only reloads the points. The
 * service is created in onLoad, so onEnable and onReload depend on onLoad having run first.
 */
package studios.crown.allinone.module.spawn;

import java.util.List;
import java.util.Set;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.api.teleport.SpawnService;
import studios.crown.allinone.api.teleport.TeleportService;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.module.spawn.command.SetSpawnCommand;
import studios.crown.allinone.module.spawn.command.SpawnCommand;
import studios.crown.allinone.module.spawn.listener.SpawnJoinListener;
import studios.crown.allinone.module.spawn.repository.SpawnRepository;
import studios.crown.allinone.module.spawn.service.SpawnServiceImpl;

/**
 * The spawn module: a global spawn plus named spawn points.
 */
public final class SpawnModule implements studios.crown.allinone.api.module.Module {

    private SpawnServiceImpl service;

    @Override
    public ModuleDescriptor descriptor() {
        return new ModuleDescriptor("spawn", "Spawn",
                Set.of("teleport", "audit"), Set.of("staff"), true);
    }

    @Override
    public void onLoad(ModuleContext context) {
        this.service = new SpawnServiceImpl(context.storage(),
                new SpawnRepository(context.storage().dialect()), context.logger(), System::currentTimeMillis);
        context.services().register(SpawnService.class, service);

        // The supplier defers the VanishService lookup until the player lookup uses it, rather
        // than resolving it at load.
        PlayerLookup lookup = new PlayerLookup(context.plugin().getServer(),
                () -> context.services().get(VanishService.class));

        // Builders are suppliers, so TeleportService and AuditService are required only when the
        // command tree is built, not while this module loads.
        context.commands().declare(new CommandSpec("spawn", "Teleport to the server spawn.", List.of(),
                () -> new SpawnCommand(service, context.services().require(TeleportService.class),
                        context.messages(), lookup).build()));
        context.commands().declare(CommandSpec.of("setspawn", "Set a server spawn point.",
                () -> new SetSpawnCommand(service, context.messages(),
                        context.services().require(AuditService.class)).build()));
    }

    @Override
    public void onEnable(ModuleContext context) {
        // Loading is asynchronous: the count is logged when it completes, and the listener below
        // is registered without waiting for it.
        service.loadAll().thenAccept(count ->
                context.logger().info("Loaded {} spawn point(s).", count));

        // FIRST_ONLY is passed to parse as the fallback policy.
        SpawnJoinListener.JoinPolicy join = SpawnJoinListener.JoinPolicy.parse(
                context.config().getString("on-join", "first-only"), SpawnJoinListener.JoinPolicy.FIRST_ONLY);

        context.registerListener(new SpawnJoinListener(service,
                context.services().require(TeleportService.class), join,
                context.config().getBoolean("on-death", true),
                context.config().getString("spawn-key", "default")));
    }

    @Override
    public void onReload(ModuleContext context) {
        // The listener's policy, death flag and spawn key were captured in onEnable, so only the
        // stored points change here.
        service.loadAll();
        context.logger().info("Spawn points reloaded. Join and respawn behaviour changes need a restart.");
    }
}
