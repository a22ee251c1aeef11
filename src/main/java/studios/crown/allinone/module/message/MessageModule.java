/*
 * Builds the private-message feature from its parts and keeps it in step with player sessions.
 * onLoad creates the ignore service over a per-session cache and storage, then the message service
 * that consults it, registers both, and declares four commands whose executors live in
 * MessageCommands. onEnable and onReload use the fields that onLoad assigns, so onLoad has to run
 * first. The nested listener fills a player's ignore cache during pre-login and empties it when
 * the login is denied or the player quits. onReload swaps only the messaging settings into the
 * existing service instead of building a new one.
 */
package studios.crown.allinone.module.message;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.sound.Sound;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import studios.crown.allinone.api.cache.SessionCache;
import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.config.ModuleConfig;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.message.IgnoreService;
import studios.crown.allinone.api.message.PrivateMessageService;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.player.ProfileService;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.core.cache.Cooldowns;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.module.message.command.MessageCommands;
import studios.crown.allinone.module.message.repository.IgnoreRepository;
import studios.crown.allinone.module.message.service.IgnoreServiceImpl;
import studios.crown.allinone.module.message.service.PrivateMessageServiceImpl;
import studios.crown.allinone.util.Sounds;

/**
 * Private messages: direct messaging, replies, and ignore lists.
 */
public final class MessageModule implements studios.crown.allinone.api.module.Module {

    /**
     * Defaults shared by onLoad and onReload, so a missing config key gives the same value on
     * first load and after a reload.
     */
    private static final Duration DEFAULT_REPLY_TIMEOUT = Duration.ofMinutes(5);
    private static final Duration DEFAULT_RATE_LIMIT = Duration.ofSeconds(1);

    /**
     * Assigned only in onLoad; onEnable, onReload and the listener all dereference these, so
     * calling them before onLoad would throw a NullPointerException.
     */
    private IgnoreServiceImpl ignores;
    private PrivateMessageServiceImpl messaging;

    @Override
    public ModuleDescriptor descriptor() {
        return new ModuleDescriptor("message", "Private Messages",
                Set.of("profile"), Set.of("staff"), true);
    }

    @Override
    public void onLoad(ModuleContext context) {
        context.help().permissionPrefix("crownstudios.msg.");
        context.help().permissionPrefix("crownstudios.ignore.");

        //ignore lists are cached per session
        SessionCache<Set<UUID>> cache = context.caches().sessionCache("ignores");
        ModuleConfig config = context.config();

        // Passes ignore.limit with a default of 100 and bounds of 1 and 10 000 to getInt; onReload
        // does not read this key again, so the limit keeps its load-time value.
        ignores = new IgnoreServiceImpl(cache, context.storage(), new IgnoreRepository(),
                context.logger(), System::currentTimeMillis, config.getInt("ignore.limit", 100, 1, 10_000));
        context.services().register(IgnoreService.class, ignores);

        // The four trailing settings come in the same order that onReload passes to settings(), so
        // both paths build the same configuration from the same keys.
        messaging = new PrivateMessageServiceImpl(
                context.messages(),
                context.services().require(PlayerDataService.class),
                ignores,
                new Cooldowns(System::currentTimeMillis),
                System::currentTimeMillis,
                config.getSeconds("reply-target-timeout-seconds", DEFAULT_REPLY_TIMEOUT),
                config.getSeconds("rate-limit-seconds", DEFAULT_RATE_LIMIT),
                config.getInt("max-length", 256, 1, 4096),
                receiveSound(config));
        context.services().register(PrivateMessageService.class, messaging);

        // Uses get rather than require for VanishService, unlike the PlayerDataService and
        // ProfileService lookups below, and goes through a supplier that runs again on each use
        // instead of once at load.
        PlayerLookup lookup = new PlayerLookup(
                context.plugin().getServer(),
                () -> context.services().get(VanishService.class));
        MessageCommands commands = new MessageCommands(messaging, ignores,
                context.services().require(PlayerDataService.class),
                context.services().require(ProfileService.class),
                context.messages(), lookup, context.tasks());

        // Both msg and reply declare aliases, so the same executor runs under every listed name.
        context.commands().declare(new CommandSpec("msg", "Send a private message.",
                List.of("tell", "whisper", "w", "m"), commands::msg));
        context.commands().declare(new CommandSpec("reply", "Reply to the last private message.",
                List.of("r"), commands::reply));
        context.commands().declare(CommandSpec.of("ignore", "Stop hearing from a player.", commands::ignore));
        context.commands().declare(CommandSpec.of("msgtoggle",
                "Switch private messages on or off.", commands::msgToggle));
    }

