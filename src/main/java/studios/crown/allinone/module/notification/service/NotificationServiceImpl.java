/*
 * Delivers a Notification to one player, or to every online player, by splitting it across chat,
 * action bar, title, a personal boss bar, sound and particles, each sent only when the
 * notification carries it. The player's "notifications" flag gates the action bar, title and boss
 * bar, and the "sounds" flag gates the sound, while chat and particles are never gated. Boss bars
 * go through the shared BossBarServiceImpl, so they follow its visible-bar cap and priority order.
 */
package studios.crown.allinone.module.notification.service;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Server;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.notification.Notification;
import studios.crown.allinone.api.notification.NotificationService;
import studios.crown.allinone.api.player.PlayerDataService;

/**
 * Renders a {@link Notification} for a player, honoring the player's
 * {@code notifications} and {@code sounds} flags.
 */
public final class NotificationServiceImpl implements NotificationService {

    /** Settings node gating notification sounds. */
    public static final String SETTING_SOUNDS = "sounds";

    /** Bossbar priority for the notification's personal bar. */
    private static final int BOSS_BAR_PRIORITY = 50;

    private final Server server;
    private final PlayerDataService playerData;
    private final BossBarServiceImpl bossBars;

    public NotificationServiceImpl(
            Server server, PlayerDataService playerData, BossBarServiceImpl bossBars) {
        this.server = server;
        this.playerData = playerData;
        this.bossBars = bossBars;
    }

    @Override
    public void notify(Player player, Notification notification) {
        UUID id = player.getUniqueId();

        // Chat is always delivered.
        notification.chat().ifPresent(player::sendMessage);

        // Both flags default to true, so a player with no stored setting receives every channel.
        if (playerData.flag(id, "notifications", true)) {
            notification.actionBar().ifPresent(player::sendActionBar);
            notification
                    .title()
                    .ifPresent(
                            title ->
                                    player.showTitle(
                                            Title.title(
                                                    title.title(),
                                                    title.subtitle().orElse(Component.empty()),
                                                    Title.Times.times(
                                                            title.fadeIn(),
                                                            title.stay(),
                                                            title.fadeOut()))));
            // The key is fixed, so a second notification while the first bar is still tracked
            // updates that same bar in place instead of stacking another. The duration becomes an
            // absolute expiry that sweep checks. At priority 50, with maxVisible 3 and three
            // higher-priority bars, this bar stays hidden until one of them is removed.
            notification
                    .bossBar()
                    .ifPresent(
                            bar ->
                                    bossBars.show(
                                            player,
                                            "notification",
                                            bar.text(),
                                            bar.color(),
                                            bar.overlay(),
                                            bar.progress(),
                                            BOSS_BAR_PRIORITY,
                                            Optional.of(bar.duration())));
        }

        // This check is separate from the notifications flag, so a player who turned notifications
        // off still hears the sound unless sounds is also off.
        if (playerData.flag(id, SETTING_SOUNDS, true)) {
            notification.sound().ifPresent(player::playSound);
        }
        // Spawned through the World about one block above the player's location, spread 0.4, 0.6
        // and 0.4 on x, y and z with speed 0.02, so nearby players can see it too.
        notification
                .particle()
                .ifPresent(
                        burst ->
                                player.getWorld()
                                        .spawnParticle(
                                                burst.particle(),
                                                player.getLocation().add(0, 1, 0),
                                                burst.count(),
                                                0.4,
                                                0.6,
                                                0.4,
                                                0.02));
    }

    @Override
    public int broadcast(Notification notification) {
        // Counts every online player the notification was passed to, including those whose flags
        // suppressed channels, not how many actually saw something.
        int count = 0;
        for (Player player : server.getOnlinePlayers()) {
            notify(player, notification);
            count++;
        }
        return count;
    }
}
