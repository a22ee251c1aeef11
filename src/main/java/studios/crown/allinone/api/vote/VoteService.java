package studios.crown.allinone.api.vote;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The vote module's public surface. {@link #receive} is called when a vote arrives; the outcome is
 * returned so the source can react. Everything else is read access for other modules.
 */
public interface VoteService {
    /**
     * Nested in the interface, so it is implicitly public and static; every receive future
     * completes with one of these values.
     */
    public enum Outcome {
        COUNTED,
        DUPLICATE,
        UNKNOWN_PLAYER,
        UNKNOWN_SITE,
        CANCELLED,
        FAILED,
    }

    /**
     * Records a vote.
     *
     * @param detail optional extra detail forwarded with the vote
     */
    CompletableFuture<Outcome> receive(String siteId, String playerName, Optional<String> detail);

    /**
     * The player's counters from the cache only — empty until something has loaded them through
     * {@link #load}.
     */
    Optional<VoteRecord> cached(UUID playerId);

    /** Loads (and caches) the player's counters. */
    CompletableFuture<VoteRecord> load(UUID playerId);

    /**
     * The configured sites; a vote's siteId is compared against their id values.
     */
    List<VoteSite> sites();

    /** Top voters by total. */
    List<TopEntry> top();

    /** The current vote-party progress, if any. */
    Optional<PartyProgress> party();

    /**
     * rank and total come as a pair per player; username is Optional and may be empty.
     */
    record TopEntry(int rank, UUID playerId, Optional<String> username, long total) {
    }

    /**
     * Both values are plain longs; nothing here requires count to stay at or below goal.
     */
    record PartyProgress(long count, long goal) {
    }
}
