package studios.crown.allinone.api.serverevent;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import studios.crown.allinone.api.reward.Reward;

/**
 * A timed, configured server event.
 *
 * @param id stable identifier
 * @param displayName the name shown to players
 * @param description description lines
 * @param duration how long one run lasts, must be positive
 * @param every how often it auto-starts, empty for manual-only
 * @param startCommands commands run when it begins
 * @param endCommands commands run when it ends
 * @param endRewards rewards granted when it ends
 * @param flags arbitrary key/value facts other modules may read
 * @param bossBar whether to show a bossbar while active
 */
public record ServerEvent(
    String id,
    String displayName,
    List<String> description,
    Duration duration,
    Optional<Duration> every,
    List<String> startCommands,
    List<String> endCommands,
    List<Reward> endRewards,
    Map<String, String> flags,
    boolean bossBar) {

  /**
   * id, displayName, duration and every are checked first, so the error message below can name id.
   * Copies reject null collections and null elements, keys or values.
   */
  public ServerEvent {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(displayName, "displayName");
    Objects.requireNonNull(duration, "duration");
    Objects.requireNonNull(every, "every");
    description = List.copyOf(description);
    startCommands = List.copyOf(startCommands);
    endCommands = List.copyOf(endCommands);
    endRewards = List.copyOf(endRewards);
    flags = Map.copyOf(flags);

    // Zero is rejected as well as negative, so Duration.ZERO throws.
    if (duration.isZero() || duration.isNegative()) {
      throw new IllegalArgumentException("Server event " + id + " needs a positive duration");
    }
  }
}
