package studios.crown.allinone.api.vote;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * A player's vote counters. {@code lastVote} is the most recent vote's instant,
 * {@link Instant#EPOCH} when the player has never voted.
 */
public record VoteRecord(
    UUID playerId,
    long total,
    int streak,
    Instant lastVote
) {
    /**
     * Only nullness is checked here; total and streak accept any value, including negatives.
     */
    public VoteRecord {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(lastVote, "lastVote");
    }

    /**
     * Zero total and streak, with lastVote at EPOCH as the class contract requires for a player
     * who never voted.
     */
    public static VoteRecord none(UUID playerId) {
        return new VoteRecord(playerId, 0L, 0, Instant.EPOCH);
    }
}
