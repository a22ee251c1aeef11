/*
 * Builds one ProfileServiceImpl in onLoad and registers it under both ProfileService and
 * PlayerDataService. It also adds placeholders that read from that service. onEnable depends on
 * the service field set in onLoad. It registers the lifecycle listener, schedules a repeating
 * async flush of dirty profiles, and hydrates anyone already online. onDisable blocks until a last
 * flush finishes.
 */
package studios.crown.allinone.module.profile;

import java.time.Duration;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

import studios.crown.allinone.api.cache.SessionCache;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.placeholder.PlaceholderService;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.player.ProfileService;
import studios.crown.allinone.module.profile.listener.ProfileListener;
import studios.crown.allinone.module.profile.model.ProfileRecord;
import studios.crown.allinone.module.profile.repository.PlayerRepository;
import studios.crown.allinone.module.profile.repository.PlayerSettingsRepository;
import studios.crown.allinone.module.profile.service.ProfileServiceImpl;

/**
 * The player-data module: per-player records and settings, persisted through
 * repositories and loaded in pre-login. Registers the
 * {@link ProfileService} and {@link PlayerDataService}.
 */
public final class ProfileModule implements studios.crown.allinone.api.module.Module {

    /**
     * withZone lets the formatter print instants, which carry no zone of their own, in the
     * server's local zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter
        .ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.ROOT)
        .withZone(ZoneId.systemDefault());

    /**
     * Used when flush-interval-seconds is absent: 5 minutes, or 300 seconds.
     */
    private static final Duration DEFAULT_FLUSH_INTERVAL = Duration.ofMinutes(5);

    /**
     * Stays null until onLoad runs, which is why onDisable checks it.
     */
    private ProfileServiceImpl service;

    @Override
    public ModuleDescriptor descriptor() {
        return new ModuleDescriptor(
            "profile",
            "Player Profiles",
            Set.of(),
            Set.of(),
            true);
    }

    @Override
    public void onLoad(ModuleContext context) {
        SessionCache<ProfileRecord> sessions =
            context.caches().sessionCache("records");
        PlayerRepository repository = new PlayerRepository(context.storage().dialect());
        PlayerSettingsRepository settingsRepository =
            new PlayerSettingsRepository(context.storage().dialect());
        service = new ProfileServiceImpl(
            sessions, context.storage(), repository, settingsRepository,
            context.logger(), System::currentTimeMillis);

        // One instance serves both interfaces, so readers of either see the same session cache.
        context.services().register(ProfileService.class, service);
        context.services().register(PlayerDataService.class, service);

        PlaceholderService placeholders =
            context.services().require(PlaceholderService.class);
        // playtime and first_join resolve empty when the profile is not cached. nickname always
        // yields a value, falling back to the player's name.
        placeholders.register("playtime", player -> service.cached(player.getUniqueId())
            .map(profile -> Placeholders.formatDuration(profile.playtime())));
        placeholders.register("first_join", player -> service.cached(player.getUniqueId())
            .map(profile -> DATE.format(profile.firstJoin())));
        placeholders.register("nickname", player -> Optional.of(
            service.nickname(player.getUniqueId()).orElse(player.getName())));
    }

    @Override
    public void onEnable(ModuleContext context) {
        // The listener shares the service and the same millisecond clock.
        context.registerListener(new ProfileListener(
            service, context.messages(), context.logger(), System::currentTimeMillis));

        Duration flushInterval =
            context.config().getSeconds("flush-interval-seconds", DEFAULT_FLUSH_INTERVAL);
        // The interval is both the first delay and the period, so with the default the first flush
        // runs 300 seconds after enable.
        context.tasks().repeatAsync(flushInterval, flushInterval, this::flushQuietly);

        adoptOnlinePlayers(context);
        context.logger().info("Tracking player profiles; flushing every {}s.",
            flushInterval.toSeconds());
    }

    @Override
    public void onDisable(ModuleContext context) {
        if (service == null) {
            return;
        }
        // Block until the final write has completed.
        int saved = service.flushDirty().join();
        if (saved > 0) {
            context.logger().info("Saved {} profile(s) on shutdown.", saved);
        }
    }

    // Hydrate players who were already online and so never passed pre-login.
    private void adoptOnlinePlayers(ModuleContext context) {
        // A snapshot copy, so the loop does not iterate the server's live collection.
        Set<? extends Player> online =
            Set.copyOf(context.plugin().getServer().getOnlinePlayers());
        if (online.isEmpty()) {
            return;
        }
        context.logger().info("Loading profiles for {} player(s) already online.", online.size());
        // Each player is hydrated on the common pool. The session update then moves to the main
        // executor, because it reads the player's world.
        for (Player player : online) {
            // Not on the task pool: hydrate blocks on a storage query that needs a pool thread.
            CompletableFuture.supplyAsync(() ->
                    service.hydrate(player.getUniqueId(), player.getName()))
                .thenAcceptAsync(result -> {
                    // The session is timed from adoption, not from the player's original join.
                    result.record().beginSession(System.currentTimeMillis());
                    result.record().lastWorld(player.getWorld().getName());
                }, context.tasks().mainExecutor())
                .exceptionally(error -> {
                    // Catches a failure in either stage. The player stays online, but their
                    // session is not recorded.
                    context.logger().error(
                        "Could not load profile for online player " + player.getName(), error);
                    return null;
                });
        }
    }

    private void flushQuietly() {
        // Unlike onDisable, this neither waits for the future nor logs the saved count.
        service.flushDirty();
    }
}
