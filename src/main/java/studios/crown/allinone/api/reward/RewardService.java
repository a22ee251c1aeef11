package studios.crown.allinone.api.reward;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/**
 * Central reward granting, so every source of rewards behaves consistently and a new reward kind
 * is added in one place.
 */
public interface RewardService {

  /**
   * Grants one reward to a player.
   *
   * @param playerId the recipient
   * @param reward what to grant
   * @param source why the reward is granted
   */
  CompletableFuture<RewardResult> grant(UUID playerId, Reward reward, String source);

  /** Grants several rewards, one result per reward. */
  CompletableFuture<List<RewardResult>> grantAll(UUID playerId, List<Reward> rewards, String source);

  /** Remaining cooldown of a reward for a player. */
  Optional<Duration> cooldownRemaining(UUID playerId, Reward reward);

  /**
   * Registers an {@code action} the reward pipeline can execute. {@code arg} carries the text after
   * the colon, for example {@code fly:60} has {@code arg} {@code "60"}.
   */
  void registerAction(String key, RewardAction action);

  /**
   * A functional interface, so actions can be registered as lambdas.
   */
  @FunctionalInterface
  interface RewardAction {
    /** Runs the action for a player. */
    void apply(Player player, Optional<String> arg);
  }

  /** Outcome of granting one reward. */
  record RewardResult(Status status, boolean overflowed, boolean queued) {
    /**
     * A status comes with two separate flags, overflowed and queued, which are reported alongside
     * it.
     */
    public enum Status {
      GRANTED,
      SKIPPED_CHANCE,
      ON_COOLDOWN,
      REQUIREMENT_FAILED,
      FAILED;
    }
  }
}
