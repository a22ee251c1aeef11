package studios.crown.allinone.module.home.listener;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.module.home.service.HomeServiceImpl;

/**
 * Loads a player's homes into memory before they enter the server — at
 * {@link AsyncPlayerPreLoginEvent}, which fires off the main thread — and releases them on quit.
 */
public final class HomeSessionListener implements Listener {

    private final HomeServiceImpl homes;
    private final ModuleLogger logger;

    public HomeSessionListener(HomeServiceImpl homes, ModuleLogger logger) {
        this.homes = homes;
        this.logger = logger;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Logins already denied by an earlier handler are skipped, so nothing is loaded for a
        // player who will not join.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        try {
            int loaded = homes.hydrate(event.getUniqueId());
            if (logger.isDebug()) {
                logger.debug("Loaded {} home(s) for {}", loaded, event.getName());
            }
        } catch (RuntimeException e) {
            logger.error("Could not load homes for " + event.getName() + "; they will see an empty home list this session", e);
        }
    }

    /**
     * A handler after the load may still deny the login, and then no quit ever releases it. A
     * player already online keeps theirs.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLoginResult(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED
                && Bukkit.getPlayer(event.getUniqueId()) == null) {
            homes.release(event.getUniqueId());
        }
    }

    /**
     * MONITOR runs after the other quit handlers, so they can still read this player's homes
     * before they are released.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        homes.release(event.getPlayer().getUniqueId());
    }
}
