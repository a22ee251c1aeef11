package studios.crown.allinone.api.staff;

import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Tracks vanished staff.
 */
public interface VanishService {

  /**
   * Keyed by UUID, unlike isVisibleTo and visibleCount, which take Player objects.
   */
  boolean isVanished(UUID playerId);

  /** Whether {@code viewer} can see {@code target}. */
  boolean isVisibleTo(Player viewer, Player target);

  /**
   * Vanishes or unvanishes a player.
   *
   * @return the new vanish state
   */
  boolean setVanished(Player player, boolean vanished);

  /** The currently-vanished players. */
  Set<UUID> vanishedPlayers();

  /** How many players {@code viewer} can see. */
  int visibleCount(Player viewer);
}
