package studios.crown.allinone.api.statistics;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Player statistics, keyed by name, e.g. the keys in {@link Statistics}.
 */
public interface StatisticService {

  /** Adds to a statistic. */
  void increment(UUID playerId, String key, long amount);

  /** A player's current value for a statistic. */
  long value(UUID playerId, String key);

  /** Every tracked statistic for a player. */
  Map<String, Long> snapshot(UUID playerId);

  /** Loads an offline player's statistics. */
  CompletableFuture<Map<String, Long>> loadOffline(UUID playerId);

  /** The top players for a statistic. */
  List<TopEntry> top(String key, int limit);

  /** The known statistic keys. */
  List<String> knownKeys();

  /** One leaderboard row. */
  record TopEntry(int rank, UUID playerId, Optional<String> username, long value) {}
}
