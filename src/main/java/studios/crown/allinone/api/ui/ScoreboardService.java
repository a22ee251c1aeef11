package studios.crown.allinone.api.ui;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * The sidebar scoreboard.
 */
public interface ScoreboardService {

    /** Whether {@code player}'s sidebar is currently shown. */
    boolean isShown(UUID player);

    /**
     * Turns {@code player}'s sidebar on or off.
     *
     * @param player the player whose sidebar to change
     * @param shown  {@code true} to show the Crown sidebar
     */
    void setShown(Player player, boolean shown);

    /**
     * Pins {@code player}'s sidebar to fixed content until {@link #clearOverride}
     * is called.
     *
     * @param player the player to pin
     * @param title  the override title
     * @param lines  the fixed lines to show
     */
    void override(Player player, Component title, List<Component> lines);

    /** Releases an override, returning to the configured lines. */
    void clearOverride(Player player);

    /** Rebuilds {@code player}'s sidebar. */
    void refresh(Player player);
}