    @Override
    public void onEnable(ModuleContext context) {
        // Registered before the loop below, so a player who logs in while the loop runs still goes
        // through the listener.
        context.registerListener(new SessionListener(ignores, messaging, context.logger()));

        //load ignore lists for players who are already online
        for (Player online : context.plugin().getServer().getOnlinePlayers()) {
            // The UUID is captured before the task is queued, so the async task never has to call
            // back into the Player object to get it.
            UUID id = online.getUniqueId();
            // Each online player gets a separate async load; a failure is logged and turned into a
            // null result, so one bad load does not stop the others.
            context.tasks()
                    .runAsync(() -> ignores.hydrate(id))
                    .exceptionally(error -> {
                        context.logger().error("Could not load ignores for " + online.getName(), error);
                        return null;
                    });
        }
    }

    @Override
    public void onReload(ModuleContext context) {
        ModuleConfig config = context.config();
        // Only the reply timeout, rate limit, maximum length and receive sound change on reload;
        // cached ignore lists and reply targets stay as they are.
        messaging.settings(config.getSeconds("reply-target-timeout-seconds", DEFAULT_REPLY_TIMEOUT),
                config.getSeconds("rate-limit-seconds", DEFAULT_RATE_LIMIT),
                config.getInt("max-length", 256, 1, 4096),
                receiveSound(config));
        context.logger().info("Private message settings reloaded.");
    }

    /**
     * Volume and pitch are read as doubles and narrowed to float for the sound; the defaults are
     * 0.6 and 1.4.
     */
    private static Optional<Sound> receiveSound(ModuleConfig config) {
        return Sounds.parse(
                config.getString("receive-sound", "entity.experience_orb.pickup"),
                (float) config.getDouble("receive-sound-volume", 0.6D),
                (float) config.getDouble("receive-sound-pitch", 1.4D));
    }

    /** Keeps ignore caches aligned with who is actually connected. */
    private record SessionListener(IgnoreServiceImpl ignores, PrivateMessageServiceImpl messaging,
                                   ModuleLogger logger)
            implements Listener {

        @EventHandler(priority = EventPriority.NORMAL)
        public void onPreLogin(AsyncPlayerPreLoginEvent event) {
            // Skips players already denied by an earlier handler, so no cache entry is created for
            // a login that will not happen.
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                return;
            }
            // Pre-login events run off the main thread, so this synchronous load holds up only
            // this login and not the server tick.
            try {
                ignores.hydrate(event.getUniqueId());
            } catch (RuntimeException e) {
                //ignore preferences only affect messaging, so login continues without them
                logger.error("Could not load the ignore list for " + event.getName()
                        + "; they will hear from everyone this session", e);
            }
        }

        /**
         * A handler after the load may still deny the login, and then no quit ever releases it. A
         * player already online keeps theirs.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onPreLoginResult(AsyncPlayerPreLoginEvent event) {
            // Runs at MONITOR, after every other handler has had its say. The online check stops a
            // denied second login with the same UUID from releasing the cache of the session that
            // is still connected.
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED
                    && Bukkit.getPlayer(event.getUniqueId()) == null) {
                ignores.release(event.getUniqueId());
            }
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onQuit(PlayerQuitEvent event) {
            // Quitting clears both the ignore cache and the reply state kept for this player.
            ignores.release(event.getPlayer().getUniqueId());
            messaging.forget(event.getPlayer().getUniqueId());
        }
    }
}
