package studios.crown.allinone.api.gui;

import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * Opens menus on a player's behalf and tracks which one each player is using.
 */
public interface MenuService {

    /** Opens the menu, recording it as the one this player is using. */
    void open(Player player, MenuHandle menu);

    /** The menu this player is using right now, if any. */
    Optional<MenuHandle> openMenu(Player player);

    /** Shuts the player's menu, if they have one. */
    boolean close(Player player);

    /** Shuts every open menu; returns how many were closed. */
    int closeAll();
}
