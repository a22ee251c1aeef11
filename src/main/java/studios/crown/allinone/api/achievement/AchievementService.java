package studios.crown.allinone.api.achievement;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Achievements: goals over statistics and balance, plus custom ones completed through the API. */
public interface AchievementService {

    /** Every defined achievement. */
    List<Achievement> achievements();

    /** The achievement with this id. */
    Optional<Achievement> achievement(String id);

    /** Achievement categories. */
    List<String> categories();

    /** The ids this player has earned. */
    Set<String> unlocked(UUID playerId);

    /** The player's earned achievement ids, resolved from storage. */
    CompletableFuture<Set<String>> unlockedOffline(UUID playerId);

    /** The player's current value toward the achievement's target. */
    long progress(UUID playerId, Achievement achievement);

    /** Grant an achievement by id. */
    CompletableFuture<Boolean> unlock(UUID playerId, String achievementId);
}
