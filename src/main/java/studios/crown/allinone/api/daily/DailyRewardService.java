/*
 * Declares daily reward lookups by player UUID and asynchronous claims by online Player. Streak
 * progress is reported through Status and the claim outcome through ClaimResult.
 */
package studios.crown.allinone.api.daily;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/** Streak-based daily reward claims. */
public interface DailyRewardService {

    Status status(UUID playerId);

    CompletableFuture<ClaimResult> claim(Player player);

    record Status(int streak, int dayInCycle, int cycleLength, boolean claimedToday, long total) {}

    enum ClaimResult { CLAIMED, ALREADY_CLAIMED, CANCELLED, FAILED }
}
