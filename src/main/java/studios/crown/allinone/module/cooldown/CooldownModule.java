/*
 * Sets up the cooldown module. onLoad builds the cooldown service over a "persistent" session
 * cache, the storage provider and a repository built for the storage dialect, then registers it as
 * the CooldownService. onEnable adds a listener and a repeating async purge, and it relies on the
 * service field that onLoad sets. The listener loads a player's stored cooldowns during pre-login
 * and releases them on quit, or when the login ends up denied.
 */
package studios.crown.allinone.module.cooldown;

import java.time.Duration;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import studios.crown.allinone.api.cooldown.CooldownService;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.module.Module;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.module.cooldown.repository.CooldownRepository;
import studios.crown.allinone.module.cooldown.service.CooldownServiceImpl;

public final class CooldownModule implements Module {

    /**
     * Set in onLoad; it stays null until then.
     */
    private CooldownServiceImpl service;

    @Override
    public ModuleDescriptor descriptor() {
        return new ModuleDescriptor(
                "cooldown",
                "Cooldowns",
                Set.of(),
                Set.of(),
                true
        );
    }

    @Override
    public void onLoad(ModuleContext context) {
        // The service gets the wall clock in milliseconds.
        service = new CooldownServiceImpl(
                context.caches().sessionCache("persistent"),
                context.storage(),
                new CooldownRepository(context.storage().dialect()),
                context.logger(),
                System::currentTimeMillis
        );
        // Registered during load, so the service is in the registry once load has run.
        context.services().register(CooldownService.class, service);

        context.help().summary(
                "The shared cooldown tracker every module uses; persistent cooldowns survive restarts. No commands."
        );
    }

    @Override
    public void onEnable(ModuleContext context) {
        context.registerListener(new SessionListener(service, context.logger()));

        // Falls back to one hour when the key is absent; a value of 300 gives five minutes.
        Duration every = context.config().getSeconds("purge-interval-seconds", Duration.ofHours(1L));
        // The same interval is given for both timing arguments, and each run calls the service's
        // purge.
        context.tasks().repeatAsync(every, every, service::purge);
    }

    private record SessionListener(CooldownServiceImpl service, ModuleLogger logger) implements Listener {

        @EventHandler(priority = EventPriority.NORMAL)
        public void onPreLogin(AsyncPlayerPreLoginEvent event) {
            // Logins already denied by an earlier handler load nothing.
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                return;
            }
            try {
                // AsyncPlayerPreLoginEvent fires off the main thread, so loading here does not
                // block the server tick. Only RuntimeException is caught.
                service.hydrate(event.getUniqueId());
            } catch (RuntimeException e) {
                // The player still joins, without the stored cooldowns.
                logger.error("Could not load cooldowns for " + event.getName(), e);
            }
        }

        /**
         * A handler after the load may still deny the login, and then no quit ever releases it. A
         * player already online keeps theirs.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onPreLoginResult(AsyncPlayerPreLoginEvent event) {
            // MONITOR runs after the other handlers and so sees the final result. The online check
            // keeps a denied second login from dropping the cooldowns of the session already
            // online.
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED
                    && Bukkit.getPlayer(event.getUniqueId()) == null) {
                service.release(event.getUniqueId());
            }
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onQuit(PlayerQuitEvent event) {
            // MONITOR lets other quit handlers still read the cooldowns before they are released.
            service.release(event.getPlayer().getUniqueId());
        }
    }
}
