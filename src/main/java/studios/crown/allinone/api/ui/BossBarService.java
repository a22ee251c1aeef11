package studios.crown.allinone.api.ui;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * Boss bars Crown shows on its own behalf.
 * <p>
 * Modules borrow Kyori's {@link BossBar} types rather than reinventing
 * colors, overlays or progress values.
 */
public interface BossBarService {

    /**
     * Shows a server-wide boss bar under {@code key}.
     *
     * @param key     identifies the bar, so it can be updated or removed later
     * @param title   what the bar says
     * @param color   its colour
     * @param overlay how its progress is divided
     * @param progress {@code 0.0–1.0}
     * @param priority higher priorities are shown first when a player has more bars than fit
     * @param ttl     how long it is shown; empty means until {@link #remove removed}
     */
    void showGlobal(String key, Component title, BossBar.Color color,
                    BossBar.Overlay overlay, float progress, int priority, Optional<Duration> ttl);

    /**
     * Shows a boss bar to one player.
     *
     * @param player   whom the bar is shown to
     * @param key      identifies the bar, so it can be updated or removed later
     * @param title    what the bar says
     * @param color    its colour
     * @param overlay  how its progress is divided
     * @param progress {@code 0.0–1.0}
     * @param priority higher priorities are shown first when a player has more bars than fit
     * @param ttl      how long it is shown; empty means until {@link #remove removed}
     */
    void show(Player player, String key, Component title, BossBar.Color color,
              BossBar.Overlay overlay, float progress, int priority, Optional<Duration> ttl);

    /**
     * Updates a bar's progress.
     *
     * @param key      the bar to update
     * @param player   the player whose copy to update, or empty for a global bar
     * @param progress the new {@code 0.0–1.0}
     */
    void progress(String key, Optional<UUID> player, float progress);

    /** Replaces the text of a shown bar. */
    void text(String key, Optional<UUID> player, Component title);

    /** Removes a bar. Returns {@code true} when there was one. */
    boolean remove(String key, Optional<UUID> player);
}
