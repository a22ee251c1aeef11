/*
 * Wires the teleport engine into the module lifecycle. onLoad builds one TeleportServiceImpl from
 * the parsed config and a wall-clock Cooldowns, then registers it as the TeleportService. onEnable
 * attaches the warmup listener to that same instance. onReload only swaps in freshly parsed
 * settings, so pending warmups and running cooldowns carry over. onDisable cancels whatever is
 * still pending. The service field is the shared state, so onLoad has to run before onEnable and
 * onReload.
 */
package studios.crown.allinone.module.teleport;

import java.util.Set;

import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.teleport.TeleportService;
import studios.crown.allinone.core.cache.Cooldowns;
import studios.crown.allinone.module.teleport.config.TeleportSettings;
import studios.crown.allinone.module.teleport.listener.TeleportWarmupListener;
import studios.crown.allinone.module.teleport.service.TeleportServiceImpl;

/**
 * Warmup, cooldown, permission rules and a cancellable queue for every player teleport.
 *
 * <p>All state lives in memory; {@link #onDisable} cancels any teleport still pending.
 */
public final class TeleportModule implements studios.crown.allinone.api.module.Module {

    /**
     * Assigned in onLoad and null until then, which is why onDisable checks it.
     */
    private TeleportServiceImpl service;

    @Override
    public ModuleDescriptor descriptor() {
        return new ModuleDescriptor("teleport", "Teleport Engine", Set.of(), Set.of(), true);
    }

    @Override
    public void onLoad(ModuleContext context) {
        service = new TeleportServiceImpl(
                TeleportSettings.from(context.config()),
                new Cooldowns(System::currentTimeMillis),
                context.tasks(),
                context.messages(),
                context.logger());
        context.services().register(TeleportService.class, service);
    }

    @Override
    public void onEnable(ModuleContext context) {
        context.registerListener(new TeleportWarmupListener(service));
        context.logger().info("Teleport engine ready.");
    }

    @Override
    public void onReload(ModuleContext context) {
        service.settings(TeleportSettings.from(context.config()));
        context.logger().info("Teleport settings reloaded.");
    }

    @Override
    public void onDisable(ModuleContext context) {
        // Covers a disable when onLoad never got as far as assigning the service.
        if (service == null) {
            return;
        }
        // Each pending future completes with CANCELLED_REPLACED, and the count is logged only when
        // something was actually cancelled.
        int cancelled = service.cancelAll();
        if (cancelled > 0) {
            context.logger().info("Cancelled {} pending teleport(s).", cancelled);
        }
    }
}
