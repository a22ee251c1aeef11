package studios.crown.allinone.api.moderation;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Turns staff mode on and off for players.
 */
public interface StaffModeService {

    /**
     * Keyed by uuid; setStaffMode changes this and returns false when nothing changed.
     */
    boolean isInStaffMode(UUID playerId);

    /**
     * Turns staff mode on or off for a player.
     *
     * @return {@code false} when the request changes nothing -- already on, already off
     */
    boolean setStaffMode(Player player, boolean enabled);
}
