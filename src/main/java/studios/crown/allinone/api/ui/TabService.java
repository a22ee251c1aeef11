package studios.crown.allinone.api.ui;

import org.bukkit.entity.Player;

/** The tab list entries of players. */
public interface TabService {

    /**
     * Rebuilds {@code player}'s tab entry.
     *
     * @param player the player whose tab entry to rebuild
     */
    void refresh(Player player);

    /** Rebuilds everyone's tab entry. */
    void refreshAll();

    /**
     * The group {@code player} sorts under.
     *
     * @param player the player to inspect
     * @return their group
     */
    String group(Player player);
}
