package studios.crown.allinone.module.profile.listener;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;

import java.util.function.LongSupplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import studios.crown.allinone.api.event.ProfileLoadEvent;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.module.profile.service.ProfileServiceImpl;

/**
 * Binds profile lifecycle to the player lifecycle.
 *
 * <p>Pre-login hydrates the profile and announces a {@link ProfileLoadEvent};
 * the join then opens the session. Connection-close discards profiles of
 * attempts that never joined. A failed hydration refuses the login.
 */
public final class ProfileListener implements Listener {

    private final ProfileServiceImpl profiles;
    private final MessageService messages;
    private final ModuleLogger logger;
    private final LongSupplier clock;

    public ProfileListener(ProfileServiceImpl profiles,
                           MessageService messages,
                           ModuleLogger logger,
                           LongSupplier clock) {
        this.profiles = profiles;
        this.messages = messages;
        this.logger = logger;
        this.clock = clock;
    }

    /**
     * LOW runs after LOWEST handlers, so their denials are already visible when the result is
     * checked.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Skip logins another handler already denied.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        // The catch covers both hydration and the load event, so a listener throwing there also
        // refuses the login.
        try {
            ProfileServiceImpl.HydrationResult result =
                profiles.hydrate(event.getUniqueId(), event.getName());
            Bukkit.getPluginManager().callEvent(new ProfileLoadEvent(
                result.record().toProfile(clock.getAsLong()), result.created()));
        } catch (RuntimeException e) {
            logger.error("Could not load profile for " + event.getName()
                + " (" + event.getUniqueId() + "); refusing login to protect their data", e);
            // Dropped so a partly loaded record is not left cached for a player who never joins.
            profiles.discard(event.getUniqueId());
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                messages.component("profile.load-failed"));
        }
    }

    /**
     * Discards the profile when the connection closes before the player ever
     * joined; profiles of joined players are handled on quit.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onConnectionClose(PlayerConnectionCloseEvent event) {
        // Records of players who have joined are left for onQuit, which saves them.
        profiles.record(event.getPlayerUniqueId())
            .filter(record -> !record.hasJoined())
            .ifPresent(record -> {
                logger.debug("Discarding profile for {}: connection closed before join.",
                    event.getPlayerName());
                profiles.discard(event.getPlayerUniqueId());
            });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // A missing record only logs a warning; the join itself is not blocked.
        profiles.record(player.getUniqueId()).ifPresentOrElse(record -> {
                record.beginSession(clock.getAsLong());
                // Keep the stored username current.
                record.username(player.getName());
                record.lastWorld(player.getWorld().getName());
            },
            () -> logger.warn("{} joined without a loaded profile; their session "
                + "will not be recorded. This means pre-login hydration did not run.",
                player.getName()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Record the final world, then end the session and save.
        profiles.record(player.getUniqueId())
            .ifPresent(record -> record.lastWorld(player.getWorld().getName()));
        // Called even when no record is present.
        profiles.endSessionAndSave(player.getUniqueId());
    }
}
